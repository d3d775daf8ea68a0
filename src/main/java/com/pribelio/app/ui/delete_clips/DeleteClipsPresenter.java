/*
 * Loads the active project's clips for the delete screen and deletes the ones the user selected.
 * start must run after attachView. It fetches the active project, wraps every clip in a
 * SelectableClip, preselects the clip whose id matches selectedClipId and hands the list to the
 * view. deleteSelected gathers the selected clips and runs the deletion on the io scheduler,
 * recording the change there. It then switches to the main thread to close the screen or log the
 * failure.
 */
package com.pribelio.app.ui.delete_clips;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.util.ArrayList;
import java.util.List;

import unnamed.BasePresenter;
import unnamed.Consumer;
import unnamed.DeleteClipsModel;
import unnamed.DisposableObserver;
import unnamed.IoScheduler;
import unnamed.Logger;
import unnamed.MainScheduler;
import unnamed.Observable;
import unnamed.SelectableClip;

public class DeleteClipsPresenter extends BasePresenter<DeleteClipsFragment> {

    private int selectedClipId;

    private List<SelectableClip> clips;
    private VideoProject project;
    private DeleteClipsModel model;

    DeleteClipsPresenter(DeleteClipsModel model, int selectedClipId) {
        super();
        this.model = model;
        this.selectedClipId = selectedClipId;
    }

    private void loadClips() {
        // With no active project, the view is never given a list and stays empty.
        if (project != null) {
            clips = new ArrayList<>();

            int selectedClipIndex = -1;

            for (VideoClip clip : project.getClipList()) {
                SelectableClip selectableClip = new SelectableClip(clip);
                if (clip.getId() == selectedClipId) {
                    selectableClip.setSelected(true);
                    // The index is the list size before adding, which is this clip's position. For
                    // ids 5, 9, 12 and selectedClipId 9 it is 1; it stays -1 if nothing matches.
                    selectedClipIndex = clips.size();
                }

                clips.add(selectableClip);
            }

            getView().showClips(clips, selectedClipIndex);
        }
    }

    private void loadActiveProject() {
        project = VideoProjectScope.getInstance().getActiveProject(getView().getActivity());
        if (project == null) {
            Logger.log(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
        }
    }

    public void deleteSelected() {
        List<VideoClip> clipsForDelete = new ArrayList<>();

        if (clips != null) {
            for (SelectableClip clip : clips) {
                if (clip.isSelected()) {
                    Logger.debug("=== Video clip To Delete: " + clip.getClip().getOrder() + " " + clip.getClip().getId());
                    clipsForDelete.add(clip.getClip());
                }
            }
        }

        // Nothing happens when no clip is selected.
        if (clipsForDelete.size() > 0) {
            deleteClips(clipsForDelete);
        }
    }

    public void start() {
        loadActiveProject();
        loadClips();
    }

    private void deleteClips(List<VideoClip> clipsForDelete) {
        getView().showProgress(R.string.projects_deleting);

        StringBuilder ids =  new StringBuilder("");
        for (VideoClip clip : clipsForDelete) {
            // Builds the id text for the change record; clips 5 and 12 give "5|12|".
            ids.append(clip.getId()).append("|");
        }

        // The change is recorded on the io scheduler before the switch to the main thread, so the
        // database write stays off the UI thread.
        Observable observable =
                model.observeProject(project)
                        .observeOn(IoScheduler.io())
                        .flatMap(model.deleteClipsFunction(project, clipsForDelete))
                        .doOnNext(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean result) throws Exception {
                                DatabaseHelper.getInstance(getView().getContext()).projectInfoDao()
                                        .recordChange(project, " DELETE[" + ids.toString() + "]");
                            }
                        })
                        .observeOn(MainScheduler.mainThread());

        DisposableObserver observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                getView().hideProgress();
                getView().finishEditing();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the change is still recorded, tagged as an error. The progress is
                // hidden, but the screen stays open.
                DatabaseHelper.getInstance(getView().getContext()).projectInfoDao()
                        .recordChange(project, " (error)DELETE[" + ids.toString() + "]");

                getView().hideProgress();
                Logger.log(e);
            }
        };

        observable.subscribe(observer);

        addDisposable(observer);
    }
}
