/*
 * Screen for framing a clip: a zoomable thumbnail in a sized box plus a list of background
 * colours, with the presenter created in onCreateView receiving the user's choices. When the
 * player is ready, the active project and clip go to the presenter. showThumbnail loads the image
 * and posts CropStartRunnable, which posts CropZoomRunnable, so sizing and zoom wait for layout.
 * Touches update the shared scroll, zoom and offset fields, and Done sends zoom and offsets to the
 * presenter. Done stays disabled until the user pans, zooms or picks a colour.
 */
package com.pribelio.app.ui.resize;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.adapter.ClipColorsAdapter;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.player.VideoPlayerView;
import com.pribelio.app.ui.widget.TouchImageView;

import unnamed.BaseEditFragment;
import unnamed.ErrorReporter;
import unnamed.ColorPalette;
import unnamed.ImageUtils;
import unnamed.ItemClickListener;
import unnamed.Logger;
import unnamed.ResourceStorage;
import unnamed.VideoLayout;

public class ResizeVideoFragment extends BaseEditFragment implements ResizeView {

    @BindView(R.id.vCropView)
    TouchImageView mCropView;
    @BindView(R.id.resize_placeholder_touch_view)
    View placeholderTouchView;
    @BindView(R.id.resize_border_image_view)
    View borderView;
    @BindView(R.id.rootView)
    ViewGroup mRootView;
    @BindView(R.id.rvLetterBox)
    RecyclerView mLetterboxRecyclerView;
    @BindView(R.id.edit_subscreen_done_button)
    View doneButton;
    /**
     * Declared as ResizePresenter but built as ResizeVideoPresenter in onCreateView; it is
     * detached in onDestroyView.
     */
    private ResizePresenter cropPresenter;
    private Unbinder unbinder;
    private ProgressDialog progressDialog;
    /**
     * Last scroll position seen by CropTouchListener, plus the zoom and offsets derived from it;
     * the offsets start at 0 until the first touch.
     */
    private float scrollX, scrollY, cropZoom, cropOffsetX, cropOffsetY;

    public static ResizeVideoFragment newInstance(int index) {
        ResizeVideoFragment fragment = new ResizeVideoFragment();
        fragment.setRetainInstance(false);
        BaseEditFragment.putClipIndex(fragment, index);
        return fragment;
    }

    @Override
    protected void onClose() {
        if(getEditor() != null) {
            getEditor().onPlayerChanged();
        }
        super.onClose();
    }

    public void dismissCropper() {
        close();
    }

    /**
     * Tries to restart the editor's player and closes the screen even if that throws; the
     * exception is only logged.
     */
    public void abortCrop() {
        if (getEditor() != null) {
            try {
                getEditor().restartPlayer();
            } catch (Exception e) {
                ErrorReporter.getInstance().logException(e, ResizeVideoFragment.class.getSimpleName());
                e.printStackTrace();
            }
        }
        dismissCropper();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCropView.setOnTouchImageViewListener(null);
        unbinder.unbind();
        cropPresenter.detachView();
    }

    @Override
    public void onResume() {
        super.onResume();
        cropPresenter.onReset();
    }

    public void setCropBackground(int color) {
        mCropView.setBackgroundColor(color);
    }

    /**
     * true creates and shows a new dialog; false dismisses the last one, but only while the
     * activity still exists.
     */
    public void showProgress(boolean showImmediately) {
        if (showImmediately) {
            progressDialog = DialogHelper.showProgressDialog(getActivity(), R.string.settings_processing_photos_message);
        } else {
            if (progressDialog != null && getActivity() != null && !getActivity().isDestroyed()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Without an active project the screen closes; otherwise the presenter gets the project and
     * this fragment's clip.
     */
    private void startCropping() {
        VideoProject newProject = VideoProjectScope.getInstance().getActiveProject(getActivity());
        if (newProject == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            close();
            return;
        }

        VideoClip clip = getClip();

        cropPresenter.initWithClip(newProject, clip);
    }

    private void setupLetterboxList() {
        if (mLetterboxRecyclerView != null) {
            mLetterboxRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            mLetterboxRecyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * The zoom is read again at Done because CropTouchListener updates cropZoom only when the
     * scroll position changes; the offsets are the ones it last stored.
     */
    private void commitCrop() {
        cropZoom = mCropView.getCurrentZoom();

        cropPresenter.applyZoomOffset(cropZoom, cropOffsetX, cropOffsetY, getActivity(), ResourceStorage.getInstance().getSession());
    }

    @OnClick
    public void onClickCancel() {
        close();
    }

    @OnClick
    public void onClickDone() {
        commitCrop();
    }

    public void onCropReady(String path) {
        setupLetterboxList();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.crop_video);
    }

    /**
     * The cast relies on setClipColors having installed a ClipColorsAdapter.
     */
    public void selectClipColor(int newIdx) {
        if (mLetterboxRecyclerView != null) {
            mLetterboxRecyclerView.scrollToPosition(newIdx);
            ((ClipColorsAdapter) mLetterboxRecyclerView.getAdapter()).setSelectedPosition(newIdx);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.verbose("Resize video page");
        // Done starts disabled; CropTouchListener and colour clicks enable it.
        doneButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_resize_video, container, false);
        unbinder = ButterKnife.bind(this, fragmentView);
        // The presenter receives this fragment both through its constructor and through
        // attachView.
        cropPresenter = new ResizeVideoPresenter(this);
        cropPresenter.attachView(this);

        return fragmentView;
    }

    @Override
    protected void onPlayerReady(VideoPlayerView playerView) {
        startCropping();
    }

    /**
     * Each click enables Done and forwards the colour at that position to the presenter; the
     * adapter is installed only when the list view is bound.
     */
    public void setClipColors(ColorPalette.ColorAdapter landmarkInfo) {

        ClipColorsAdapter clipColorsAdapter = new ClipColorsAdapter(landmarkInfo, new ItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (!doneButton.isEnabled()) {
                    doneButton.setEnabled(true);
                }
                cropPresenter.onBackgroundColorChanged(landmarkInfo.getColor(position));
            }
        });
        if (mLetterboxRecyclerView != null) {
            mLetterboxRecyclerView.setAdapter(clipColorsAdapter);
        }
    }

    /**
     * Hides the crop view, paints it black, loads the thumbnail with its rotation and mirroring,
     * and sets the zoom limits. Then it posts CropStartRunnable, so sizing waits for the next
     * layout pass. scale, scrollX and offsetY become the runnable's zoom, scroll position and crop
     * offset. A failed load shows an error dialog, but setup carries on.
     */
    @Override
    public void showThumbnail(String thumbPath, VideoLayout.Orientation cropOrientation, boolean fillFrame,
                              float minZoom, float maxZoom, int orientation, boolean mirrored,
                              float scale, float scrollX, float offsetY) {
        mCropView.setVisibility(View.INVISIBLE);
        setCropBackground(Color.BLACK);

        if (!ImageUtils.loadImage(thumbPath, mCropView, orientation, mirrored)) {
            DialogHelper.showError(getActivity(), R.string.crop_error_image_creation);
        }

        mCropView.setMinZoom(minZoom);
        mCropView.setMaxZoom(maxZoom);
        mCropView.setOnTouchImageViewListener(new CropTouchListener());
        mRootView.post(new CropStartRunnable(this, fillFrame, cropOrientation,
                scale, scrollX, offsetY));
    }

    /**
     * Sizes the crop view from the placeholder's measured size, so it must run after layout. The
     * first flag (CropStartRunnable passes fillFrame) or SQUARE gives a square of the shorter
     * side. LANDSCAPE takes the full width and a 16:9 height; any other orientation takes the full
     * height and a 9:16 width.
     */
    void layoutCropView(boolean volumeEnabled, VideoLayout.Orientation cropOrientation) {

        final int height = placeholderTouchView.getHeight();
        final int width = placeholderTouchView.getWidth();

        int adjHeight, adjWidth;

        float videoAspectRatio = (16.0f / 9.0f);

        // The longer side divided by 16/9: a 1080 x 1920 placeholder gives 1920 / 1.778 = 1080.
        int adjustedHeight = (int) (Math.max(width, height) / videoAspectRatio);

        final int paddingPx = 0;

        if (volumeEnabled || cropOrientation == VideoLayout.Orientation.SQUARE) {
            adjWidth = width < height ? width : height;
            adjHeight = adjWidth;
        } else if (cropOrientation == VideoLayout.Orientation.LANDSCAPE) {
            adjWidth = width;
            adjHeight = adjustedHeight;

            // On a tall placeholder the height follows the width instead: 1080 wide gives 1080 /
            // 1.778 = 607.
            if (height > width) {
                adjHeight = (int) (width / videoAspectRatio);
            }
        } else {
            adjWidth = adjustedHeight;
            // On a wide 1920 x 1080 placeholder the width becomes 1080 / 1.778 = 607, giving a 607
            // x 1080 box.
            if (width > height) {
                adjWidth = (int) (height / videoAspectRatio);
            }
            adjHeight = height;
        }

        mCropView.getLayoutParams().width = adjWidth - paddingPx;
        mCropView.getLayoutParams().height = adjHeight - paddingPx;
        mCropView.requestLayout();
        // The border is shown together with the crop view.
        mCropView.setVisibility(View.VISIBLE);

        borderView.setVisibility(View.VISIBLE);
    }

    /**
     * Inverts the X conversion in CropTouchListener: offset 0.4 gives 0.5 - 0.2 = 0.3, and (0.3 -
     * 0.5) * -2 maps back to 0.4.
     */
    float toScrollPosition(float offset) {
        return 0.5f - (offset / 2f);
    }

    /**
     * Inverts the Y conversion, which keeps its sign: 0.4 gives 0.7, and (0.7 - 0.5) * 2 maps back
     * to 0.4.
     */
    float toCropOffset(float value) {
        return (value / 2f) + 0.5f;
    }

    private class CropTouchListener implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onImageTransformed() {
            if (!doneButton.isEnabled()) {
                doneButton.setEnabled(true);
            }
            PointF scrollPos = mCropView.getScrollPosition();
            // Only fire update callback iff any change has occured
            if (scrollX != scrollPos.x || scrollY != scrollPos.y) {
                scrollX = scrollPos.x;
                scrollY = scrollPos.y;

                // The zoom is stored and reported only when the scroll position has moved.
                cropZoom = mCropView.getCurrentZoom();
                cropPresenter.onZoomChanged(mCropView.getCurrentZoom());

                float centerOffsetX = scrollPos.x - 0.5f;
                float centerOffsetY = scrollPos.y - 0.5f;

                // X is negated and both axes are doubled, so a scroll of 0.7, 0.3 becomes offsets
                // -0.4, -0.4.
                cropOffsetX = centerOffsetX * -1f * 2;
                cropOffsetY = centerOffsetY * 2;

                // Values within 0.01 of centre snap to 0: a scroll of 0.504 gives 0.008, which is
                // stored as 0.
                cropOffsetX = Math.abs(cropOffsetX) < 0.01 ? 0.0f : cropOffsetX;
                cropOffsetY = Math.abs(cropOffsetY) < 0.01 ? 0.0f : cropOffsetY;
                Logger.debug("x: " + scrollPos.x + " y: " + scrollPos.y);
                Logger.debug("Crop Scale: " + cropZoom);
                Logger.debug("Crop Offset: " + cropOffsetX + " " + cropOffsetY);
            }
        }
    }
}
