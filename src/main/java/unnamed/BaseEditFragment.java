package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.editvideo.EditVideoActivity;
import com.pribelio.app.ui.fragment.BaseFragment;
import com.pribelio.app.ui.player.VideoPlayerView;

/**
 * Base of the editor's subpages (trim, speed, crop, filters, text, voice, sound trim, delete).
 * A subpage works on the active project, usually on one clip given by its id, and borrows the
 * editor's player view. The editor opens it with setPlayerView and adds it to the subpage
 * container; when the subpage goes away the editor calls dismiss, which runs onClose once.
 */
public abstract class BaseEditFragment extends BaseFragment {

    private static final String ARG_CLIP_INDEX = "clip_index";

    /** The editor's player, as given by setPlayerView. */
    private VideoPlayerView hostPlayerView;
    /** The player this subpage drives; null after reset until prepareClip or onStart takes it again. */
    protected VideoPlayerView playerView;

    private boolean playerReadyPending;
    private boolean started;
    private boolean closed;

    /**
     * Stores the id of the clip to edit in the fragment's arguments, so a recreated fragment
     * edits the same clip.
     */
    public static void putClipIndex(BaseEditFragment fragment, int clipIndex) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_CLIP_INDEX, clipIndex);
        fragment.setArguments(args);
    }

    /**
     * The clip id given to putClipIndex, or -1.
     */
    protected int getClipIndex() {
        Bundle args = getArguments();
        return args != null ? args.getInt(ARG_CLIP_INDEX, -1) : -1;
    }

    protected VideoProject getActiveProject() {
        return VideoProjectScope.getInstance().getActiveProject(getActivity());
    }

    /**
     * The clip of the active project whose id was stored with putClipIndex (the editor hands over
     * the selected clip's id), or null when there is no project or no such clip.
     */
    protected VideoClip getClip() {
        VideoProject project = getActiveProject();
        int clipId = getClipIndex();
        if (project == null || clipId < 0) {
            return null;
        }
        for (VideoClip clip : project.getClipList()) {
            if (clip.getId() == clipId) {
                return clip;
            }
        }
        return null;
    }

    /**
     * The hosting editor, or null when the subpage is detached or hosted elsewhere.
     */
    protected EditVideoActivity getEditor() {
        FragmentActivity activity = getActivity();
        return activity instanceof EditVideoActivity ? (EditVideoActivity) activity : null;
    }

    /**
     * Hands the editor's player to the subpage. onPlayerReady follows once the subpage is set up
     * and started (at once if it already is).
     */
    public void setPlayerView(VideoPlayerView playerView) {
        this.hostPlayerView = playerView;
        this.playerView = playerView;
        if (started) {
            playerReadyPending = false;
            onPlayerReady(playerView);
        } else {
            playerReadyPending = true;
        }
    }

    /**
     * Called with the player once the subpage is set up, from onStart after onActivityCreated.
     * The base class does nothing with it; subpages that drive the player override this.
     */
    protected void onPlayerReady(VideoPlayerView playerView) {
    }

    /**
     * Loads the clip into the editor's player and makes it this subpage's player again (after
     * reset). The listener, when given, receives the player's initialized and prepared events.
     */
    protected void prepareClip(VideoClip clip, VideoPlayerView.PlayerStateListener listener) {
        if (hostPlayerView == null || clip == null) {
            return;
        }
        playerView = hostPlayerView;
        if (listener != null) {
            playerView.setVideoPlayerViewListener(listener);
        }
        try {
            playerView.playClip(clip);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Stops the player and lets go of it; prepareClip takes it again.
     */
    protected void reset() {
        if (playerView != null) {
            playerView.stopPlayback();
        }
        playerView = null;
    }

    /**
     * After the player was paused, the screen may turn off again.
     */
    protected void onPlayerPaused() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Turns the player's controls and gestures on or off; turning them off also pauses playback.
     */
    protected void setPlaybackEnabled(boolean enabled) {
        if (playerView == null) {
            return;
        }
        if (!enabled) {
            playerView.pause();
        }
        playerView.setEnabled(enabled);
    }

    /**
     * Shows the host's progress dialog with the message while the subpage works.
     */
    public void showProgress(int messageRes) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgress(messageRes);
        }
    }

    public void hideProgress() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideProgress();
        }
    }

    /**
     * The page title shown in the subpage's top bar.
     */
    protected abstract String getTitle();

    /**
     * The view group holding the subpage's ad, or null when it has none.
     */
    protected ViewGroup getAdContainer() {
        return null;
    }

    protected void showAd() {
        ViewGroup container = getAdContainer();
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

    protected void hideAd() {
        ViewGroup container = getAdContainer();
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the title into the top bar of the subpage's layout (R.id.tvTitleBarTitle) and shows the
     * ad container.
     */
    protected void initScreen() {
        View root = getView();
        if (root != null) {
            TextView titleView = root.findViewById(R.id.tvTitleBarTitle);
            if (titleView != null) {
                titleView.setText(getTitle());
            }
        }
        showAd();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closed = false;
        if (hostPlayerView != null) {
            playerReadyPending = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initScreen();
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        if (playerReadyPending) {
            playerReadyPending = false;
            playerView = hostPlayerView;
            onPlayerReady(playerView);
        }
    }

    @Override
    public void onStop() {
        started = false;
        super.onStop();
    }

    /**
     * Called by the editor when it takes the subpage away; runs onClose once.
     */
    public void dismiss() {
        if (closed) {
            return;
        }
        closed = true;
        onClose();
    }

    /**
     * Called once when the subpage closes, before it is removed. Subclasses release what they hold
     * and call through.
     */
    protected void onClose() {
        hideAd();
        hideProgress();
    }

    /**
     * Leaves the subpage without applying anything: the host goes back, which closes the subpage
     * the same way as the system back key.
     */
    protected void close() {
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded() && !closed) {
            activity.onBackPressed();
        }
    }

    /**
     * Leaves the subpage after its edit has been applied to the project.
     */
    protected void finishEditing() {
        close();
    }
}
