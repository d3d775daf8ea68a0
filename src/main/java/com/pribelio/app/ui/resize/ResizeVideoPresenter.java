/*
 * Video resize presenter that adds a background-color palette to the shared resize flow and
 * commits zoom, offset and color when the crop is applied. A color tap only tints the crop preview
 * and remembers it in pendingColor. applyZoomOffset saves the project state, lets the base class
 * store zoom and offset, then writes the pending color to the project if it differs from the
 * stored one. When the project has photo clips, they are updated off the main thread behind a
 * progress indicator and the fragment is closed through abortCrop; otherwise dismissCropper closes
 * it.
 */
package com.pribelio.app.ui.resize;

import android.app.Application;
import android.content.Context;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;

import unnamed.ColorPalette;
import unnamed.DisposableObserver;
import unnamed.ErrorReporter;
import unnamed.IoScheduler;
import unnamed.Logger;
import unnamed.MainScheduler;
import unnamed.Observable;
import unnamed.PhotoClipUpdater;
import unnamed.ProjectManager;
import unnamed.VideoLayout;

public class ResizeVideoPresenter extends ResizePresenter {
	
	private ResizeVideoFragment fragment;

    private ColorPalette.ColorAdapter colorAdapter;
	
	public ResizeVideoPresenter(ResizeVideoFragment fragment) {
		this.fragment = fragment;
        colorAdapter = new ColorPalette.ColorAdapter(fragment.getContext());
	}

	/**
	 * 0 means no color was picked since this presenter was created; nothing in this class resets
	 * it after the color is applied.
	 */
	private int pendingColor = 0;
	
	@Override
	public void applyZoomOffset(float zoom, float offsetX, float offsetY, Context context, final VideoLayout videoLayout) {
		// Saved before the clip and project are changed below.
		ProjectManager.getInstance().saveProjectState(project);
		
		super.applyZoomOffset(zoom, offsetX, offsetY, context, videoLayout);

		// Nothing to write when no color was picked or the pick equals the stored color.
		if (pendingColor == 0 || pendingColor == project.getBackgroundColor()) {
            fragment.dismissCropper();
		} else {
            project.saveBackgroundColor(pendingColor);

            // A failed project write is reported, but the flow still goes on to the photo-clip
            // step.
            try {
                project.update();
                project.refresh();
            } catch (SQLException e) {
                e.printStackTrace();
                ErrorReporter.getInstance().report(e, ResizeVideoPresenter.class.getSimpleName());
            }

            if (project.hasPhotoClips()) {
                processPhotoClips();
            } else {
                fragment.dismissCropper();
            }
        }
    }

    private void processPhotoClips() {
        fragment.showProgress(true);

        // The update runs on the IO scheduler and its result is delivered on the main thread,
        // where the fragment is touched.
        Observable<Boolean> observable = new PhotoClipUpdater(project)
                .update()
                .observeOn(MainScheduler.mainThread())
                .subscribeOn(IoScheduler.io());

        DisposableObserver<Boolean> disposableObserver = new DisposableObserver<Boolean>() {
            // Each emitted value hides the progress and closes the crop screen; onError logs and
            // closes it as well.
            @Override
            public void onNext(Boolean aBoolean) {
                fragment.showProgress(false);
                fragment.abortCrop();
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
                fragment.abortCrop();
            }
        };

        observable.subscribeWith(disposableObserver);

        // Handed to the base presenter through addDisposable.
        addDisposable(disposableObserver);
    }

    private void selectCurrentColor() {
        int currentColor = project.getBackgroundColor();

        // Linear scan of the palette in which the first matching index is selected; a background
        // color missing from the palette leaves the preview and selection as they were.
        for (int i = 0; i < colorAdapter.getColorCount(); i++) {
            int color = colorAdapter.getColor(i);
            if (color == currentColor) {
                fragment.setCropBackground(currentColor);
                fragment.selectClipColor(i);
                break;
            }
        }
    }

	@Override
	public void onBackgroundColorChanged(int color) {
	    fragment.setCropBackground(color);
	    pendingColor = color;
	}

	@Override
	protected void updateTitle() {
	    Application context = VideoshopApp.getInstance();
        
        // Landscape is tested before square, and any other orientation gets the portrait text.
        String title = project.isInLandscape() ? context.getString(R.string.crop_video_project_in_landscape_text) :
                project.isInSquare() ? context.getString(R.string.crop_video_project_in_square_text) :
                context.getString(R.string.crop_video_project_in_portrait_text);

        fragment.onCropReady(title);
    }

    @Override
    public void init(Context context, int mode, int width, int height, int clipId, String filePath) {
        // super.init must run first because it sets project, which selectCurrentColor reads.
        super.init(context, mode, width, height, clipId, filePath);

        fragment.setClipColors(this.colorAdapter);

        selectCurrentColor();
    }

    @Override
    public void initWithClip(VideoProject project, VideoClip videoClip) {
        super.initWithClip(project, videoClip);

        fragment.setClipColors(this.colorAdapter);

        selectCurrentColor();
    }

}
