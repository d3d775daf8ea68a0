/*
 * Runs the screen that applies a tilt-shift effect to one clip of the active project. When the
 * player is ready, it installs a live TiltShiftFilter on the player, plus a touch handler that
 * moves, scales and rotates the filter's shape and mirrors each change into TiltContourView. The
 * mode buttons switch the filter mode and enable or disable submit. Submit goes through an access
 * check and a free-space check, then TranscodeTask renders the clip through a new filter
 * configured from the preview filter's shape, mapped back to the clip's unrotated orientation, and
 * switches the clip to the rendered file. The filter and filterType fields are shared by the
 * buttons, the touch handler and the task, and stay null until onPlayerReady sets them.
 */
package com.pribelio.app.ui.tiltshift;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.editvideo.EditVideoActivity;
import com.pribelio.app.ui.player.PlaybackListener;
import com.pribelio.app.ui.player.VideoPlayerView;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.BaseEditFragment;
import unnamed.BaseTouchHandler;
import unnamed.DensityUtil;
import unnamed.ErrorReporter;
import unnamed.ExcludeCircleFilter;
import unnamed.FileUtils;
import unnamed.LinearShape;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.Navigator;
import unnamed.ProjectManager;
import unnamed.RadialShape;
import unnamed.SamplerType;
import unnamed.SessionManager;
import unnamed.TiltShiftFilter;
import unnamed.VideoTranscoder;

public class TiltShiftFragment extends BaseEditFragment {

    /**
     * The views in this block are bound in onCreateView and released by unbinder in onDestroyView.
     */
    @BindView(R.id.rootView)
    ViewGroup mRootView;
    @BindView(R.id.tilt_shift_timeline_placeholder)
    ViewGroup adViewGroup;

    @BindView(R.id.edit_subscreen_done_button)
    View mSubmitButton;
    /**
     * The mode button currently marked activated; it starts as the none button and onFilterClicked
     * replaces it.
     */
    @BindView(R.id.tilt_shift_none_button)
    View mActiveFilterView;

    private Unbinder unbinder;

    /**
     * Rotation read from the clip's media file, as opposed to the user rotation from
     * clip.getRotateAngle(); the mapping methods combine the two.
     */
    private int clipRotation;

    private VideoProject project;
    private VideoClip clip;

    /**
     * Preview filter shared with the player and the touch handler; TranscodeTask never renders
     * with it and only reads its shape.
     */
    private TiltShiftFilter filter;
    private TiltShiftFilter.Mode filterType;

    @BindView(R.id.tilt_shift_contour_view)
    TiltContourView tiltContourView;

    /**
     * Stores the clip index in the fragment's arguments through the base class, which later
     * resolves it with getClip().
     */
    public static TiltShiftFragment newInstance(int clipIndex)
    {
        TiltShiftFragment fragment = new TiltShiftFragment();

        BaseEditFragment.putClipIndex(fragment, clipIndex);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        Logger.logScreen("Tilt Shift page");
        // The screen starts with the none button active and submit disabled, matching NONE as the
        // initial mode.
        mActiveFilterView.setActivated(true);
        mSubmitButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view1 = inflater.inflate(R.layout.fragment_tilt_shift, container, false);
        unbinder = ButterKnife.bind(this, view1);
        return view1;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Takes the filter off the player when this view goes away, so the editor's preview no
        // longer shows the effect.
        if (playerView != null)
        {
            playerView.resetVideoFilter();
        }
        unbinder.unbind();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies the selected mode on return; before onPlayerReady the filter is null and
        // nothing happens.
        if (filter != null)
        {
            filter.setMode(filterType);
        }
    }

    @OnClick
    public void onClickCancel()
    {
        // Drops the preview filter before closing, so a cancelled edit leaves the player without
        // the effect.
        if (getEditor() != null) {
            getEditor().getVideoPlayer().resetVideoFilter();
        }
        close();
    }

    @Override
    protected ViewGroup getAdContainer(){
        return adViewGroup;
    }

    @OnClick
    void onClickSubmit(){
        // NONE has nothing to render, so it skips the access check; submit then closes the screen.
        if(filterType == TiltShiftFilter.Mode.NONE){
            submit();
            return;
        }
        // Listener for DensityUtil.checkAccess: proceeding runs submit, upgrading tracks the event
        // and opens the navigator, and the alternative asks the hosting EditVideoActivity to load
        // an ad.
        DialogHelper.ActionListener actionListener = new DialogHelper.ActionListener() {
            @Override
            public void onUpgrade() {
                SessionManager.getInstance().trackUpgradeOpened(TiltShiftFragment.this, "");
                Navigator.openBlank(getActivity());
            }

            @Override
            public void onProceed() {
                submit();
            }

            @Override
            public void onAlternative() {
                if(getActivity() != null && getActivity() instanceof EditVideoActivity)
                {
                    ((EditVideoActivity) getActivity()).loadAd();
                }
            }
        };
        getEditor();
        boolean skipCheck;
        if (0 == 0) {
            getEditor();
            skipCheck = false;
        } else {
            skipCheck = true;
        }
        DensityUtil.checkAccess(getActivity(), VideoshopApp.getInstance().getAppContext(), null, actionListener, skipCheck);
    }

    /**
     * A new task is created on each call because an AsyncTask instance can be executed only once.
     */
    private void startTranscode(){
        (new TranscodeTask()).execute(new Void[0]);
    }

    /**
     * Moves the activated state from the previous button to the pressed one, maps the button id to
     * a mode and pushes that mode to both the filter and the outline; NONE disables submit and the
     * other modes enable it.
     */
    @OnClick
    void onFilterClicked(View v){
        if (mActiveFilterView != null){
            mActiveFilterView.setActivated(false);
        }
        v.setActivated(true);
        switch (v.getId()) {
            default:
                break;
            case R.id.tilt_shift_none_button:
                filterType = TiltShiftFilter.Mode.NONE;
                mSubmitButton.setEnabled(false);
                break;
            case R.id.tilt_shift_linear_button:
                filterType = TiltShiftFilter.Mode.LINEAR;
                mSubmitButton.setEnabled(true);
                break;
            case R.id.tilt_shift_mirror_button:
                filterType = TiltShiftFilter.Mode.MIRROR;
                mSubmitButton.setEnabled(true);
                break;
            case R.id.tilt_shift_radial_button:
                filterType = TiltShiftFilter.Mode.RADIAL;
                mSubmitButton.setEnabled(true);
                break;
        }
        // The filter is null until the player is ready, but the outline still tracks the chosen
        // mode.
        if (filter != null) {
            filter.setMode(filterType);
        }
        tiltContourView.setTiltShiftEffect(filterType);
        mActiveFilterView = v;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.edit_toolbar_item_tiltshift);
    }

    /**
     * Closes the screen if there is no active project; otherwise it loads the clip through the
     * base class and reads its file rotation for the later orientation mapping.
     */
    private void loadProjectAndClip()
    {
        this.project = VideoProjectScope.getInstance().getActiveProject(getActivity());
        if (this.project == null)
        {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            close();
            return;
        }
        if (playerView == null) {
            close();
        }

        clip = getClip();
        clipRotation = MediaFileUtils.getRotation(clip.getFile());
    }

    /**
     * Sets up the live preview: a filter sampling the player's external OES texture, mode NONE,
     * and autoplay, with advanceToNextClip posted on the root view so it runs on a later pass of
     * the main thread.
     */
    @Override
    protected void onPlayerReady(final VideoPlayerView player)
    {
        loadProjectAndClip();
        if (project == null) {
            return;
        }

        filter = new TiltShiftFilter(SamplerType.SAMPLER_EXTERNAL_OES);
        filterType = TiltShiftFilter.Mode.NONE;

        setupPlayer(true);

        mRootView.post(()->
        {
            if (player != null) {
                player.advanceToNextClip();
            }
        });
    }

    /**
     * Does nothing once the fragment is detached; it expects filter to be set already, because it
     * applies filterType and installs both the filter and the touch handler on the player.
     */
    private void setupPlayer(boolean needAutoStart){
        if (!isAdded()){
            return;
        }
        filter.setMode(filterType);

        playerView.setAutoPlay(needAutoStart);
        playerView.setGlPlayerListener(null);
        playerView.setLooping(true, true);
        playerView.setControlsVisible(false);
        playerView.setEnabled(true);
        playerView.setVideoFilter(this.filter);
        playerView.setVideoTouchHandler(new FilterTouchHandler(playerView));
        playerView.setClip(clip);

        playerView.attachPlayer();

        this.mSubmitButton.setEnabled(true);

        // The aspect is set in a post, so the player and the fragment are checked again there;
        // photos take the project orientation and videos their own.
        mRootView.post(() -> {
            if ((playerView == null) || (!isAdded())) {
                return;
            }
            playerView.setAspect(clip.isPhoto() ? project.getOrientation() : clip.getOrientation());
        });
    }

    /**
     * Prepares the clip again through the base class and, once the player reports it is prepared,
     * fetches the player from the editor if needed and repeats setupPlayer; the transcode cancel
     * path uses this with autoplay off.
     */
    private void reloadPlayer(final boolean needAutoStart) {
        if (this.getEditor() != null) {
            prepareClip(this.clip, new VideoPlayerView.PlayerStateListener() {

                @Override
                public void onPlayerInitialized() {
                }

                @Override
                public void onPlayerPrepared() {
                    if (TiltShiftFragment.this.playerView == null)
                    {
                        TiltShiftFragment.this.playerView = TiltShiftFragment.this.getEditor().getVideoPlayer();
                    }
                    setupPlayer(needAutoStart);
                }
            });
        }
    }

    // Configures the given filter with the preview filter's shape, mapped back to the clip's original orientation
    private void syncContourFromFilter(TiltShiftFilter filter){
        // Reads the shape from the preview filter field, not from the parameter; the mode comes
        // from the shape's class: radial, linear, or mirror for any other shape.
        ExcludeCircleFilter excludeCircleFilter = this.filter.getShape();
        TiltShiftFilter.Mode mode = excludeCircleFilter instanceof RadialShape ? TiltShiftFilter.Mode.RADIAL :
                excludeCircleFilter instanceof LinearShape ? TiltShiftFilter.Mode.LINEAR : TiltShiftFilter.Mode.MIRROR;
        PointF resultPoint = mapPointToOriginal(excludeCircleFilter.getExcludeCirclePoint()[0], excludeCircleFilter.getExcludeCirclePoint()[1]);
        // The shape's getScale() value is what is passed on as the angle.
        float resultAngle = mapAngleToOriginal(excludeCircleFilter.getScale());
        float resultX = resultPoint.x;
        float resultY = resultPoint.y;

        filter.configure(mode,resultX, resultY,
                excludeCircleFilter.getExcludeCircleRadius(), resultAngle);

    }

    /**
     * The local clipRotation is the user rotation and shadows the field, which holds the file
     * rotation; the local value picks the row of the table and the field picks the table. With
     * file rotation 0 and user rotation 90, (0.3, 0.2) becomes (0.3, 0.8); with file rotation 90
     * and user rotation 90 it becomes (0.2, 0.7). Rotations not listed leave the point unchanged.
     */
    private PointF mapPointToOriginal(float x, float y){
        int clipRotation = clip.getRotateAngle();
        Logger.debug("initial point: " + x + " " + y + " clip rotation: " + this.clipRotation + " user rotation: " + clipRotation);
        PointF resultPoint = new PointF(x,y);
        if(this.clipRotation == 90 || this.clipRotation == 270){
            switch (clipRotation){
                case 0: {
                    resultPoint.x = 1 - x;
                    resultPoint.y = 1 - y;
                    break;
                }
                case 90: {
                    resultPoint.x = y;
                    resultPoint.y = 1 - x;
                    break;
                }
                case 180: {
                    resultPoint.x = x;
                    resultPoint.y = y;
                    break;
                }
                case 270: {
                    resultPoint.x = 1 - y;
                    resultPoint.y = x;
                    break;
                }
            }
        }
        else {
            switch (clipRotation){
                case 90:{
                    resultPoint.x = x;
                    resultPoint.y = 1 - y;
                    break;
                }
                case 180:{
                    resultPoint.x = 1 - x;
                    resultPoint.y = 1 - y;
                    break;
                }
                case 270:{
                    resultPoint.x = 1 - x;
                    resultPoint.y = y;
                    break;
                }
            }
        }
        Logger.debug("resulting point: " + resultPoint.x + " " + resultPoint.y);
        return resultPoint;
    }

    private float mapAngleToOriginal(float angle){
        int clipRotation = clip.getRotateAngle();
        // For files rotated 90 or 270 the user rotation is shifted by (file rotation - 270), so
        // file 90 with user 90 gives 90 - 180 = -90, while file 270 keeps the user value;
        // LinearShape's angle for that orientation is then added.
        int orientation = this.clipRotation == 90 || this.clipRotation == 270 ? clipRotation + (this.clipRotation - 270) : clipRotation;
        float resultAngle = LinearShape.getRotationAngle(orientation) + angle;
        Logger.debug("initial angle: " + angle + " resulting angle: " + resultAngle);
        return resultAngle;
    }

    /**
     * Forwards gestures to the preview filter and the outline. Blur is switched off on touch down
     * and back on either 80 ms after touch up through syncRunnable or at once at gesture end. The
     * runnable also copies the filter's output size into the outline, so its drawing matches the
     * video frame.
     */
    private class FilterTouchHandler extends BaseTouchHandler {

        /**
         * Queues syncRunnable; each post is preceded by removeCallbacks, so at most one run is
         * pending.
         */
        private Handler handler = new Handler();

        public FilterTouchHandler(PlaybackListener listener)
        {
            super(listener);
        }

        private Runnable syncRunnable = new Runnable() {
            @Override
            public void run() {
                if(filter != null){
                    filter.setBlurEnabled(true);
                    tiltContourView.setWidth(filter.getOutputWidth());
                    tiltContourView.setHeight(filter.getOutputHeight());
                }
            }
        };

        @Override
        public void onSingleTap() {
            // Taps are ignored while there is no player or while it is busy.
            if ((playerView == null) || (playerView.isBusy())) {
                return;
            }
            super.onSingleTap();
        }

        @Override
        public void onGestureEnd() {
            this.handler.removeCallbacks(syncRunnable);
            if (filter != null){
                filter.setBlurEnabled(true);
            }
        }

        /**
         * The center is read back from the filter after moving it, so the outline shows the
         * filter's resulting position rather than the raw touch coordinates.
         */
        @Override
        public void onDrag(float x, float y) {
            if(filter != null){
                filter.moveCenter(x,y);
                float[] center = filter.getShape().getExcludeCirclePoint();
                tiltContourView.setCenter(center[0], center[1]);
            }
        }

        @Override
        public void onTouchUp(float x, float y) {
            handler.removeCallbacks(syncRunnable);
            handler.postDelayed(syncRunnable, 80);
        }

        @Override
        public void onTouchDown(float x, float y) {
            handler.removeCallbacks(syncRunnable);
            if (filter != null){
                filter.setBlurEnabled(false);
            }
        }

        /**
         * Clamps the new radius to 0.1..1 and passes the filter the ratio, not the value; radius
         * 0.5 with factor 3 gives 1.5, which is clamped to 1.0, so the filter is scaled by 2.0 and
         * the outline gets 1.0.
         */
        @Override
        public void onScale(float scaleFactor) {
            if(filter != null){
                float radius = filter.getShape().getExcludeCircleRadius();
                float resultRadius = radius * scaleFactor;
                if (resultRadius > 1.0F) {
                    resultRadius = 1.0F;
                } else if (resultRadius < 0.1F) {
                    resultRadius = 0.1F;
                }
                filter.scaleRadius(resultRadius / radius);
                tiltContourView.setRadius(resultRadius);
            }
        }

        /**
         * The filter takes degrees, while the outline takes radians, which setAngle converts back
         * and adds to its current angle.
         */
        @Override
        public void onRotate(float degrees) {
            if(filter != null){
                filter.rotate(degrees);
                tiltContourView.setAngle(degrees * (float) Math.PI / 180);
            }
        }
    }

    /**
     * Renders the clip with the effect: onPreExecute on the main thread builds the render filter
     * and the progress dialog, doInBackground transcodes and switches the clip, and onPostExecute
     * finishes or shows the error. Its filter field shadows the fragment's preview filter.
     */
    private class TranscodeTask extends AsyncTask<Void, Integer, String> {

        private ProgressDialog progressDialog;
        private TiltShiftFilter filter;
        private VideoTranscoder transcoder;
        private Exception error;

        public TranscodeTask(){

        }

        @Override
        protected void onPreExecute() {
            filter = new TiltShiftFilter(SamplerType.SAMPLER_EXTERNAL_OES);
            // Copies the preview filter's shape, mapped to the original orientation, into this
            // task's own filter.
            syncContourFromFilter(filter);

            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setCancelable(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // Cancelling stops both the task and the transcoder, reloads the player without
            // autoplay and restores the clip's aspect 500 ms later; the Cancel button routes here
            // through dialogInterface.cancel().
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Logger.event("cancel tilt-shift transcode progress");
                    TranscodeTask.this.cancel(true);
                    if (TranscodeTask.this.transcoder != null)
                    {
                        TranscodeTask.this.transcoder.setCancelled(true);
                    }
                    TiltShiftFragment.this.reloadPlayer(false);
                    mRootView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (TiltShiftFragment.this.getEditor() != null) {
                                TiltShiftFragment.this.getEditor().getVideoPlayer().setAspect(TiltShiftFragment.this.clip.getOrientation());
                            }
                        }
                    }, 500L);
                }
            });
            // -2 is DialogInterface.BUTTON_NEGATIVE.
            this.progressDialog.setButton(-2, TiltShiftFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    dialogInterface.cancel();
                }
            });
            this.progressDialog.setMessage(getString(R.string.adjust_display_applying_filters));
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String path = null;
            boolean clipSwitched = false;
            ProjectManager.getInstance().saveProjectState(project);
            try {
                path = FileUtils.getVideoFilePath(project.getId(), "");
                this.transcoder = VideoTranscoder.create(getActivity(), project);
                this.transcoder.setRenderer(filter);
                this.transcoder.setCloneAudioEnabled(clip.getType() == 1);
                this.transcoder.setOutputPath(path);
                this.transcoder.setSmoothScaling(false);

                    this.transcoder.setProgressListener(new VideoTranscoder.ProgressListener()
                    {
                        @Override
                        public void onProgress(int progress)
                        {
                            TranscodeTask.this.publishProgress(new Integer[] { Integer.valueOf(progress) });
                        }
                    });
                this.transcoder.transcodeClip(clip);

                // A cancelled render leaves the clip untouched; otherwise the output must exist
                // before the clip is changed.
                if (!isCancelled())
                {
                    if (!new File(path).exists()) {
                        throw new FileNotFoundException("Output file doesn't exist.");
                    }
                    // From here on the dialog cannot be cancelled, so a cancel cannot run while
                    // the clip is being switched to the new file.
                    this.progressDialog.setCancelable(false);

                    // Unused frames of the old file are deleted before the file changes;
                    // clipSwitched is set as soon as the clip points at the new path, then frames,
                    // stored clip data, project duration and the change log are updated.
                    project.deleteClipFramesIfNotUsed(clip);

                    clip.setFile(path);
                    clipSwitched = true;
                    clip.setServiceFile(true);
                    clip.updateVideoSize();
                    VideoClipManager.generateVideoFrames(clip);
                    clip.update();

                    project.recountVideoDurationAndFrames();

                    DatabaseHelper.getInstance(TiltShiftFragment.this.getContext()).projectInfoDao().recordChange(project, " TILTSHIFT[" + clip.getId() + "]");
                }
            } catch(Exception exception){
                ErrorReporter.getInstance().report(exception, TiltShiftFragment.class.getSimpleName());
                this.error = exception;
                if (!clipSwitched) {
                    FileUtils.deleteFile(path);
                }
            }
            // Always returns null; onPostExecute judges success by the error field instead.
            return null;
        }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                this.progressDialog.setProgress(values[0].intValue());
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Skips all UI work if the activity is gone by the time the render ends.
                if ((getActivity() == null) || (getActivity().isDestroyed())) {
                    return;
                }
                if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
                    this.progressDialog.dismiss();
                }
                // On success the edit is finished; on failure the change log gets an error entry
                // and the error is shown.
                if (this.error == null) {
                    finishEditing();
                } else {
                    DatabaseHelper.getInstance(TiltShiftFragment.this.getContext()).projectInfoDao().recordChange(project, " (error)TILTSHIFT[" + clip.getId() + "]");
                    DialogHelper.showError(getActivity(), error);
                }
            }

    }

    /**
     * Commits pending audio changes and stops playback, then closes for NONE; otherwise it
     * compares free space in MB with the clip's estimated size and either transcodes at once or
     * asks first.
     */
    public void submit() {
        Logger.debug("submit0");
        if (getEditor() != null)
        {
            getEditor().commitAudioChanges();
            setPlaybackEnabled(false);
        }
        Logger.debug("submit1");
        if (this.filterType == TiltShiftFilter.Mode.NONE)
        {
            close();
        }
        else
        {
            Logger.debug("submit2");
            if (DensityUtil.getFreeSpaceMb() < clip.calculateFilesizeInMb())
            {
                DialogHelper.showConfirmDialog(getActivity(), com.qq.e.R.string.app_name, com.f2bmp4.videoeditor.R.string.msg_project_no_space, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // -1 is DialogInterface.BUTTON_POSITIVE, so transcoding with low space
                        // starts only when the user confirms.
                        if (which == -1) {
                            TiltShiftFragment.this.startTranscode();
                        }
                    }
                });
            }
            else
            {
                Logger.debug("submit3");
                // Submit is disabled before the task starts, so a second tap cannot queue another
                // render.
                mSubmitButton.setEnabled(false);
                Logger.debug("submit4");
                startTranscode();
            }
        }
    }
}
