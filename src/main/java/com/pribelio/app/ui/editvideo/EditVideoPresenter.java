/*
 * Runs the video editing screen as the presenter for EditVideoActivity. It holds the open
 * VideoProject, its clip list, the selected clip or timeline item (subtitle or audio) and the
 * timeline frames, and turns toolbar taps and timeline gestures into project edits. Most edits run
 * on the IO scheduler, either as DeleteClipsModel streams or as TaskRunner tasks; many record a
 * change line through the project info DAO and report to the view on the main thread, and their
 * subscriptions are handed to addDisposable. Before an undoable change, saveProjectState stores a
 * snapshot in the ProjectManager, and undo swaps in the restored project. Call order matters:
 * loadProject or initEditMode builds the editors and frame processor, initToolbar must run before
 * any toolbar refresh or selection change, and loadFrames fills the frame list that frameToTime
 * reads.
 */
package com.pribelio.app.ui.editvideo;

import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoFrame;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.exception.VideoShortDurationException;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.tiltshift.TiltShiftFragment;
import com.pribelio.app.video.FrameProcessor;
import com.pribelio.app.video.ProjectEditor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.DaoProvider;
import unnamed.AudioItem;
import unnamed.AudioTrackEditor;
import unnamed.BasePresenter;
import unnamed.CompletionAction;
import unnamed.Completable;
import unnamed.CompletableEmitter;
import unnamed.CompletableOnSubscribe;
import unnamed.Consumer;
import unnamed.DeleteClipsModel;
import unnamed.DensityUtil;
import unnamed.Disposable;
import unnamed.DisposableObserver;
import unnamed.Emitter;
import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.IoScheduler;
import unnamed.Logger;
import unnamed.MainScheduler;
import unnamed.Observable;
import unnamed.PromoSource;
import unnamed.ProjectManager;
import unnamed.SingleEmitter;
import unnamed.SessionListenerFactory;
import unnamed.SessionManager;
import unnamed.SoundSettings;
import unnamed.SubtitleEditor;
import unnamed.SubtitleItem;
import unnamed.Task;
import unnamed.TaskRunner;
import unnamed.TimelineItem;
import unnamed.ToolbarButton;
import unnamed.ToolbarEntry;
import unnamed.ToolbarItem;
import unnamed.ToolbarManager;
import unnamed.TransitionEditor;
import unnamed.TransitionUtil;
import unnamed.VideoReverser;

/**
 * Fields such as project, selectedClip, editMode and stateSaved are written both from IO-scheduler
 * work and from main-thread callbacks, with no locking in this class.
 */
public class EditVideoPresenter extends BasePresenter<EditVideoActivity> {

    /**
     * The ProjectManager singleton that keeps undo snapshots. saveProjectState writes to it,
     * canUndo reads it and detachView releases it.
     */
    private ProjectManager undoManager;
    /**
     * Current selection mode. selectClip sets it from the clip type, selectItem sets it from the
     * item kind and resetSelection puts it back to NONE; applyToolbarMask turns it into a button
     * mask.
     */
    private EditMode editMode = EditMode.NONE;

    // toolbar enabled masks per edit mode, indexed by toolbar item id
    private boolean[] toolbarMaskNone = {false, true, false, true, false, false, false, true, false, false, false, false, false};
    /**
     * For a video clip all 13 ids are enabled. The photo mask on the next line turns off ids 2, 6
     * and 8.
     */
    private boolean[] toolbarMaskVideo = {true, true, true, true, true, true, true, true, true, true, true, true, true};
    private boolean[] toolbarMaskPhoto = {true, true, false, true, true, true, false, true, false, true, true, true, true};
    /**
     * A selected transition enables only ids 1, 3, 5 and 7.
     */
    private boolean[] toolbarMaskTransition = {false, true, false, true, false, true, false, true, false, false, false, false, false};
    /**
     * A selected subtitle enables only id 9.
     */
    private boolean[] toolbarMaskText = {false, false, false, false, false, false, false, false, false, true, false, false, false};
    /**
     * A selected audio item enables ids 2, 8 and 9.
     */
    private boolean[] toolbarMaskSound = {false, false, true, false, false, false, false, false, true, true, false, false, false};

    /**
     * Null-checked because the processor exists only after startFrameProcessing, and detachView
     * sets it back to null. onPause calls this method.
     */
    public void pauseFrameProcessing() {
        if (frameProcessor != null) {
            frameProcessor.pause();
        }
    }

    public void resumeFrameProcessing() {
        if (frameProcessor != null) {
            frameProcessor.resume();
        }
    }

    /**
     * Restores the previous snapshot through projectService.undoProject, then reloads the active
     * project and tells the view. Clip selection is reset first so that no selection points into
     * the project being replaced.
     */
    public void undo() {
        getView().resetClipSelection();
        // The undo control stays disabled until doFinally turns it back on, which happens after
        // success, a false result or an error, so a second undo cannot start while one is running.
        getView().setUndoEnabled(false);

        // The project as it was before undo. onNext compares its orientation with the restored
        // project's orientation.
        final VideoProject projectSnapshot = project;
        Observable<Boolean> observable = projectService.undoProject(projectSnapshot)
                .subscribeOn(IoScheduler.io())
                .doOnNext(result -> {
                    if (result) {
                        // Runs on the IO thread. Only a true result goes on to replace the
                        // project.
                        database.projectInfoDao().recordChange(project, " UNDO");

                        // The cached active project is cleared so that the next line reads the
                        // restored project instead of getting the old instance back.
                        VideoProjectScope.getInstance().clearActiveProject();
                        project = VideoProjectScope.getInstance().getActiveProject(getView());
                        project.updateThumbnail();
                        project.update();

                        // Both editors hold a reference to a project and would otherwise keep
                        // editing the replaced instance.
                        if (subtitleEditor != null) {
                            subtitleEditor.setProject(project);
                        }

                        if (clipEditor != null) {
                            clipEditor.setProject(project);
                        }
                    }
                })
                .observeOn(MainScheduler.mainThread())
                .doFinally(() -> getView().setUndoEnabled(true));
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                if (result) {
                    // refreshClips rebuilds the clip list from the new project and rebinds
                    // selectedClip to it.
                    refreshClips();

                    // For example, a landscape project restored to a portrait snapshot yields
                    // true, so the view can re-lay out. A null project on either side yields
                    // false.
                    boolean orientationChanged = projectSnapshot != null && project != null && projectSnapshot.getOrientation() != project.getOrientation();
                    getView().onProjectLoaded(orientationChanged);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
                database.projectInfoDao().recordChange(project, " (error)UNDO");
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }


    /**
     * Rebuilds the buttons from the ToolbarManager and re-applies the current mode's mask. It
     * needs initToolbar to have created toolbarManager and toolbarItems first.
     */
    public void reloadToolbar() {
        refreshToolbarItems();
        applyToolbarMask(editMode);
        getView().updateToolbarItems(toolbarItems);
    }

    /**
     * True when TransitionEditor reports more than one transition entry. If that call throws, the
     * error is logged and reported and the method still returns true.
     */
    public boolean hasMultipleClips() {
        try {
            return TransitionEditor.getTransitions().size() > 1;
        } catch (Exception e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
        }
        return true;
    }

    /**
     * Deletes selectedClip through the project service on the IO thread. A progress dialog shows
     * when the stream is subscribed, and doFinally hides it after success or error. selectedClip
     * must be non-null, because both the change record and the error record read its id.
     */
    public void deleteSelectedClip() {
        Observable<Boolean> observable = projectService.observeProject(project)
                .observeOn(IoScheduler.io())
                .flatMap(projectService.deleteClip(project, selectedClip))
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) throws Exception {
                        // After a clip is deleted the timeline is shorter. clearClipData drops
                        // audio that now lies outside the remaining range; an SQLException there
                        // is only reported.
                        clearClipData();
                        database.projectInfoDao().recordChange(project, " DELETE[" + selectedClip.getId() + "]");
                    }
                })
                .observeOn(MainScheduler.mainThread())
                .doOnSubscribe(createProgressAction(R.string.processing))
                .doFinally(createDismissAction());
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                getView().onPlayerChanged();
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
                database.projectInfoDao().recordChange(project, " (error)DELETE[" + selectedClip.getId() + "]");
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }

    /**
     * Deletes the selected subtitle or audio on a background task, then removes its bubble and
     * resets the selection on the completion callback. Nothing happens when no item is selected.
     */
    public void removeSelectedItem() {
        if (isNoItemSelected()) {
            return;
        }

        TaskRunner.execute(new Task<Boolean>() {
            @Override
            public void onPostExecute(Boolean result) {
                getView().removeBubble(selectedItem);
                resetSelection();
            }

            @Override
            public Boolean doInBackground() throws Exception {
                if (selectedItem != null) {
                    if (selectedItem.isSubtitle()) {
                        subtitleEditor.deleteCurrentSubtitle();
                        Logger.info("remove current subtitle");
                    } else if (selectedItem.isAudio()) {
                        getAudioEditor().hide();
                        // The snapshot is taken before the audio is deleted, so undo can bring it
                        // back.
                        saveProjectState();
                        clipEditor.deleteAudio(getAudioEditor().getAudio());
                        // The sound settings editor no longer holds the deleted audio.
                        getAudioEditor().setAudio(null);
                    }
                }
                return true;
            }
        });
    }


    /**
     * Only logs the event. The deletion itself is left to the view's onDeleteRequested.
     */
    public void onDeleteClicked() {
        SessionManager.getInstance().logEvent("Delete");
        EditVideoActivity view = getView();
        view.onDeleteRequested();
    }

    /**
     * Clears the clip selection and also the item selection, and puts the toolbar back in NONE
     * mode.
     */
    public void clearSelectedClip() {
        this.selectedClip = null;
        resetSelection();
    }

    public VideoProject getProject() {
        return project;
    }

    @Deprecated
    public TimelineItem getSelectedItem() {
        return selectedItem;
    }

    public VideoClip getSelectedClip() {
        return selectedClip;
    }

    public AudioTrackEditor getClipEditor() {
        return clipEditor;
    }

    public SoundSettings getAudioEditor() {
        return audioEditor;
    }

    @Deprecated
    public SubtitleEditor getSubtitleEditor() {
        return subtitleEditor;
    }

    public FrameProcessor getFrameProcessor() {
        return frameProcessor;
    }

    /**
     * Takes a fresh copy of the project's clip list, rebinds selectedClip to the matching instance
     * in it, and passes the view the list plus the selected clip's order, or -1 when no clip is
     * selected.
     */
    public void refreshClips() {
        clips = getClipsCopy();
        refreshSelectedClip();
        getView().setClips(clips, selectedClip != null ? selectedClip.getOrder() : -1);
    }

    public List<VideoFrame> getFrames() {
        return frames;
    }

    /**
     * Receives the frames built by buildFrames, the subtitle and audio bubbles with their timeline
     * heights, and the two trim marker positions, which are -1 when the timeline never reaches
     * that time.
     */
    public interface FramesLoadedListener {
        void onFramesLoaded(List<VideoFrame> frames, List<TimelineItem> trackItems, float[] framePositions);
    }

    /**
     * Creates the ToolbarManager and the button list. Every later mask change iterates
     * toolbarItems, so this must run before selection methods or reloadToolbar.
     */
    public void initToolbar() {
        toolbarManager = new ToolbarManager(appContext);

        toolbarItems = new ArrayList<>(ToolbarItem.values().length);
        refreshToolbarItems();
        applyToolbarMask(editMode);
        getView().setToolbarItems(toolbarItems);
    }

    /**
     * Conditions are evaluated left to right and stop at the first false. hasSelectedClip guards
     * the dereferences in isNotTransition and isDurationValid, and isDurationValid comes last
     * because it shows an alert when it fails.
     */
    public boolean canEditSelectedClip() {
        return isNoItemSelected() && hasSelectedClip() && isNotTransition() && isDurationValid();
    }

    public boolean isSubtitleSelected() {
        return selectedItem != null && selectedItem.isSubtitle();
    }

    /**
     * Same checks as canEditSelectedClip, plus photos (type 0) are excluded.
     */
    public boolean canTrim() {
        return isNoItemSelected() && hasSelectedClip() && isNotPhoto() && isNotTransition() && isDurationValid();
    }

    public boolean canUndo() {
        return undoManager.hasHistory();
    }

    /**
     * Resumes frame processing, saves the subtitle being edited and hides the sound panel. Each
     * editor is null-checked because it may not have been created.
     */
    public void releaseEditors() {
        resumeFrameProcessing();
        if (subtitleEditor != null) {
            subtitleEditor.persistCurrentSubtitle();
        }
        if (audioEditor != null) {
            audioEditor.hide();
        }
    }

    public void onPause() {
        pauseFrameProcessing();
    }

    /**
     * Carries out the tool that was deferred behind an ad. toolType is set by the onAlternative
     * callbacks in onToolbarItemClick or by setTool, and it is not reset here, so the same tool
     * runs again if ads close again.
     */
    public void onAdsClosed() {
        Logger.info("open after ads");
        switch (toolType) {
            case TOOL_VOICE:
                Logger.info("voice after ads");
                getView().onRecordVoiceClicked();
                break;
            case TOOL_FLIP:
                Logger.info("flip after ads");
                flipSelectedClip();
                break;
            case TOOL_REVERSE:
                Logger.info("reverse after ads");
                reverseSelected();
                break;
            case TOOL_TILT_SHIFT:
                Logger.info("tilt shift after ads");
                // Submits only when the subpage container currently holds a TiltShiftFragment; any
                // other fragment, or none, is ignored.
                Fragment fragment = getView().getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container);
                if (fragment != null && fragment instanceof TiltShiftFragment) {
                    Logger.info("tilt shift after ads go to submit");
                    ((TiltShiftFragment) fragment).submit();
                }
                break;
            case TOOL_TEXT_MOTION:
                getView().getAddTextFragment().onClickEditMotionButton();
                break;
            default:
                break;
        }
    }

    /**
     * Commits the clip order after the view reorders clips. Work runs in the background;
     * afterwards the list is refreshed and the view seeks to the selected clip at the given
     * position.
     */
    public void swapClip(final int position) {
        TaskRunner.execute(new Task<Boolean>() {
            @Override
            public void onPostExecute(Boolean result) {
                refreshClips();
                getView().seekToClipAt(selectedClip, position);
            }

            @Override
            public Boolean doInBackground() throws Exception {
                // The snapshot is taken first so undo restores the order before the swap.
                // updateClipOrder then writes orders 0..n-1 in the order of the current clips
                // list.
                saveProjectState();
                updateClipOrder();

                boolean projectUpdated = false;
                // When the selected clip is a transition, its neighbours at order - 1 and order +
                // 1 are re-registered with a TransitionEditor if they are transitions too.
                if (selectedClip != null && selectedClip.isTransition()) {
                    project.swapClips();

                    TransitionEditor transitionEditor = new TransitionEditor(project);
                    int rightClipIndex = selectedClip.getOrder() + 1;
                    int leftClipIndex = selectedClip.getOrder() - 1;
                    if (leftClipIndex >= 0 && project.getClipByIndex(leftClipIndex).isTransition()) {
                        transitionEditor.addTransitionClip(project.getClipByIndex(leftClipIndex));
                        projectUpdated = true;
                    }

                    // The right index equals the list size when the selection is the last clip,
                    // and that index is skipped so getClipByIndex is not called past the end.
                    if (rightClipIndex != project.getClipList().size() && project.getClipByIndex(rightClipIndex).isTransition()) {
                        transitionEditor.addTransitionClip(project.getClipByIndex(rightClipIndex));
                        projectUpdated = true;
                    }
                    if (projectUpdated) {
                        project.refresh();
                    }
                } else {
                    // Any other selection uses the project's own swap, which also drops
                    // transitions left in positions that no longer fit.
                    project.swapClipsAndRemoveOddTransitions();
                }

                // Audio placement depends on clip order, so the audio track editor reloads after
                // any swap.
                clipEditor.reload();

                return projectUpdated;
            }
        });
    }

    /**
     * Writes a new volume to the selected non-transition clip. With apply false, or with no clip
     * or a transition selected, nothing is stored.
     */
    public void setClipVolume(final int volume, final boolean apply) {
        if (selectedClip != null && !selectedClip.isTransition()) {
            TaskRunner.execute(new Task<Boolean>() {
                @Override
                public Boolean doInBackground() throws Exception {
                    if (apply) {
                        // The project is refreshed before the snapshot so the snapshot matches
                        // stored data, and refreshed again after the clip update so the in-memory
                        // project shows the new volume.
                        project.refresh();
                        saveProjectState();
                        selectedClip.setVolume(volume);
                        selectedClip.update();
                        project.refresh();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * A requestCode of 0 creates a new project; any other value opens the active one. When no
     * project results, for example after loadActiveProject finished the screen, frame processing
     * and the clip import are skipped.
     */
    public void initEditMode(int requestCode) {
        setupMode(requestCode);
        if (project == null) {
            return;
        }
        startFrameProcessing();
        loadProjectClips();
    }

    /**
     * Opens the project with this id for editing: it becomes the active project, which the
     * editor's subpages and sub-screens read through VideoProjectScope, and is loaded. Id 0, or an
     * id with no stored project, starts create mode with a new project. The view learns that the
     * project is ready; with no clip to show yet it shows its welcome state. The project is read
     * afresh from the database, not taken from an earlier visit.
     */
    public void loadProject(int projectId) {
        VideoProjectScope.getInstance().clearActiveProject();
        VideoProject opened = projectId != 0 ? VideoProjectScope.getInstance().getActiveProject(projectId) : null;
        if (opened != null) {
            // Making it active is what lets loadActiveProject, reached through initEditMode(1),
            // find it.
            VideoProjectScope.getInstance().setActiveProject(getView(), opened);
        }
        createMode = opened == null;
        initEditMode(createMode ? 0 : 1);
        refreshClips();
        // Passes true when there is no project or it has no clips.
        getView().onProjectReady(project == null || !project.hasClips());
    }

    /**
     * Whether leaving the editor returns to the screen that opened the project. A project made
     * here in create mode has no such screen.
     */
    public boolean canGoBack() {
        return !createMode;
    }

    /**
     * Reverses a clip's video into a file named from the project id and REVERSE_VIDEO_FILTER, then
     * inserts the reversed file as a new clip right after the original. There is no doFinally, so
     * the progress dialog is hidden in onNext or in showReverseError.
     */
    private void reverseVideoClip(final VideoClip clip) {
        final String outputPath = FileUtils.getVideoFilePath(project.getId(), REVERSE_VIDEO_FILTER);
        VideoReverser reverser = new VideoReverser();
        Observable<Boolean> observable = projectService.observeProject(project)
                .observeOn(IoScheduler.io())
                .flatMap(reverser.reverseVideo(clip.getFile(), outputPath))
                .observeOn(MainScheduler.mainThread())
                .doOnSubscribe(createProgressAction(R.string.reverse_video_progress_dialog_message));
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                getView().hideProgress();
                if (result) {
                    Logger.info("SUCCESS");
                    try {
                        // A true result without an output file is handled as a failure through
                        // onError, which shows the reverse failure dialog.
                        if (!new File(outputPath).exists()) {
                            onError(new FileNotFoundException("Output file doesn't exist."));
                            return;
                        }

                        // Exceptions from cloneClip or reload, such as SQLException or
                        // VideoShortDurationException, are reported and shown as a reverse error.
                        final VideoClip newClip = cloneClip(outputPath, clip);
                        clipEditor.reload();
                        getView().refreshVideoClip(newClip);
                    } catch (Exception e) {
                        ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
                        showReverseError(e);
                    }
                } else {
                    getView().alertDialog(R.string.edit_toolbar_item_reverse, R.string.reverse_fail_message);
                }
            }

            @Override
            public void onError(Throwable e) {
                showReverseError(e);
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }

    /**
     * A requestCode of 0 means create mode: a new project is made and activated. Any other value
     * loads the active project. The view is then told which mode it is in.
     */
    private void setupMode(int requestCode) {
        if (requestCode != 0) {
            Logger.debug("edit mode");
            loadActiveProject();
        } else {
            Logger.debug("create mode");
            createProject();
        }

        // The editors are built after project is set, so they bind to it. initSubtitleEditor
        // leaves subtitleEditor null when there is no project.
        initSubtitleEditor();
        initEditors();

        getView().setCreateMode(requestCode == 0);
    }

    /**
     * Runs the tool behind a toolbar button. adapterPosition indexes toolbarItems, and
     * isNeedUnlock is passed to the pro prompts.
     */
    public void onToolbarItemClick(int adapterPosition, boolean isNeedUnlock) {
        ToolbarButton item = toolbarItems.get(adapterPosition);
        // Disabled buttons do nothing and no ad is shown.
        if (!item.isEnabled()) {
            EditVideoActivity view = getView();
            return;
        }

        // Runs before every enabled action, whichever tool is chosen.
        showAppTokenAd();
        // Cases are matched on the button's icon resource, so each drawable identifies one tool.
        // Cases that read selectedClip.getId() need a clip to be selected.
        switch (item.getIconRes()) {
            case R.drawable.toolbar_speed_btn:
                SessionManager.getInstance().logEvent("Speed");
                getView().openSpeedVideo(selectedClip.getId());
                break;
            case R.drawable.toolbar_rotate_btn:
                SessionManager.getInstance().logEvent("Rotate");
                rotateSelected();
                break;
            case R.drawable.toolbar_resize_btn:
                SessionManager.getInstance().logEvent("Resize");
                getView().openResize(selectedClip.getId());
                break;
            case R.drawable.toolbar_tilt_shift_btn:
                SessionManager.getInstance().logEvent("TiltShift");
                getView().openTiltShift(selectedClip.getId());
                toolType = ToolType.TOOL_TILT_SHIFT;
                break;
            case R.drawable.toolbar_display_btn:
                SessionManager.getInstance().logEvent("Display");
                getView().openAdjustDisplay(selectedClip.getId());
                break;
            case R.drawable.toolbar_flip_btn:
                SessionManager.getInstance().logEvent("Flip");
                // The pro prompt has three outcomes: upgrade opens the pro page, proceed flips
                // now, and the alternative loads an ad and stores TOOL_FLIP so onAdsClosed flips
                // once the ad closes.
                DensityUtil.showProPrompt(getView(), appContext, PromoSource.TOOLBAR_FLIP, new DialogHelper.ActionListener() {
                    @Override
                    public void onUpgrade() {
                        SessionManager.getInstance().logEvent(getView(), "pro_from_flip");
                        getView().openProPage();
                    }

                    @Override
                    public void onProceed() {
                        flipSelectedClip();
                    }

                    @Override
                    public void onAlternative() {
                        getView().loadAd();
                        toolType = ToolType.TOOL_FLIP;
                    }
                }, isNeedUnlock);
                break;
            case R.drawable.toolbar_transitions_btn:
                SessionManager.getInstance().logEvent("Tranx");
                getView().openTransitionPicker();
                break;
            case R.drawable.toolbar_trim_btn:
                SessionManager.getInstance().logEvent("Trim");
                trimSelected();
                break;
            case R.drawable.toolbar_text_btn:
                SessionManager.getInstance().logEvent("Text");
                getView().onAddTextClicked();
                break;
            case R.drawable.toolbar_reverse_btn:
                SessionManager.getInstance().logEvent("Reverse");
                DensityUtil.showProPrompt(getView(), appContext, PromoSource.TOOLBAR_REVERSE, new DialogHelper.ActionListener() {
                    @Override
                    public void onUpgrade() {
                        SessionManager.getInstance().logEvent(getView(), "pro_from_reverse");
                        getView().openProPage();
                    }

                    @Override
                    public void onProceed() {
                        reverseSelected();
                    }

                    @Override
                    public void onAlternative() {
                        getView().loadAd();
                        toolType = ToolType.TOOL_REVERSE;
                    }
                }, isNeedUnlock);
                break;
            case R.drawable.toolbar_sound_btn:
                SessionManager.getInstance().logEvent("Sound");
                getView().onAddSoundClicked();
                break;
            case R.drawable.toolbar_voice_btn:
                SessionManager.getInstance().logEvent("Voice");
                DensityUtil.showProPrompt(getView(), appContext, PromoSource.TOOLBAR_VOICE, new DialogHelper.ActionListener() {
                    @Override
                    public void onUpgrade() {
                        SessionManager.getInstance().logEvent(getView(), "pro_from_voice");
                        getView().openProPage();
                    }

                    @Override
                    public void onProceed() {
                        getView().onRecordVoiceClicked();
                    }

                    @Override
                    public void onAlternative() {
                        getView().loadAd();
                        toolType = ToolType.TOOL_VOICE;
                    }
                }, isNeedUnlock);
                break;
            case R.drawable.toolbar_copy_btn:
                SessionManager.getInstance().logEvent("Copy");
                copySelected();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the doOnSubscribe hook that shows a progress dialog with the given string resource as
     * soon as the stream is subscribed.
     */
    private Consumer<Disposable> createProgressAction(final int message) {
        return new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                getView().showProgress(message);
            }
        };
    }

    // consts
    private static final String REVERSE_VIDEO_FILTER = "_example_reverse_.mp4";
    private static final String REVERSE_AUDIO_FILTER = "_example_reverse_.aac";

    // tool fields
    private DeleteClipsModel projectService;
    /**
     * Its projectInfoDao().recordChange adds one action line, such as " DELETE[id]" or "
     * (error)FLIP[id]", for many of the edits here.
     */
    private DaoProvider database;
    private AppContext appContext;

    private ToolbarManager toolbarManager;
    private VideoProject project;
    /**
     * The list produced by the last loadFrames. frameToTime indexes it and rotateClip receives it.
     */
    private List<VideoFrame> frames;
    private List<VideoClip> clips;
    /**
     * The selected clip. selectItem sets it to null, but selectClip does not clear selectedItem.
     */
    private VideoClip selectedClip;
    private TimelineItem selectedItem;
    /**
     * Subtitle and audio bubbles with timeline heights. buildFrames clears and refills it, and
     * createItem appends to it.
     */
    private List<TimelineItem> trackItems;
    private FrameProcessor frameProcessor;
    private AudioTrackEditor clipEditor;
    private SoundSettings audioEditor;
    private List<ToolbarButton> toolbarItems;
    private SubtitleEditor subtitleEditor;
    /**
     * Lets a drag or volume change save one undo snapshot per selection instead of one per step.
     * selectItem resets it and moveItem, setAudioVolume and selectItem set it.
     */
    private boolean stateSaved;
    /**
     * Whether the project was created here; canGoBack reads it.
     */
    private boolean createMode;

    /**
     * Takes the project service, DAO provider and app context. It fetches the shared
     * ProjectManager and adds a session listener built from the context.
     */
    public EditVideoPresenter(DeleteClipsModel projectService, DaoProvider database, AppContext appContext) {
        this.projectService = projectService;
        this.database = database;
        this.appContext = appContext;
        undoManager = ProjectManager.getInstance();
        SessionManager.getInstance().addListener(SessionListenerFactory.create(this.appContext));
    }

    /**
     * Tools that can wait for an ad to close before running; onAdsClosed dispatches on them and
     * TOOL_NONE runs nothing.
     */
    public enum ToolType {
        TOOL_VOICE,
        TOOL_FLIP,
        TOOL_REVERSE,
        TOOL_NONE,
        TOOL_TILT_SHIFT,
        TOOL_TEXT_MOTION,
    }

    /**
     * The tool waiting for an ad. It starts as TOOL_NONE.
     */
    private ToolType toolType = ToolType.TOOL_NONE;

    /**
     * Rejects a selected clip whose duration is 50 or less and shows the too-short alert. Its
     * caller must make sure selectedClip is non-null.
     */
    private boolean isDurationValid() {
        if (selectedClip.getDuration() <= 50) {
            getView().alertDialog(R.string.error, R.string.edit_message_video_is_too_short);
            return false;
        }
        return true;
    }

    /**
     * Copies the selected timeline item if there is one, otherwise the selected clip. The sound
     * panel is hidden and the clip selection reset first.
     */
    private void copySelected() {
        Logger.verbose("Copy video clip");
        audioEditor.hide();
        getView().resetClipSelection();
        if (selectedItem != null) {
            copyTimelineItem(selectedItem);
        } else {
            copyClip(selectedClip);
        }
    }

    /**
     * Creates a project through ProjectEditor, makes it active, then loads it the same way edit
     * mode does, including the missing-file check.
     */
    private void createProject() {
        VideoProject project = ProjectEditor.createProject(getView());
        VideoProjectScope.getInstance().setActiveProject(getView(), project);
        loadActiveProject();
    }

    private void clearClipData() {
        try {
            clipEditor.removeOutOfRangeAudio();
        } catch (SQLException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
        }
    }

    /**
     * Only records an IMPORT change line listing the project's clip ids; no clips are added.
     */
    private void loadProjectClips() {
        if (project != null) {
            importClips(projectService.clipsOf(project));
        }
    }

    /**
     * Clears the item selection and sets NONE mode, but leaves selectedClip as is.
     */
    private void resetSelection() {
        selectedItem = null;
        applyToolbarMask(editMode = EditMode.NONE);
        getView().refreshEditItems();
    }

    private String getPackageTag() {
        return getBase64EncodedPackageName();
    }

    /**
     * Encodes a fixed string in Base64. Base64.DEFAULT ends the output with a line break, which
     * trim removes so the result can be compared exactly.
     */
    private String getBase64EncodedPackageName() {
        byte[] data = "com.example.app".getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(data, Base64.DEFAULT).trim();
    }


    /**
     * Flips the selected clip through the project service when a real clip (not a transition) is
     * selected and no item is. Besides the toolbar, it is reached from the pro prompt's proceed
     * and from onAdsClosed.
     */
    private void flipSelectedClip() {
        Logger.verbose("flipVideoClip");
        if (hasSelectedClip() && isNoItemSelected() && isNotTransition()) {
            Observable<Boolean> observable = projectService.observeProject(project)
                    .observeOn(IoScheduler.io())
                    .flatMap(projectService.flipClip(selectedClip))
                    .doOnNext(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) throws Exception {
                            // The project is refreshed on the IO thread before the change record
                            // is written, so the view gets a project that includes the flip.
                            project.refresh();

                            database.projectInfoDao().recordChange(project, " FLIP[" + selectedClip.getId() + "]");
                        }
                    })
                    .observeOn(MainScheduler.mainThread())
                    .doOnSubscribe(createProgressAction(R.string.processing))
                    .doFinally(createDismissAction());
            DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean result) {
                    getView().onClipEdited(selectedClip);
                }

                @Override
                public void onError(Throwable e) {
                    Logger.error(e);
                    database.projectInfoDao().recordChange(project, " (error)FLIP[" + selectedClip.getId() + "]");
                }
            };
            observable.subscribe(observer);
            addDisposable(observer);
        }
    }

    /**
     * Lists only entries the ToolbarManager marks enabled. Each button starts enabled unless its
     * item is locked, and the mask applied next then sets the enabled flag by id.
     */
    private void refreshToolbarItems() {
        List<ToolbarEntry> entries = toolbarManager.getEntries();
        toolbarItems.clear();
        for (ToolbarEntry entry : entries) {
            ToolbarItem item = entry.getItem();
            if (entry.isEnabled()) {
                toolbarItems.add(new ToolbarButton(item.getLabelRes(), item.getIconRes(), item.getId(), isToolbarItemEnabled(item)));
            }
        }
    }

    /**
     * Builds the doFinally hook that hides the progress dialog after completion or error.
     */
    private CompletionAction createDismissAction() {
        return new CompletionAction() {
            @Override
            public void run() throws Exception {
                getView().hideProgress();
            }
        };
    }

    /**
     * clipEditor is bound to the current project, which may be null if no project loaded. undo and
     * other steps reload or repoint it later.
     */
    private void initEditors() {
        clipEditor = new AudioTrackEditor();
        clipEditor.setProject(project);
        audioEditor = new SoundSettings(getView());
    }

    /**
     * Removes empty subtitles from the project when the editor is created.
     */
    private void initSubtitleEditor() {
        if (project != null) {
            subtitleEditor = new SubtitleEditor(getView(), project);
            SubtitleEditor.deleteEmptySubtitles(project);
        } else {
            subtitleEditor = null;
        }
    }

    /**
     * Creates the thumbnail directory for the project and a FrameProcessor whose listener
     * refreshes the project thumbnail and passes frames to the view. Frames are fed in later by
     * submitFrames.
     */
    private void startFrameProcessing() {
        frameProcessor = new FrameProcessor();
        FileUtils.createThumbnailDir(project.getId());
        frameProcessor.setFrameListener(new FrameProcessor.FrameListener() {
            @Override
            public void onFrame(VideoFrame frame) {
                if (frame.isKeyFrame()) {
                    // Only a key frame of the key clip refreshes the project thumbnail, and only
                    // if the project already has a thumbnail path; failures are reported and do
                    // not stop frame delivery.
                    if (frame.getVideoClip().isKeyClip()) {
                        try {
                            if (project.hasThumbnailPath()) {
                                project.updateThumbnail();
                                project.update();
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                            ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
                        }
                    }

                    Logger.debug("update clip picture pos=%d, frameFile=%s", frame.getVideoClip().getOrder(), frame.getFile());
                }
                // The view receives only key frames and last frames of clips, and only while it is
                // attached.
                if (isAttached() && (frame.isKeyFrame() || frame.isLastInClip())) {
                    getView().onFrameLoaded(frame);
                }
            }
        });
    }

    // shows an ad unless the app token matches the encoded package tag
    private void showAppTokenAd() {
        if (!getView().getPackageTag().equals(getPackageTag())) {
            getView().getAdsManager().showAd();
        }
    }

    private boolean isAudioSelected() {
        return selectedItem != null && selectedItem.isAudio();
    }

    private boolean isNoItemSelected() {
        return selectedItem == null;
    }

    private boolean hasSelectedClip() {
        return selectedClip != null;
    }

    private boolean isNotPhoto() {
        // Type 0 is the photo type, matching selectClip's mapping to PHOTO.
        return selectedClip.getType() != 0;
    }

    private boolean isNotTransition() {
        // Types 2 and 4 both count as transitions, just as selectClip maps both to TRANSITION.
        return selectedClip.getType() != 2 && selectedClip.getType() != 4;
    }

    /**
     * Returns a new list, empty when no project is loaded, so the view's list is not the project's
     * own.
     */
    private List<VideoClip> getClipsCopy() {
        List<VideoClip> updatedClips = new ArrayList<>();
        if (project != null) {
            updatedClips.addAll(project.getClipList());
        }
        Logger.debug("updated count to %d", updatedClips.size());
        return updatedClips;
    }

    /**
     * Two trim marker positions in fractional frame indices: [0] where the 60 000 ms point falls
     * and [1] where the 10 000 ms point falls, each -1 if the timeline is shorter.
     */
    private float[] framePositions;

    /**
     * Walks every clip's frames in order to build the flat timeline frame list. Along the way it
     * rebuilds trackItems with the bubbles that start in each frame, sets the trim markers and
     * stamps each frame with its start time and its first/last flags.
     */
    private List<VideoFrame> buildFrames() {
        List<VideoFrame> result = new ArrayList<>();
        if (trackItems == null) {
            trackItems = new ArrayList<>();
        }
        trackItems.clear();
        int totalFramesIndex = 0;
        framePositions = new float[]{-1, -1};
        long durationBefore = 0;
        int clipFramesCountBefore = 0;
        long videoDuration = 0;
        for (VideoClip clip : project.getClipList()) {
            int clipFramesCount = clip.getVideoFrames().size();
            Logger.debug("clip duration: %d, clipFramesCount: %d", clip.getDuration(), clipFramesCount);
            // Clips without frames have them generated here. An SQLException becomes a
            // RuntimeException, which loadFrames sends to onError.
            if (clipFramesCount == 0) {
                try {
                    VideoClipManager.generateVideoFrames(clip);
                    clipFramesCount = clip.getVideoFrames().size();
                } catch (SQLException e) {
                    ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
                    throw new RuntimeException("Can't generate video frames");
                }
            }
            // Both totals already include the current clip. For example, after clips of 6 and 4
            // frames, clipFramesCountBefore is 10 while frames of the second clip are processed,
            // and the find methods subtract clipFramesCount to get its first index, 6.
            clipFramesCountBefore += clipFramesCount;
            videoDuration += clip.getDuration();
            int clipFrameIndex = 0;
            boolean onlyOneInClip = clipFramesCount == 1;
            for (VideoFrame frame : clip.getVideoFrames()) {
                clipFrameIndex++;
                try {
                    // Each frame's clip is re-read from the database; a failure is reported and
                    // the frame is still used.
                    frame.getVideoClip().refresh();
                } catch (SQLException e) {
                    e.printStackTrace();
                    ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
                }
                // These calls add to trackItems through createItem; their return values are not
                // needed here.
                applySubtitles(frame, durationBefore, clip, videoDuration, clipFramesCount, clipFramesCountBefore);
                applySounds(frame, durationBefore, clip, videoDuration, clipFramesCount, clipFramesCountBefore);
                updateFirstMarker(frame, totalFramesIndex, durationBefore);
                updateSecondMarker(frame, totalFramesIndex, durationBefore);
                frame.setDurationBefore(durationBefore);
                frame.setOnlyOneInClip(onlyOneInClip);
                // Only the last frame of the clip is flagged, for example frame 4 of a 4-frame
                // clip.
                if (clipFramesCount == clipFrameIndex) {
                    frame.setLastInClip(true);
                }
                // A recycled bitmap can no longer be drawn, so the frame drops it and the picture
                // has to be produced again.
                if (frame.getPicture() != null && frame.getPicture().isRecycled()) {
                    frame.setPicture(null);
                }
                result.add(frame);
                // durationBefore becomes the start time of the next frame.
                durationBefore += frame.getDuration();
                totalFramesIndex++;
            }
        }

        Logger.debug("updated frames count to %d", totalFramesIndex);
        return result;
    }

    /**
     * With no active project, the error is logged and the screen is finished, and project stays
     * null for the callers.
     */
    private void loadActiveProject() {
        project = VideoProjectScope.getInstance().getActiveProject(getView());
        if (project == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            getView().finish();
        } else {
            checkVideoFiles(project);
        }
    }

    /**
     * A selected audio item is reversed in preference to a clip. The sound panel is hidden and the
     * clip selection reset first.
     */
    private void reverseSelected() {
        audioEditor.hide();
        getView().resetClipSelection();
        FileUtils.createProjectDir(1);
        if (isAudioSelected()) {
            reverseAudio(selectedItem.getAudio());
        } else if (hasSelectedClip()) {
            reverseVideoClip(selectedClip);
        }
    }

    /**
     * Rotates the selected non-transition clip through the project service, which also receives
     * the current frames. The project is refreshed on the IO thread before the view applies the
     * change.
     */
    private void rotateSelected() {
        if (hasSelectedClip() && isNoItemSelected() && isNotTransition()) {
            Observable<Boolean> observable = projectService.observeProject(project)
                    .observeOn(IoScheduler.io())
                    .flatMap(projectService.rotateClip(selectedClip, frames))
                    .doOnNext(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) throws Exception {
                            project.refresh();
                        }
                    })
                    .observeOn(MainScheduler.mainThread())
                    .doOnSubscribe(createProgressAction(R.string.processing))
                    .doFinally(createDismissAction());
            DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean result) {
                    Logger.debug("clip set new rotate angle %d", selectedClip.getRotateAngle());
                    getView().applyClipChange(selectedClip);
                }

                @Override
                public void onError(Throwable e) {
                    Logger.error(e);
                }
            };
            observable.subscribe(observer);
            addDisposable(observer);
        }
    }

    /**
     * Every undoable edit calls this before it changes data, so undo returns to the state before
     * that edit.
     */
    private void saveProjectState() {
        undoManager.saveProjectState(project);
    }

    /**
     * Audio trimming opens for a selected audio item. Otherwise canTrim decides, and it may show
     * the too-short alert.
     */
    private void trimSelected() {
        if (isAudioSelected()) {
            getView().openAudioTrim(selectedItem.getAudio());
        } else if (canTrim()) {
            getView().openTrimVideo(selectedClip.getId());
        }
    }

    /**
     * After a reload the list holds new instances. The selection is rebound to the one with the
     * same id; if none matches, the old instance stays selected.
     */
    private void refreshSelectedClip() {
        for (VideoClip clip : clips) {
            if (selectedClip != null && selectedClip.getId() == clip.getId()) {
                selectedClip = clip;
            }
        }
    }

    /**
     * Writes list positions as orders, e.g. clips [A, B, C] get orders 0, 1 and 2. A failed update
     * is reported and the rest are still written.
     */
    private void updateClipOrder() {
        int order = 0;
        for (VideoClip clip : clips) {
            clip.setOrder(order++);
            try {
                clip.update();
            } catch (SQLException e) {
                e.printStackTrace();
                ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
            }
        }
    }

    /**
     * Records a tool for onAdsClosed to run, for example TOOL_TEXT_MOTION, which nothing in this
     * class sets.
     */
    public void setTool(ToolType toolType) {
        this.toolType = toolType;
    }

    /**
     * Selects a clip and switches the mode from its type: 1 is VIDEO, 0 is PHOTO, and 2 or 4 is
     * TRANSITION. Any other type keeps the current mode. Every path re-applies the mask and
     * refreshes the view's edit items; the early returns only skip the duplicate calls at the end.
     */
    public void selectClip(VideoClip clip) {
        selectedClip = clip;

        if (clip.getType() == 1 && editMode != EditMode.VIDEO) {
            editMode = EditMode.VIDEO;
            applyToolbarMask(editMode);
            getView().refreshEditItems();
            return;
        }
        if (clip.getType() == 0 && editMode != EditMode.PHOTO) {
            editMode = EditMode.PHOTO;
            applyToolbarMask(editMode);
            getView().refreshEditItems();
            return;
        }
        if (clip.getType() == 2 && editMode != EditMode.TRANSITION) {
            editMode = EditMode.TRANSITION;
            applyToolbarMask(editMode);
            getView().refreshEditItems();
            return;
        }
        if (clip.getType() == 4 && editMode != EditMode.TRANSITION) {
            editMode = EditMode.TRANSITION;
        }
        applyToolbarMask(editMode);
        getView().refreshEditItems();
    }

    /**
     * Selects the item, then opens the matching editor: a subtitle becomes current and the text
     * editor opens, and an audio item is loaded into the sound panel, which is shown. A null item
     * only clears the selection.
     */
    public void setSelectedItem(TimelineItem timelineItem, boolean saveState) {
        selectItem(timelineItem, saveState);
        if (timelineItem != null) {
            if (timelineItem.isSubtitle()) {
                SubtitleData subtitle = timelineItem.getSubtitle();
                subtitleEditor.setCurrentSubtitle(subtitle);
                getView().openSubtitleEditor(subtitle);
            } else if (timelineItem.isAudio()) {
                getAudioEditor().setAudio(timelineItem.getAudio());
                getAudioEditor().show();
                getView().onAudioBarRequested();
            }
        }
    }

    /**
     * Closes editing of a timeline item. An empty current subtitle is deleted outright; a
     * non-empty one is saved, unset and the text editor dismissed. An audio item only closes the
     * sound panel. A subtitle item does nothing when no subtitle is current.
     */
    public void removeTimelineItem(TimelineItem timelineItem) {
        if (timelineItem instanceof SubtitleItem) {
            if (subtitleEditor.getCurrentSubtitle() != null) {
                if (subtitleEditor.getCurrentSubtitle().isEmpty()) {
                    removeSelectedItem();
                } else {
                    subtitleEditor.persistCurrentSubtitle();
                    subtitleEditor.setCurrentSubtitle((SubtitleData) null);
                    resetSelection();
                    getView().onTextEditDismissed();
                }
            }
        } else if (timelineItem instanceof AudioItem) {
            audioEditor.hide();
            audioEditor.setAudio(null);
            getView().onSoundSettingsDismissed();
            resetSelection();
        }
    }

    /**
     * Sets the item selection and clears the clip selection synchronously. For a non-null item,
     * the mode, the optional undo snapshot and the mask run on the IO thread, and the view
     * refreshes its edit items on the main thread afterwards.
     */
    public void selectItem(final TimelineItem selectedItem, final boolean saveState) {
        this.selectedClip = null;
        this.selectedItem = selectedItem;
        stateSaved = false;
        if (selectedItem != null) {
            addDisposable(Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    if (selectedItem instanceof SubtitleItem) {
                        editMode = EditMode.TEXT;
                        if (saveState) {
                            saveProjectState();
                            // Marking the snapshot as taken stops moveItem and setAudioVolume from
                            // saving another one for this selection.
                            stateSaved = true;
                        }
                    } else if (selectedItem instanceof AudioItem) {
                        editMode = EditMode.SOUND;
                    }
                    applyToolbarMask(editMode);
                    emitter.onComplete();
                }
            }).subscribeOn(IoScheduler.io())
                    .observeOn(MainScheduler.mainThread())
                    .subscribe(new CompletionAction() {
                        @Override
                        public void run() throws Exception {
                            getView().refreshEditItems();
                        }
                    }));
        }
    }

    /**
     * Releases the frame processor and the shared ProjectManager before the base class detaches
     * the view.
     */
    @Override
    public void detachView() {
        if (frameProcessor != null) {
            frameProcessor.release();
            frameProcessor = null;
        }

        ProjectManager.release();

        super.detachView();
    }

    /**
     * Needs frameProcessor, which startFrameProcessing creates; a null frame list is ignored.
     */
    private void submitFrames(List<VideoFrame> result) {
        if (result != null) {
            frameProcessor.loadFrames(result);
        }
    }

    /**
     * Finds the clip whose time span contains the subtitle start, then the frame within it, and
     * builds its bubble through findSubtitleAtFrame. Returns null when the start is outside every
     * clip.
     */
    private TimelineItem findSubtitleItem(SubtitleData subtitle) {
        if (trackItems == null) {
            trackItems = new ArrayList<>();
        }
        long videoDuration = 0;
        int clipFramesCountBefore = 0;
        for (VideoClip clip : project.getClipList()) {
            int clipFramesCount = clip.getVideoFrames().size();
            long startTime = clip.getSecondsBefore();
            clipFramesCountBefore += clipFramesCount;
            videoDuration += clip.getDuration();
            // Both ends are inclusive, so a start exactly on a clip boundary matches the earlier
            // clip first.
            if (subtitle.getStartTime() >= startTime && subtitle.getStartTime() <= startTime + clip.getDuration()) {
                for (VideoFrame frame : clip.getVideoFrames()) {
                    TimelineItem item = findSubtitleAtFrame(subtitle, frame, startTime, clip, videoDuration, clipFramesCount, clipFramesCountBefore);
                    if (item != null) {
                        return item;
                    }
                    startTime += frame.getDuration();
                }
            }
        }
        return null;
    }

    /**
     * Moves a bubble to a fractional frame position. The position is converted to milliseconds and
     * adjusted by the project, and the item is updated on the IO thread.
     */
    public void moveItem(final TimelineItem item, final float position) {
        addDisposable(Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                Logger.info("bubble pos=%f", position);
                try {
                    long newTime = frameToTime(position);
                    newTime = project.adjustBubbleStartTime(newTime);
                    Logger.info("bubble new time %d", newTime);
                    long durationDiff = newTime - item.getStartTime2();
                    // ignore moves of 15 ms or less
                    if (Math.abs(durationDiff) > 15L) {
                        // Only the first real move of a selection saves a snapshot, so undo
                        // reverts the whole drag at once.
                        if (!stateSaved) {
                            saveProjectState();
                            stateSaved = true;
                        }

                        item.setStartTime(newTime);

                        if (item.isAudio()) {
                            clipEditor.reload();
                        } else if (item.isSubtitle()) {
                            // Highlighted subtitles keep the new start time in memory but are not
                            // written through updateSubtitleText here.
                            if (!item.isHighlighted()) {
                                SubtitleData subtitle = item.getSubtitle();
                                updateSubtitleText(subtitle, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                    ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
                }
                // Called after a caught error as well, so the stream always completes.
                emitter.onComplete();
            }
        }).subscribeOn(IoScheduler.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe());
    }


    /**
     * Records an IMPORT line with the clip ids joined by "|", e.g. clips 3 and 7 give "
     * IMPORT[3|7|]". Failures are only logged and reported.
     */
    public void importClips(final List<VideoClip> clips) {
        addDisposable(Observable.create(new Emitter<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> callback) throws Exception {
                try {
                    StringBuilder builder = new StringBuilder("");
                    for (VideoClip clip : clips) {
                        builder.append(clip.getId());
                        builder.append("|");
                    }
                    database.projectInfoDao().recordChange(project, " IMPORT[" + builder.toString() + "]");
                    callback.onSuccess(true);
                } catch (Exception e) {
                    Logger.error(e);
                    ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
                }
            }
        }).subscribeOn(IoScheduler.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe());
    }

    /**
     * Creates a bubble for each subtitle whose start falls inside this frame.
     */
    private void applySubtitles(VideoFrame frame, long durationBefore, VideoClip clip, long videoDuration, int clipFramesCount, int clipFramesCountBefore) {
        for (SubtitleData subtitle : project.getSubtitleList()) {
            findSubtitleAtFrame(subtitle, frame, durationBefore, clip, videoDuration, clipFramesCount, clipFramesCountBefore);
        }
    }

    /**
     * Sets marker [1] at the frame containing 10 000 ms. For example, frame index 4 starting at
     * 8000 ms and lasting 4000 ms gives 4 + 2000 / 4000 = 4.5.
     */
    private void updateSecondMarker(VideoFrame frame, int totalFrameIndex, long durationBefore) {
        if (TRIM_MIN_DURATION >= durationBefore && TRIM_MIN_DURATION <= durationBefore + frame.getDuration()) {

            float frameFraction = (float) (TRIM_MIN_DURATION - durationBefore) / frame.getDuration();
            framePositions[1] = totalFrameIndex + frameFraction;
        }
    }

    private static final long TRIM_MAX_DURATION = 60 * 1000;

    /**
     * Adds a subtitle at the adjusted time through the subtitle editor and passes the view the new
     * subtitle and its bubble. The bubble is null if the time lies outside every clip.
     */
    public void addSubtitleAt(long seconds) {
        seconds = project.adjustBubbleStartTime(seconds);
        Observable<SubtitleData> observable = projectService.observeProject(project)
                .observeOn(IoScheduler
                        .io())
                .flatMap(subtitleEditor.createSubtitleAt(seconds, 0.5f, 0.5f))
                .observeOn(MainScheduler.mainThread());
        DisposableObserver<SubtitleData> observer = new DisposableObserver<SubtitleData>() {
            @Override
            public void onNext(SubtitleData result) {
                getView().applySubtitleBubble(result, findSubtitleItem(result));
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }

    /**
     * Copies a subtitle or audio item on the IO thread and selects the copy's bubble. Empty
     * subtitles and null items are ignored.
     */
    private void copyTimelineItem(final TimelineItem timelineItem) {
        if (timelineItem == null || (timelineItem.isSubtitle() && timelineItem.getSubtitle().isEmpty())) {
            return;
        }
        Observable<TimelineItem> observable = projectService.observeProject(project)
                .observeOn(IoScheduler
                        .io())
                .flatMap(Observable.create(new Emitter<TimelineItem>() {
                    @Override
                    public void subscribe(SingleEmitter<TimelineItem> callback) throws Exception {
                        try {
                            TimelineItem item;
                            if (timelineItem.isAudio()) {
                                // The panel's volume is written to the source audio, and the
                                // duplicate also gets that volume, so the copy sounds like what
                                // the panel shows.
                                setAudioVolume(getAudioEditor().getVolume(), true, true);
                                final AudioData audio = clipEditor.duplicateAudio(timelineItem.getAudio());
                                audio.setVolume(getAudioEditor().getVolume());
                                clipEditor.reload();
                                item = addAudioItem(audio);
                            } else {
                                item = addSubtitle(timelineItem.getSubtitle());
                            }
                            callback.onSuccess(item);
                        } catch (Exception e) {
                            ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
                            callback.onError(e);
                        }
                    }
                }))
                .observeOn(MainScheduler.mainThread());
        DisposableObserver<TimelineItem> observer = new DisposableObserver<TimelineItem>() {
            @Override
            public void onNext(TimelineItem result) {
                getView().selectBubble(result);
            }

            @Override
            public void onError(Throwable e) {
                // An IllegalArgumentException, for example from duplicateAudio, is shown as the
                // copy-audio error; other errors are only logged.
                if (e instanceof IllegalArgumentException) {
                    getView().showErrorDialog(R.string.edit_error_copy_audio);
                } else {
                    Logger.error(e);
                }
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }

    /**
     * Duplicates through the subtitle editor, then builds the bubble for the editor's current
     * subtitle after duplication.
     */
    public TimelineItem addSubtitle(SubtitleData subtitle) {
        subtitleEditor.duplicateSubtitle(subtitle);
        return findSubtitleItem(subtitleEditor.getCurrentSubtitle());
    }

    /**
     * Copies a clip through the project service, reloads the audio track, and records the source
     * and new ids, e.g. " COPY[5]>9". The view then focuses the copy.
     */
    private void copyClip(final VideoClip clip) {
        Observable<VideoClip> observable = projectService.observeProject(project)
                .observeOn(IoScheduler.io())
                .flatMap(projectService.copyClip(project, clip))
                .doOnNext(new Consumer<VideoClip>() {
                    @Override
                    public void accept(VideoClip result) throws Exception {
                        clipEditor.reload();

                        database.projectInfoDao().recordChange(project, " COPY[" + clip.getId() + "]>" + result.getId());
                    }
                })
                .observeOn(MainScheduler.mainThread())
                .doOnSubscribe(createProgressAction(R.string.processing))
                .doFinally(createDismissAction());
        DisposableObserver<VideoClip> observer = new DisposableObserver<VideoClip>() {
            @Override
            public void onNext(VideoClip result) {
                getView().focusClip(result);
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
                database.projectInfoDao().recordChange(project, " (error)COPY[" + clip.getId() + "]");
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }

    /**
     * Changes the selected photo clip's display duration through the project service. A null
     * selection closes the photo bar; an unchanged duration does nothing; a missing photo file
     * shows an alert instead.
     */
    public void changeClipDuration(final int duration, final boolean apply) {
        if (selectedClip == null) {
            getView().closePhotoBar();
            return;
        }

        if (selectedClip.getDuration() == duration) {
            return;
        }

        if (!selectedClip.isPhotoFileExist()) {
            getView().alertDialog(R.string.error, R.string.edit_image_not_found);
            return;
        }

        Observable<Boolean> observable = projectService.observeProject(project)
                .observeOn(IoScheduler.io())
                .flatMap(projectService.changeDuration(getView(), project, selectedClip, duration))
                .observeOn(MainScheduler.mainThread())
                .doOnSubscribe(createProgressAction(R.string.processing))
                .doFinally(createDismissAction());
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                refreshClips();
                getView().reloadClip(selectedClip, apply);
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }

    /**
     * Reverses a user audio file into a new track; types 1 and 2 are refused with the built-in
     * audio message. The progress dialog is hidden in onNext or showReverseError.
     */
    private void reverseAudio(final AudioData audio) {
        if (audio.getType() != 2 && audio.getType() != 1) {
            final String path = FileUtils.getAudioFilePath(project.getId(), REVERSE_AUDIO_FILTER);
            VideoReverser reverser = new VideoReverser();
            Observable<Boolean> observable = projectService.observeProject(project)
                    .observeOn(IoScheduler.io())
                    .flatMap(reverser.reverseAudio(audio.getFile(), path))
                    .observeOn(MainScheduler.mainThread())
                    .doOnSubscribe(createProgressAction(R.string.reverse_audio_progress_dialog_message));
            DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean result) {
                    getView().hideProgress();
                    if (result) {
                        Logger.info("SUCCESS");
                        // The reversed copy keeps the original's settings but starts 500 ms after
                        // its pure start time, e.g. 2000 ms becomes 2500 ms, and goes through
                        // addAudio, which saves an undo snapshot.
                        TimelineItem item = addAudio(audio.getTitle(), audio.getType(), path, audio.getPureStartTime() + 500, audio.getDuration(), audio.getOffsetStart(), audio.getOffsetEnd(), audio.getFadeIn(), audio.getFadeOut(), audio.getVolume());
                        getView().selectBubble(item);
                    } else {
                        getView().alertDialog(R.string.edit_toolbar_item_reverse, R.string.reverse_fail_message);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    showReverseError(e);
                }
            };
            observable.subscribe(observer);
            addDisposable(observer);
        } else {
            getView().alertDialog(R.string.edit_toolbar_item_reverse, R.string.reverse_fail_build_in_audio_message);
        }
    }

    /**
     * Indices at or past the list size return null.
     */
    public VideoClip getClipAt(int clipIndex) {
        return clipIndex < clips.size() ? clips.get(clipIndex) : null;
    }

    /**
     * Shows one alert at the first non-transition clip whose video file is gone; later clips are
     * not checked.
     */
    private void checkVideoFiles(VideoProject project) {
        if (project != null) {
            for (VideoClip clip : project.getClipList()) {
                if (!clip.isTransition()) {
                    if (!clip.isVideoFileExist()) {
                        getView().alertDialog(R.string.error, R.string.msg_one_of_video_not_found);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Copies the mode's mask onto the buttons by id. The buttons' lock-based enabled flag from
     * refreshToolbarItems is overwritten here. The fresh array is used only if no case matches.
     */
    private void applyToolbarMask(EditMode editMode) {
        boolean[] mask = new boolean[ToolbarItem.values().length];
        switch (editMode) {
            case NONE:
                mask = toolbarMaskNone;
                break;
            case VIDEO:
                mask = toolbarMaskVideo;
                break;
            case PHOTO:
                mask = toolbarMaskPhoto;
                break;
            case TRANSITION:
                mask = toolbarMaskTransition;
                break;
            case TEXT:
                mask = toolbarMaskText;
                break;
            case SOUND:
                mask = toolbarMaskSound;
                break;
            default:
                break;
        }
        for (int i = 0; i < toolbarItems.size(); i++) {
            ToolbarButton buttonItem = toolbarItems.get(i);
            // The mask is indexed by button id, so every id must be below the mask length of 13.
            buttonItem.setEnabled(mask[buttonItem.getId()]);
        }
    }

    /**
     * A locked toolbar item starts disabled.
     */
    private boolean isToolbarItemEnabled(ToolbarItem item) {
        return !item.isLocked();
    }

    /**
     * Builds the frame list on the IO thread, then on the main thread stores it, gives the
     * listener the frames, bubbles and markers, and feeds the frames to the frame processor.
     * Errors are logged and reported, and the stored frames are left unchanged.
     */
    public void loadFrames(final FramesLoadedListener listener) {
        Observable<List<VideoFrame>> observable = Observable.create(new Emitter<List<VideoFrame>>() {
            @Override
            public void subscribe(SingleEmitter<List<VideoFrame>> callback) throws Exception {
                try {
                    callback.onSuccess(buildFrames());
                } catch (Exception e) {
                    callback.onError(e);
                    ErrorReporter.getInstance().report(e, EditVideoPresenter.class.getSimpleName());
                }
            }
        })
                .observeOn(MainScheduler.mainThread())
                .subscribeOn(IoScheduler.io());
        DisposableObserver<List<VideoFrame>> observer = new DisposableObserver<List<VideoFrame>>() {
            @Override
            public void onNext(List<VideoFrame> frames) {
                EditVideoPresenter.this.frames = frames;
                if (listener != null) {
                    listener.onFramesLoaded(frames, trackItems, framePositions);
                }
                submitFrames(frames);
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }

    /**
     * Saves a snapshot, creates the audio through the audio track editor, reloads it and returns
     * the new bubble. The result is null if creation returned null or the start is outside every
     * clip.
     */
    public TimelineItem addAudio(String title, int type, String path, long startTime, int duration, int offsetStart, int offsetEnd, int audioFadeIn, int audioFadeOut, int volume) {
        saveProjectState();
        AudioData audio = clipEditor.createAudio(title, type, path, volume, startTime, duration, offsetStart, offsetEnd, audioFadeIn, audioFadeOut);
        clipEditor.reload();
        TimelineItem item = null;
        if (audio != null) {
            item = addAudioItem(audio);
            getView().refreshProject(true);
        }

        return item;
    }

    @Override
    public void attachView(EditVideoActivity view) {
        super.attachView(view);
    }

    /**
     * Loads the audio into the sound panel, then finds the clip and frame containing its start
     * just as findSubtitleItem does, and returns the bubble or null.
     */
    public TimelineItem addAudioItem(AudioData audio) {
        audioEditor.setAudio(audio);

        if (trackItems == null) {
            trackItems = new ArrayList<>();
        }
        long videoDuration = 0;
        int clipFramesCountBefore = 0;
        for (VideoClip clip : project.getClipList()) {
            int clipFramesCount = clip.getVideoFrames().size();
            long startTime = clip.getSecondsBefore();
            clipFramesCountBefore += clipFramesCount;
            videoDuration += clip.getDuration();
            if (audio.getStartTime() >= startTime && audio.getStartTime() <= startTime + clip.getDuration()) {
                for (VideoFrame frame : clip.getVideoFrames()) {
                    TimelineItem item = findAudioAtFrame(audio, frame, startTime, clip, videoDuration, clipFramesCount, clipFramesCountBefore);
                    if (item != null) {
                        return item;
                    }
                    startTime += frame.getDuration();
                }
            }
        }

        return null;
    }

    /**
     * Applies a transition at the selected clip's order and hands the returned clip to the view.
     * selectedClip must be non-null.
     */
    public void addEffect(final TransitionUtil.Type option) {
        Observable<VideoClip> observable = projectService.observeProject(project)
                .observeOn(IoScheduler.io())
                .flatMap(projectService.applyTransition(getView(), project, option, selectedClip.getOrder()))
                .observeOn(MainScheduler.mainThread());
        DisposableObserver<VideoClip> observer = new DisposableObserver<VideoClip>() {
            @Override
            public void onNext(VideoClip result) {
                getView().refreshClipAfterEdit(result);
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
            }
        };
        observable.subscribe(observer);
        addDisposable(observer);
    }

    /**
     * Always sets the panel's volume. The stored audio is updated only when needSave is true,
     * audio is loaded and its volume differs; the first such change per selection saves a
     * snapshot. The timeline selection is reset afterwards with fadePosition.
     */
    public void setAudioVolume(final int volume, final boolean needSave, final boolean fadePosition) {
        Disposable disposable = Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter e) throws Exception {
                audioEditor.setVolume(volume);
                AudioData audio = audioEditor.getAudio();
                if (needSave && audio != null && audio.getVolume() != volume) {
                    if (!stateSaved) {
                        saveProjectState();
                        stateSaved = true;
                    }
                    clipEditor.setAudioVolume(audio, volume);
                    clipEditor.updateAudio(audio);
                    clipEditor.notifyListener();
                }
                e.onComplete();
            }
        })
                .subscribeOn(IoScheduler.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(() -> getView().resetTimelineSelection(fadePosition));
        addDisposable(disposable);
    }

    /**
     * Writes the subtitle on the IO thread. When imeDisconnect is true, the editor also saves it
     * as last used and the timeline selection reset receives true.
     */
    public void updateSubtitleText(final SubtitleData currentSubtitle, final boolean imeDisconnect) {
        Logger.info("updateCurrentText");
        Disposable disposable = Completable.create((CompletableOnSubscribe) emitter -> {
                    subtitleEditor.updateSubtitle(currentSubtitle);
                    if (imeDisconnect) {
                        Logger.info("updateCurrentText: DONE");
                        subtitleEditor.saveLastUse(currentSubtitle);
                    }
                    emitter.onComplete();
                })
                .subscribeOn(IoScheduler.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(() -> getView().resetTimelineSelection(imeDisconnect));
        addDisposable(disposable);
    }

    /**
     * Turns a fractional frame position into milliseconds. For example, position 7.5 in a 4-frame,
     * 5000 ms clip that starts at 10 000 ms with 6 frames before it gives 10 000 + 1250 * (7 - 6 +
     * 0.5) = 11 875. The compound add truncates the float to a long.
     */
    private long frameToTime(float position) {
        int frameIndex = (int) position;
        VideoFrame frame = frames.get(frameIndex);
        long time = frame.getVideoClip().getSecondsBefore();
        time += (float) frame.getVideoClip().getDuration() / frame.getVideoClip().getVideoFrames().size()
                * (frameIndex - frame.getVideoClip().getFramesBefore() + (position - frameIndex));
        return time;
    }

    /**
     * Returns a bubble when the subtitle starts within this frame, otherwise null. The height is
     * the clip's first frame index plus clipRatio * (duration / 2000 + 1).
     */
    private TimelineItem findSubtitleAtFrame(SubtitleData subtitle, VideoFrame frame,
                                             long startTime, VideoClip clip, long videoDuration, int clipFramesCount, int clipFramesCountBefore) {
        if (subtitle.getStartTime() >= startTime && subtitle.getStartTime() <= startTime + frame.getDuration()) {
            float totalFrames = project.getVideoFramesCount();
            long clipBefore = videoDuration - clip.getDuration();
            long subtitleStartTimeInClip = subtitle.getStartTime() - clipBefore;
            float clipRatio = (float) subtitleStartTimeInClip / clip.getDuration();

            // A start exactly at the clip's end gives ratio 1.0, which is pulled to 0.999 so the
            // bubble stays within this clip's span.
            if (clipRatio >= 1.0) {
                clipRatio -= 0.001;
            }

            int withoutClipTotalFrames = clipFramesCountBefore - clipFramesCount;
            float position = withoutClipTotalFrames / totalFrames;
            // duration / 2000 is whole-number division. For example, frames 6 before the clip, a
            // 5000 ms clip and a start 2500 ms in give ratio 0.5 * (2 + 1) = 1.5, so the height is
            // 6 + 1.5 = 7.5.
            position += clipRatio * (clip.getDuration() / 2000 + 1) / totalFrames;
            return createItem(subtitle, totalFrames * (position));
        }
        return null;
    }

    /**
     * Creates a bubble for each sound whose start falls inside this frame.
     */
    private void applySounds(VideoFrame frame, long durationBefore, VideoClip clip, long videoDuration, int clipFramesCount, int clipFramesCountBefore) {
        for (AudioData audio : project.getSoundList()) {
            findAudioAtFrame(audio, frame, durationBefore, clip, videoDuration, clipFramesCount, clipFramesCountBefore);
        }
    }

    /**
     * Uses the same placement formula as findSubtitleAtFrame, applied to an audio track's start
     * time.
     */
    private TimelineItem findAudioAtFrame(AudioData audio, VideoFrame frame, long startTime, VideoClip clip, long videoDuration, int clipFramesCount, int clipFramesCountBefore) {
        if (audio.getStartTime() >= startTime && audio.getStartTime() <= startTime + frame.getDuration()) {
            float totalFrames = project.getVideoFramesCount();
            long clipBefore = videoDuration - clip.getDuration();
            long startTimeInClip = audio.getStartTime() - clipBefore;
            float clipRatio = (float) startTimeInClip / clip.getDuration();
            if (clipRatio >= 1.0) {
                clipRatio -= 0.001;
            }
            int withoutClipTotalFrames = clipFramesCountBefore - clipFramesCount;
            float position = withoutClipTotalFrames / totalFrames;
            position += clipRatio * (clip.getDuration() / 2000 + 1) / totalFrames;
            return createItem(audio, totalFrames * (position));
        }
        return null;
    }

    /**
     * Wraps a SubtitleData in a SubtitleItem and anything else in an AudioItem, so non-audio input
     * fails the cast. It adds the item to trackItems unless contains already finds an equal one,
     * but always returns the new item.
     */
    private TimelineItem createItem(Object item, float h) {
        TimelineItem newItem;
        if (item instanceof SubtitleData) {
            newItem = new SubtitleItem((SubtitleData) item);
        } else {
            newItem = new AudioItem((AudioData) item);
        }
        newItem.setHeight(h);
        if (!trackItems.contains(newItem)) {
            trackItems.add(newItem);
        }
        return newItem;
    }

    /**
     * 10 000 ms, the time at which updateSecondMarker places marker [1].
     */
    private static final long TRIM_MIN_DURATION = 10 * 1000;

    /**
     * Sets marker [0] at the frame containing 60 000 ms. For example, frame index 20 starting at
     * 58 000 ms and lasting 4000 ms gives 20.5.
     */
    private void updateFirstMarker(VideoFrame frame, int totalFrameIndex, long durationBefore) {
        if (TRIM_MAX_DURATION >= durationBefore && TRIM_MAX_DURATION <= durationBefore + frame.getDuration()) {
            float frameFraction = (float) (TRIM_MAX_DURATION - durationBefore) / frame.getDuration();
            framePositions[0] = totalFrameIndex + frameFraction;
        }
    }

    /**
     * Adds the file as a clip right after the source, copies the source's position, rotation,
     * zoom, scale, volume and flip, keeps the source file as the original file and flags the clip
     * as a service file.
     */
    private VideoClip cloneClip(String tempPath, VideoClip from) throws SQLException, VideoShortDurationException {
        final VideoClip newClip = new ProjectEditor(getView(), project).addVideo(tempPath, from.getOrder() + 1);
        newClip.refresh();
        newClip.setOffsetX(from.getOffsetX());
        newClip.setOffsetY(from.getOffsetY());
        newClip.setRotateAngle(from.getRotateAngle());
        newClip.setZoomFactor(from.getZoomFactor());
        newClip.setScaleFactorX(from.getScaleFactorX());
        newClip.setScaleFactorY(from.getScaleFactorY());
        newClip.setVolume(from.getVolume());
        newClip.setFlipped(from.isFlipped());
        newClip.setOriginalFile(from.getFile());
        newClip.setServiceFile(true);
        newClip.update();
        return newClip;
    }

    /**
     * An UnsatisfiedLinkError is shown as reverse not supported; any other error as reverse
     * failed. The progress dialog is hidden first.
     */
    private void showReverseError(Throwable e) {
        getView().hideProgress();
        if (e instanceof UnsatisfiedLinkError) {
            getView().alertDialog(R.string.edit_toolbar_item_reverse, R.string.reverse_not_supported_message);
        } else {
            getView().alertDialog(R.string.edit_toolbar_item_reverse, R.string.reverse_fail_message);
        }

        Logger.error(e);
    }

    /**
     * Selection modes. Each has its own mask in applyToolbarMask.
     */
    public enum EditMode {
        NONE,
        VIDEO,
        PHOTO,
        TRANSITION,
        TEXT,
        SOUND
    }

}
