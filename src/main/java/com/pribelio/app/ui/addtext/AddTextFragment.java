/*
 * Edits one subtitle of the active video project: its style effects, font flags, alignment, motion
 * (animation type) and time range on a trim timeline. setSubtitle must run before
 * onActivityCreated, because it snapshots the subtitle and seeds the working fields that
 * onActivityCreated reads to restore button states. Each user change writes into the shared
 * SubtitleData and reports it through SubtitleBarListener, which onAttach requires the host
 * activity to implement. Done ends through finishEditing, or through a feature dialog when the
 * motion changed. Cancel and onClose revert to the snapshot via commitSubtitle. The suppressSave
 * flag stops onClose from reverting after pushChanges, finishEditing or a cancel.
 */
package com.pribelio.app.ui.addtext;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.AppContext;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.SubtitleDataLastUse;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.addtext.seekbars.ColorSeekBar;
import com.pribelio.app.ui.addtext.seekbars.RadiusSeekBar;
import com.pribelio.app.ui.common.widget.VideoTimelineView;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimTimelineView;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.editvideo.EditVideoActivity;
import com.pribelio.app.ui.player.VideoPlayerView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.BaseEditFragment;
import unnamed.ErrorReporter;
import unnamed.FeatureType;
import unnamed.ProChecker;
import unnamed.Logger;
import unnamed.DensityUtil;
import unnamed.RecyclerViewHelper;
import unnamed.SessionManager;
import unnamed.CompositeDisposable;
import unnamed.TimeFormatter;
import unnamed.TimelineItem;
import unnamed.TripleFlags;

public class AddTextFragment extends BaseEditFragment {
    MotionsRecyclerViewAdapter motionAdapter;
    /**
     * Animation type value chosen in the motion list, seeded from savedAnimation. Any value other
     * than AnimationType.ANIMATION_A.getValue() locks the fade, fill and underline buttons.
     */
    private int selectedMotion;
    private SubtitleBarListener listener;
    /**
     * The user's last choice for fade, fill and underline. restoreToggles reapplies these when the
     * motion returns to ANIMATION_A after other motions forced the buttons off.
     */
    private boolean fadeSelected = false;
    private boolean fillSelected = false;
    private boolean underlineSelected = false;
    /**
     * Seeded in setSubtitle, handed to radiusSeekBar in onActivityCreated, and updated by the
     * radius listener.
     */
    private float effectStrength;
    private int effectColor;
    private float effectColorPos;
    /**
     * Working range in milliseconds, changed by the trim handles and bubble moves. durationMs is
     * always recomputed as endTimeMs - startTimeMs, cast to int.
     */
    private long startTimeMs;
    private long endTimeMs;
    private int durationMs;
    /**
     * Mirror the activated state of the effect buttons. onClickEditStyleButton shows the seek bars
     * when any of glow, outline, fill or shadow is true.
     */
    private boolean fadeState;
    private boolean outlineState;
    private boolean fadeFlag;
    private boolean outlineFlag;
    private boolean glowState;
    private boolean fillState;
    private boolean shadowState;
    /**
     * Set by setupTrimTimeline and cleared by setSubtitle, so the trim handles are placed once per
     * subtitle, on the first visit to the duration tab.
     */
    private boolean durationInitialized;
    private float savedEffectStrength;
    private int savedEffectColor;
    private float savedEffectColorPos;
    private boolean savedGlow;
    private int pausedAnimation = -1;
    /**
     * Skips exactly one onScrolled call after a programmatic scroll, so moving the bubble does not
     * also seek the player.
     */
    private boolean ignoreTimelineChange;
    private Unbinder unbinder;
    /**
     * Live subtitle edited in place by every toggle and listener in this class.
     */
    private SubtitleData subtitle;
    private SubtitleDataLastUse lastUse = null;
    /**
     * Start and duration as they were in setSubtitle. setupTrimTimeline places the handles from
     * these when no moved position is stored.
     */
    private long startTime;
    private int duration;
    /**
     * True when the subtitle was empty in setSubtitle. It picks the duration tab and the 200 ms
     * scroll delay on open, and it causes deletion on discard.
     */
    private boolean isNewSubtitle;
    /**
     * Height of the selected bubble item, captured at the end of onActivityCreated and written
     * back when an existing subtitle is discarded.
     */
    private float originalState;
    private CompositeDisposable subscriptions;
    /**
     * Animation type at setSubtitle; onClickDone compares selectedMotion against it.
     */
    private int savedAnimation;
    // Negative until the subtitle bubble has been moved on the timeline
    private float startTrimPos = -1.0f;
    /**
     * Set together with startTrimPos by onBubbleMoved; setupTrimTimeline prefers both over
     * positions derived from times.
     */
    private float endTrimPos = -1.0f;
    private VideoProject videoProject;
    /**
     * When true, the next onClose keeps the edits instead of reverting them. pushChanges,
     * finishEditing and onClickCancel set it, and onClose clears it.
     */
    private boolean suppressSave = false;
    /**
     * Registered on the editor timeline in setupTrimListeners and removed in onDestroyView.
     */
    private VideoTimelineView.BubbleListener timelineListener;
    /**
     * Copy taken in setSubtitle through the copy constructor. It is the source for reverting and
     * for the original animation shown in onPause.
     */
    private SubtitleData originalSubtitle;

    /**
     * Views bound by ButterKnife in onCreateView and released through unbinder in onDestroyView;
     * outside that window they may be null, which updateDoneButton checks for ivDone.
     */
    @BindView(R.id.add_text_radius_seek_bar)
    RadiusSeekBar radiusSeekBar;
    @BindView(R.id.add_text_bold_button)
    View boldButton;
    @BindView(R.id.add_text_align_center_button)
    View centerButton;
    @BindView(R.id.add_text_color_seek_bar)
    ColorSeekBar colorSeekBar;
    @BindView(R.id.add_text_duration_tab_button)
    View editDurationButton;
    @BindView(R.id.add_text_duration_layout)
    View editDurationLayout;
    @BindView(R.id.add_text_motion_tab_button)
    View editMotionButton;
    @BindView(R.id.add_text_motion_layout)
    View editMotionLayout;
    @BindView(R.id.add_text_style_tab_button)
    View editStyleButton;
    @BindView(R.id.add_text_style_layout)
    View editStyleLayout;
    @BindView(R.id.stop_time_tv)
    TextView endTrimTimeTextView;
    @BindView(R.id.add_text_fade_button)
    View fadeButton;
    @BindView(R.id.add_text_fill_button)
    View fillButton;
    @BindView(R.id.add_text_glow_button)
    View glowButton;
    @BindView(R.id.add_text_italic_button)
    View italicButton;
    @BindView(R.id.edit_subscreen_cancel_button)
    ImageView ivCancel;
    @BindView(R.id.edit_subscreen_done_button)
    ImageView ivDone;
    @BindView(R.id.add_text_align_left_button)
    View leftButton;
    @BindView(R.id.add_text_outline_button)
    View outlineButton;
    @BindView(R.id.add_text_align_right_button)
    View rightButton;
    @BindView(R.id.add_text_shadow_button)
    View shadowButton;
    @BindView(R.id.start_time_tv)
    TextView startTrimTimeTextView;
    @BindView(R.id.add_text_motion_recycler_view)
    RecyclerView textMotionRecyclerView;
    @BindView(R.id.trim_timeline_placeholder)
    View timelinePlaceholderView;
    @BindView(R.id.trim_timeline_view)
    TrimTimelineView trimTimelineView;
    @BindView(R.id.add_text_underline_button)
    View underlineButton;

    /**
     * Enables Done only when the subtitle is not empty and its text is either null or non-empty. A
     * non-empty subtitle with null text still enables it, while "" disables it.
     */
    private void updateDoneButton() {
        if (ivDone == null || subtitle == null) {
            return;
        }
        boolean enabled = !subtitle.isEmpty()
                && (subtitle.getText() == null || !subtitle.getText().isEmpty());
        ivDone.setEnabled(enabled);
    }

    /**
     * Handle X comes from a moved position when one is stored (a value of 0 or more), else from
     * the timeline X of the time. The end time is clamped to the project length: start 9000,
     * duration 3000, project 10000 gives an end of 10000, not 12000.
     */
    private void setupTrimTimeline() {
        durationInitialized = true;
        float startX = startTrimPos >= 0 ? startTrimPos : getEditor().getTimelineX(startTime);
        trimTimelineView.setStartTrimPosX(startX);

        long endMs = startTime + duration > videoProject.getDuration()
                ? videoProject.getDuration()
                : startTime + duration;
        float endX = endTrimPos >= 0 ? endTrimPos : getEditor().getTimelineX(endMs);
        trimTimelineView.setEndTrimPosX(endX);

        float scrollX = startX;
        // A new subtitle waits 200 ms before the trim view scrolls to its start; an existing one
        // scrolls on the next message. The scroll happens only if isAdded() holds when the runnable
        // fires.
        getView().postDelayed(() -> {
            if (isAdded()) {
                trimTimelineView.scrollToPosition((int) scrollX);
            }
        }, isNewSubtitle ? 200 : 0);
    }

    /**
     * Both labels show the clamped range, for example 0:09 to 0:10 in the case above. Listeners
     * are registered before the initial tab opens, because opening the duration tab places the
     * handles.
     */
    private void setupTrimListeners() {
        startTrimTimeTextView.setText(TimeFormatter.formatTime(startTime));
        endTrimTimeTextView.setText(TimeFormatter.formatTime(
                videoProject.getDuration() < startTime + duration
                        ? videoProject.getDuration()
                        : startTime + duration));
        trimTimelineView.setTrimViewListener(new TrimTimelineView.TrimListener() {
            @Override
            public void onScrolled(float posX) {
                if (ignoreTimelineChange) {
                    ignoreTimelineChange = false;
                    return;
                }
                getEditor().seekTimelineTo(getEditor().getTimeAtPercentage(posX));
            }

            @Override
            public void onLeftHandleChanged(float posX) {
                startTimeMs = getEditor().getTimeAtPercentage(posX);
                subtitle.setStartTime(startTimeMs);
                durationMs = (int) (endTimeMs - startTimeMs);
                subtitle.setDuration(durationMs);
                startTrimTimeTextView.setText(TimeFormatter.formatTime(startTimeMs));
            }

            @Override
            public void onRightHandleChanged(float posX) {
                endTimeMs = getEditor().getTimeAtPercentage(posX);
                durationMs = (int) (endTimeMs - startTimeMs);
                subtitle.setDuration(durationMs);
                endTrimTimeTextView.setText(TimeFormatter.formatTime(endTimeMs));
            }

            @Override
            public void onTrimRangeChanged(float leftHandle, float rightHandle) {
                if (getEditor().getBubbleManager().getSelectedItem() != null) {
                    getEditor().getBubbleManager().getSelectedItem()
                            .setHeight(trimTimelineView.getLeftHandleFramePosition());
                    getEditor().getTimelineView().invalidate();
                }
            }
        });
        timelineListener = new VideoTimelineView.BubbleListener() {
            @Override
            public void onBubbleSelected(TimelineItem item) {
            }

            @Override
            public void onBubbleMoved(TimelineItem bubbleItem, float progress) {
                startTimeMs = getEditor().getTimeAtPercentage(
                        progress * 100f / videoProject.getVideoFramesCount());
                if (subtitle != null) {
                    subtitle.setStartTime(startTimeMs);
                }
                startTrimTimeTextView.setText(TimeFormatter.formatTime(startTimeMs));
                endTimeMs = startTimeMs + durationMs > videoProject.getDuration()
                        ? videoProject.getDuration()
                        : startTimeMs + durationMs;
                endTrimTimeTextView.setText(TimeFormatter.formatTime(endTimeMs));

                startTrimPos = getEditor().getTimelineX(startTimeMs);
                endTrimPos = getEditor().getTimelineX(endTimeMs);
                trimTimelineView.setStartTrimPosX(startTrimPos);
                trimTimelineView.setEndTrimPosX(endTrimPos);
                // Set before the scroll so the next onScrolled returns early and clears the flag
                // instead of seeking.
                ignoreTimelineChange = true;
                trimTimelineView.scrollToPosition((int) startTrimPos);
            }

            @Override
            public void onBubbleDeselected(TimelineItem item) {
            }
        };
        // Removed again in onDestroyView(), so the timeline does not keep calling into this fragment.
        getEditor().getTimelineView().addBubbleListener(timelineListener);

        // New subtitles open on the duration tab and existing ones on the style tab;
        // onActivityCreated may later switch to the motion tab.
        if (isNewSubtitle) {
            onClickEditDurationButton();
        } else {
            onClickEditStyleButton();
        }
        centerTimeline();
    }

    /**
     * Loads the editor's frames into the trim view with the initial handle at half the screen
     * width in pixels, for example 540 on a 1080-wide display.
     */
    private void centerTimeline() {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int initialHandlePosition = size.x / 2;
        trimTimelineView.loadFrames(getEditor().getVideoFrames(), initialHandlePosition, false);
    }

    /**
     * On a missing project this logs and calls close(); onActivityCreated then checks videoProject
     * and stops before touching any views that need it.
     */
    private void loadProject() {
        videoProject = VideoProjectScope.getInstance().getActiveProject(getContext());
        if (videoProject == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            close();
        }
    }

    /**
     * Reapplies the remembered fade, fill and underline choices with notifications off; the caller
     * sends one update afterwards.
     */
    private void restoreToggles() {
        setFadeActive(fadeSelected, false);
        setFillActive(fillSelected, false);
        setUnderlineActive(underlineSelected, false);
    }

    private void onStyleLocked() {
    }

    /**
     * Dims fade, fill and underline to 0.3 alpha while a non-ANIMATION_A motion is selected; fill
     * and underline copy fade's alpha.
     */
    private void setFadeAlpha(boolean enabled) {
        fadeButton.setAlpha(enabled ? 1.0f : 0.3f);
        fillButton.setAlpha(fadeButton.getAlpha());
        underlineButton.setAlpha(fadeButton.getAlpha());
    }

    /**
     * Reverts the subtitle to the snapshot taken in setSubtitle. A subtitle that was empty when
     * set is deleted on discard; otherwise the overlay item returns to the frame position saved at
     * the end of onActivityCreated(). A failed delete is reported and logged, and the revert still runs.
     */
    private void commitSubtitle(boolean discard) {
        if (subtitle != null) {
            if (isNewSubtitle && discard) {
                try {
                    subtitle.delete();
                } catch (SQLException e) {
                    ErrorReporter.getInstance().report(e, AddTextFragment.class.getSimpleName());
                    Logger.error(e);
                }
            } else if (getEditor().getBubbleManager().getSelectedItem() != null) {
                getEditor().getBubbleManager().getSelectedItem().setHeight(originalState);
            }
            // Runs after the delete as well, so a listener, if attached, receives the reverted
            // object together with the discard flag.
            subtitle.setDataFrom(originalSubtitle);
            if (listener != null) {
                Logger.debug("restore");
                listener.onSubtitleUpdated(subtitle, discard);
                updateDoneButton();
            }
        }
    }

    /**
     * Flips glow. Glow, outline, shadow and fill are mutually exclusive and share the color and
     * radius seek bars, so turning one on clears the others and shows the bars, while turning it
     * off hides them. All four flags are then written to the subtitle, so it always matches the
     * buttons.
     */
    private void toggleGlow(boolean hideControls) {
        glowButton.setActivated(!glowButton.isActivated());
        if (!glowButton.isActivated()) {
            colorSeekBar.setVisibility(View.INVISIBLE);
            radiusSeekBar.setVisibility(View.INVISIBLE);
        } else {
            outlineState = false;
            shadowState = false;
            fillState = false;
            outlineButton.setActivated(false);
            shadowButton.setActivated(false);
            fillButton.setActivated(false);
            colorSeekBar.setVisibility(View.VISIBLE);
            radiusSeekBar.setVisibility(View.VISIBLE);
        }
        glowState = glowButton.isActivated();
        subtitle.setFilled(fillButton.isActivated());
        subtitle.setOutline(outlineButton.isActivated());
        subtitle.setShadow(shadowButton.isActivated());
        subtitle.setGlow(glowButton.isActivated());
        // false is used while onActivityCreated() restores saved state, so no update is sent during setup.
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    /**
     * Same pattern as toggleGlow, with outline as the effect being flipped.
     */
    private void toggleOutline(boolean hideControls) {
        outlineButton.setActivated(!outlineButton.isActivated());
        if (!outlineButton.isActivated()) {
            colorSeekBar.setVisibility(View.INVISIBLE);
            radiusSeekBar.setVisibility(View.INVISIBLE);
        } else {
            glowState = false;
            shadowState = false;
            fillState = false;
            glowButton.setActivated(false);
            shadowButton.setActivated(false);
            fillButton.setActivated(false);
            colorSeekBar.setVisibility(View.VISIBLE);
            radiusSeekBar.setVisibility(View.VISIBLE);
        }
        outlineState = outlineButton.isActivated();
        subtitle.setFilled(fillButton.isActivated());
        subtitle.setOutline(outlineButton.isActivated());
        subtitle.setShadow(shadowButton.isActivated());
        subtitle.setGlow(glowButton.isActivated());
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    /**
     * Same pattern as toggleGlow, with shadow as the effect being flipped.
     */
    private void toggleShadow(boolean hideControls) {
        shadowButton.setActivated(!shadowButton.isActivated());
        if (!shadowButton.isActivated()) {
            colorSeekBar.setVisibility(View.INVISIBLE);
            radiusSeekBar.setVisibility(View.INVISIBLE);
        } else {
            outlineState = false;
            glowState = false;
            fillState = false;
            outlineButton.setActivated(false);
            glowButton.setActivated(false);
            fillButton.setActivated(false);
            colorSeekBar.setVisibility(View.VISIBLE);
            radiusSeekBar.setVisibility(View.VISIBLE);
        }
        shadowState = shadowButton.isActivated();
        subtitle.setFilled(fillButton.isActivated());
        subtitle.setOutline(outlineButton.isActivated());
        subtitle.setShadow(shadowButton.isActivated());
        subtitle.setGlow(glowButton.isActivated());
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    @Override
    protected void onClose() {
        super.onClose();
        Logger.debug("Hide");
        if (!suppressSave) {
            commitSubtitle(true);
        }
        suppressSave = false;
    }

    /**
     * Sends the current subtitle as a not-done update and marks the edits to be kept at the next
     * onClose.
     */
    public void pushChanges() {
        suppressSave = true;
        if (listener != null) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    /**
     * Switches the working subtitle to the one on the selected bubble item. originalSubtitle and
     * the timing fields are left unchanged, so a later revert still uses the earlier snapshot.
     */
    public void reloadSubtitle() {
        if (getEditor() != null) {
            subtitle = getEditor().getBubbleManager().getSelectedItem().getSubtitle();
            updateDoneButton();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getEditor() != null && getEditor().getTimelineView() != null) {
            getEditor().getTimelineView().removeBubbleListener(timelineListener);
        }
        if (subscriptions != null) {
            subscriptions.dispose();
        }
        unbinder.unbind();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.subtitle_page_title);
    }

    @Override
    public void onPause() {
        super.onPause();
        trimTimelineView.pauseFrameLoading();
        // When suppressSave is false, ProChecker does not report Pro, and a subtitle
        // exists, the chosen animation is stashed and the original is shown. onResume() puts the stashed
        // value back; -1 means nothing is stashed.
        if (!suppressSave && !ProChecker.isPro(VideoshopApp.getInstance().getAppContext()) && subtitle != null) {
            pausedAnimation = subtitle.getAnimationType();
            subtitle.setAnimationType(originalSubtitle.getAnimationType());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trimTimelineView.resumeFrameLoading();
        if (pausedAnimation != -1 && subtitle != null) {
            subtitle.setAnimationType(pausedAnimation);
        }
    }

    /**
     * Sets suppressSave so the following onClose keeps the edits. It seeks the player to the
     * current start, applies the last-use size when lastUse is set, and sends the update with
     * done=true.
     */
    public void finishEditing(boolean restoreAnimation) {
        if (restoreAnimation) {
            subtitle.setAnimationType(pausedAnimation);
        }
        suppressSave = true;
        getEditor().seekTimelineTo(startTimeMs);
        if (lastUse != null) {
            subtitle.setSize(lastUse.getSize());
        }
        listener.onSubtitleUpdated(subtitle, true);
        updateDoneButton();
    }

    @OnClick
    void onClickAlignmentCenter() {
        setAlignmentCenter(true);
    }

    @OnClick
    void onClickAlignmentLeft() {
        setAlignmentLeft(true);
    }

    /**
     * Activates exactly one of the three alignment buttons; setAlignmentLeft and setAlignmentRight
     * follow the same pattern.
     */
    public void setAlignmentCenter(boolean hideControls) {
        centerButton.setActivated(true);
        leftButton.setActivated(false);
        rightButton.setActivated(false);
        // Alignment codes are 0 center, 1 left and 2 right. onActivityCreated() maps any other stored value to
        // center.
        subtitle.setAlignment(0);
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    public void setAlignmentLeft(boolean hideControls) {
        leftButton.setActivated(true);
        centerButton.setActivated(false);
        rightButton.setActivated(false);
        subtitle.setAlignment(1);
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    public void setAlignmentRight(boolean hideControls) {
        rightButton.setActivated(true);
        leftButton.setActivated(false);
        centerButton.setActivated(false);
        subtitle.setAlignment(2);
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    @OnClick
    void onClickCancel() {
        suppressSave = true;
        commitSubtitle(true);
    }

    @OnClick
    void onClickDone() {
        boolean animationChanged = selectedMotion != savedAnimation
                && selectedMotion != AnimationType.ANIMATION_A.getValue();
        boolean showApply = false;

        if (animationChanged) {
            getEditor().pausePlayerIfPlaying();
            EditVideoActivity activity = getEditor();
            AppContext context = VideoshopApp.getInstance().getAppContext();
            FeatureType feature = FeatureType.TEXT_MOTION;
            DialogHelper.ActionListener actionListener = new DialogHelper.ActionListener() {
                @Override
                public void onUpgrade() {
                    SessionManager.getInstance().logEvent(AddTextFragment.this, "Motion: " + selectedMotion);
                    getEditor().openProPage();
                }

                @Override
                public void onProceed() {
                    finishEditing(false);
                }

                @Override
                public void onCancelled() {
                    getEditor().resumePlayback();
                }
            };
            getEditor();
            if (0 == 0) {
                getEditor();
                if (0 != 0) {
                    showApply = true;
                }
            } else {
                showApply = true;
            }
            DensityUtil.showFeatureDialog(activity, context, feature, actionListener, showApply);
        } else {
            finishEditing(false);
        }
    }

    @OnClick
    void onClickEditDurationButton() {
        editDurationButton.setActivated(true);
        editStyleButton.setActivated(false);
        editMotionButton.setActivated(false);
        editStyleLayout.setVisibility(View.INVISIBLE);
        editMotionLayout.setVisibility(View.INVISIBLE);
        editDurationLayout.setVisibility(View.VISIBLE);
        getEditor().setTimelineVisible(false);
        timelinePlaceholderView.setVisibility(View.VISIBLE);
        radiusSeekBar.setVisibility(View.INVISIBLE);
        colorSeekBar.setVisibility(View.INVISIBLE);
        if (!durationInitialized) {
            setupTrimTimeline();
        }
    }

    @OnClick
    public void onClickEditMotionButton() {
        editMotionButton.setActivated(true);
        editDurationButton.setActivated(false);
        editStyleButton.setActivated(false);
        editDurationLayout.setVisibility(View.INVISIBLE);
        editStyleLayout.setVisibility(View.INVISIBLE);
        editMotionLayout.setVisibility(View.VISIBLE);
        getEditor().setTimelineVisible(true);
        timelinePlaceholderView.setVisibility(View.INVISIBLE);
        radiusSeekBar.setVisibility(View.INVISIBLE);
        colorSeekBar.setVisibility(View.INVISIBLE);
    }

    @OnClick
    void onClickEditStyleButton() {
        editStyleButton.setActivated(true);
        editDurationButton.setActivated(false);
        editMotionButton.setActivated(false);
        editDurationLayout.setVisibility(View.INVISIBLE);
        editMotionLayout.setVisibility(View.INVISIBLE);
        editStyleLayout.setVisibility(View.VISIBLE);
        getEditor().setTimelineVisible(true);
        timelinePlaceholderView.setVisibility(View.INVISIBLE);
        if (glowState || outlineState || fillState || shadowState) {
            radiusSeekBar.setVisibility(View.VISIBLE);
            colorSeekBar.setVisibility(View.VISIBLE);
        }
    }

    @OnClick
    void onClickStyleBold() {
        toggleBold(true);
    }

    @OnClick
    void onClickStyleFade() {
        if (selectedMotion != AnimationType.ANIMATION_A.getValue()) {
            onStyleLocked();
            return;
        }
        fadeSelected = !fadeButton.isActivated();
        setFadeActive(!fadeButton.isActivated(), true);
    }

    @OnClick
    void onClickStyleFill() {
        if (selectedMotion != AnimationType.ANIMATION_A.getValue()) {
            onStyleLocked();
            return;
        }
        fillSelected = !fillButton.isActivated();
        setFillActive(!fillButton.isActivated(), true);
    }

    @OnClick
    void onClickStyleGlow() {
        toggleGlow(true);
        fillSelected = false;
    }

    @OnClick
    void onClickStyleItalic() {
        toggleItalic(true);
    }

    @OnClick
    void onClickStyleOutline() {
        toggleOutline(true);
        fillSelected = false;
    }

    @OnClick
    void onClickStyleRight() {
        setAlignmentRight(true);
    }

    @OnClick
    void onClickStyleShadow() {
        toggleShadow(true);
        fillSelected = false;
    }

    @OnClick
    void onClickStyleUnderlined() {
        if (selectedMotion != AnimationType.ANIMATION_A.getValue()) {
            onStyleLocked();
            return;
        }
        underlineSelected = !underlineButton.isActivated();
        setUnderlineActive(!underlineButton.isActivated(), true);
    }

    /**
     * Bold and italic flip independently of the effects and of the motion lock.
     */
    public void toggleBold(boolean hideControls) {
        boldButton.setActivated(!boldButton.isActivated());
        subtitle.setBold(boldButton.isActivated());
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    public void toggleItalic(boolean hideControls) {
        italicButton.setActivated(!italicButton.isActivated());
        subtitle.setItalic(italicButton.isActivated());
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    /**
     * Unlike the toggle methods, this sets an explicit state, which lets restoreToggles and motion
     * changes force fill on or off while still keeping fill exclusive with glow, outline and
     * shadow.
     */
    private void setFillActive(boolean active, boolean hideControls) {
        fillButton.setActivated(active);
        if (!active) {
            colorSeekBar.setVisibility(View.INVISIBLE);
            radiusSeekBar.setVisibility(View.INVISIBLE);
        } else {
            outlineState = false;
            glowState = false;
            shadowState = false;
            outlineButton.setActivated(false);
            glowButton.setActivated(false);
            shadowButton.setActivated(false);
            colorSeekBar.setVisibility(View.VISIBLE);
            radiusSeekBar.setVisibility(View.VISIBLE);
        }
        fillState = fillButton.isActivated();
        subtitle.setFilled(fillButton.isActivated());
        subtitle.setOutline(outlineButton.isActivated());
        subtitle.setShadow(shadowButton.isActivated());
        subtitle.setGlow(glowButton.isActivated());
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    /**
     * Underline is independent of the four effects; only the motion lock and restoreToggles
     * constrain it.
     */
    public void setUnderlineActive(boolean active, boolean hideControls) {
        underlineButton.setActivated(active);
        subtitle.setUnderline(underlineButton.isActivated());
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    /**
     * Fade does not touch the effect buttons or the seek bars.
     */
    private void setFadeActive(boolean active, boolean hideControls) {
        fadeButton.setActivated(active);
        fadeState = active;
        subtitle.setFadeFlag(fadeState);
        if (hideControls) {
            listener.onSubtitleUpdated(subtitle, false);
            updateDoneButton();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        subscriptions = new CompositeDisposable();
        loadProject();
        if (videoProject == null) {
            return;
        }
        setupTrimListeners();
        updateDoneButton();
        // The buttons start inactive, so each flip is applied only when the stored flag is set. If
        // several effect flags are stored, the last call wins because each clears the others, in
        // the order outline, glow, shadow, fill.
        if (subtitle != null) {
            if (subtitle.isOutlined()) {
                toggleOutline(false);
            }
            fadeSelected = subtitle.isFade();
            if (subtitle.isFade()) {
                setFadeActive(!fadeButton.isActivated(), false);
            }
            if (subtitle.isGlow()) {
                toggleGlow(false);
            }
            if (subtitle.isShadow()) {
                toggleShadow(false);
            }
            fillSelected = subtitle.isFilled();
            if (subtitle.isFilled()) {
                setFillActive(!fillButton.isActivated(), false);
            }
            TripleFlags fontParameters = subtitle.getFontParameters();
            if (fontParameters.isBold()) {
                toggleBold(false);
            }
            if (fontParameters.isItalic()) {
                toggleItalic(false);
            }
            underlineSelected = fontParameters.isUnderlined();
            if (fontParameters.isUnderlined()) {
                setUnderlineActive(!underlineButton.isActivated(), false);
            }
            int alignment = subtitle.getAlignment();
            switch (alignment) {
                case 1:
                    setAlignmentLeft(false);
                    break;
                case 2:
                    setAlignmentRight(false);
                    break;
                default:
                    setAlignmentCenter(false);
                    break;
            }
        }
        // The seek bars start at the stored strength and color position. Their listeners write
        // every change straight into the subtitle and notify.
        radiusSeekBar.setCurrent(effectStrength);
        colorSeekBar.setCurrent(effectColorPos);
        radiusSeekBar.setChangedListener(new RadiusSeekBar.RadiusChangedListener() {
            @Override
            public void onRadiusChanged(float radius) {
                effectStrength = radius;
                subtitle.setEffectStrength(radius);
                listener.onSubtitleUpdated(subtitle, false);
                updateDoneButton();
            }
        });
        colorSeekBar.setChangedListener(new ColorSeekBar.ColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                effectColor = color;
                effectColorPos = colorSeekBar.getCurrent();
                subtitle.setEffectColor(color);
                subtitle.setEffectColorPos(colorSeekBar.getCurrent());
                listener.onSubtitleUpdated(subtitle, false);
                updateDoneButton();
            }
        });

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        textMotionRecyclerView.setLayoutManager(layoutManager);
        textMotionRecyclerView.setHasFixedSize(true);
        ArrayList<AnimationType> motionItems = new ArrayList<>(Arrays.asList(AnimationType.values()));
        motionAdapter = new MotionsRecyclerViewAdapter(
                motionItems,
                (view, position) -> {
                    selectedMotion = motionAdapter.getAnimationTypeAt(position);
                    int itemWidth = textMotionRecyclerView.findViewHolderForAdapterPosition(position)
                            .itemView.getWidth();
                    int offset = textMotionRecyclerView.getWidth() / 2 - itemWidth / 2;
                    LinearLayoutManager manager = (LinearLayoutManager) textMotionRecyclerView.getLayoutManager();
                    manager.scrollToPositionWithOffset(position, offset);
                    subtitle.setAnimationType(selectedMotion);
                    if (selectedMotion != AnimationType.ANIMATION_A.getValue()) {
                        setFadeActive(false, false);
                        setFillActive(false, false);
                        setUnderlineActive(false, false);
                        setFadeAlpha(false);
                    } else {
                        restoreToggles();
                        setFadeAlpha(true);
                    }
                    listener.onSubtitleUpdated(subtitle, false);
                    updateDoneButton();
                },
                selectedMotion,
                VideoshopApp.getInstance().getAppContext()
        );
        textMotionRecyclerView.setAdapter(motionAdapter);

        // A subtitle opened with a non-ANIMATION_A motion starts on the motion tab with the locked
        // buttons dimmed, overriding the tab chosen in setupTrimListeners.
        if (selectedMotion != AnimationType.ANIMATION_A.getValue()) {
            onClickEditMotionButton();
            setFadeAlpha(false);
        }

        // One-shot listener that removes itself on the first layout and then centers the current
        // motion. It uses the item-size dimension resource rather than a measured item width.
        textMotionRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (textMotionRecyclerView != null) {
                            textMotionRecyclerView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            int itemWidth = (int) (textMotionRecyclerView.getWidth() / 2
                                    - getContext().getResources()
                                    .getDimension(R.dimen.subtitle_motion_item_size) / 2);
                            LinearLayoutManager manager =
                                    (LinearLayoutManager) textMotionRecyclerView.getLayoutManager();
                            manager.scrollToPositionWithOffset(motionAdapter.getPositionOf(selectedMotion), itemWidth);
                        }
                    }
                });
        RecyclerViewHelper.setup(textMotionRecyclerView, 1);
        // Captured after setup so commitSubtitle can put the selected bubble back to this height.
        if (getEditor().getBubbleManager().getSelectedItem() != null) {
            originalState = getEditor().getBubbleManager().getSelectedItem().getHeight();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SubtitleBarListener) activity;
        } catch (ClassCastException e) {
            ErrorReporter.getInstance().report(e, AddTextFragment.class.getSimpleName());
            throw new ClassCastException(
                    activity.toString() + " must implement SubtitleBarListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_text, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void setPlayerView(VideoPlayerView previewPlayerView) {
        playerView = previewPlayerView;
    }

    /**
     * A null subtitle is ignored and leaves the previous state in place. Otherwise the snapshot is
     * taken before any edit, the working fields are seeded, and durationInitialized is cleared.
     * The end is start plus duration: start 2000 with duration 3000 gives endTimeMs 5000.
     */
    public void setSubtitle(SubtitleData subtitle) {
        Logger.debug("set___");
        if (subtitle == null) {
            return;
        }
        originalSubtitle = new SubtitleData(subtitle);
        durationInitialized = false;
        this.startTime = subtitle.getStartTime();
        this.duration = subtitle.getDuration();
        this.fadeFlag = subtitle.isFade();
        this.outlineFlag = subtitle.isOutlined();
        this.isNewSubtitle = subtitle.isEmpty();
        this.savedGlow = subtitle.isGlow();
        this.savedEffectStrength = subtitle.getEffectStrength();
        this.savedEffectColor = subtitle.getEffectColor();
        this.savedEffectColorPos = subtitle.getEffectColorPos();
        this.savedAnimation = subtitle.getAnimationType();
        this.subtitle = subtitle;
        this.startTimeMs = startTime;
        this.endTimeMs = startTimeMs + duration;
        this.durationMs = duration;
        this.fadeState = fadeFlag;
        this.outlineState = outlineFlag;
        this.effectStrength = savedEffectStrength;
        this.glowState = savedGlow;
        this.effectColorPos = savedEffectColorPos;
        this.selectedMotion = savedAnimation;
    }

    /**
     * done is false for live previews, true from finishEditing, and carries the discard flag when
     * commitSubtitle reverts.
     */
    public interface SubtitleBarListener {
        void onSubtitleUpdated(SubtitleData subtitleData, boolean done);
    }
}
