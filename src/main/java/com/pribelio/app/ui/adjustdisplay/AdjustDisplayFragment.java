/*
 * Edit screen for tuning six colour adjustments of one clip (brightness, contrast, hue,
 * saturation, vibrance, shadows) with a live GPU preview, then re-encoding the clip with them.
 * onPlayerReady loads the active project and clip, creates the GPU filter and the
 * FilterAdjustments built around it, attaches the filter to the player and selects brightness.
 * Tapping a tab picks which adjustment the single SeekBar edits, and updateSeekBar rescales the
 * bar and its label for that kind. Done runs ApplyFilterTask, which transcodes the clip through
 * the same filter in the background, points the clip at the new file and regenerates its frames,
 * or reports the error.
 */
package com.pribelio.app.ui.adjustdisplay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.player.VideoPlayerView;
import com.pribelio.app.ui.player.VideoPlayerView.PlayerStateListener;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.BaseEditFragment;
import unnamed.DensityUtil;
import unnamed.ErrorReporter;
import unnamed.ErrorType;
import unnamed.FileUtils;
import unnamed.FilterAdjustListener;
import unnamed.FilterAdjustments;
import unnamed.FilterAdjustments.AdjustKind;
import unnamed.Logger;
import unnamed.ProjectManager;
import unnamed.SamplerType;
import unnamed.VideoTranscoder;
import unnamed.VideoTranscoder.ProgressListener;

public class AdjustDisplayFragment extends BaseEditFragment {

	@BindView(R.id.edit_subscreen_done_button)
	View doneButton;
	@BindView(R.id.llAdjustDisplayBrightness)
	View brightnessButton;
	@BindView(R.id.rootView)
	ViewGroup mRootView;
	@BindView(R.id.sbAdjustDisplayVolume)
	SeekBar mSeekBar;
	@BindView(R.id.adjust_video_filter_strength_text_view)
	TextView strengthTextView;
	@BindView(R.id.adjust_display_timeline_placeholder)
	ViewGroup adViewGroup;
	// ================================================================================
	// Members
	// ================================================================================
	private FilterAdjustListener gpuFilter;
	private VideoProject project;
	private VideoClip clip;
	private FilterAdjustments adjuster;

	private View lastFilterView;
	private AdjustKind selectedAdjustment = AdjustKind.BRIGHTNESS;
	private Unbinder unbinder;

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int percent, boolean fromUser) {
			// fromUser is false for the setProgress calls made by this class, so only a real drag
			// enables Done.
			if (!doneButton.isEnabled() && fromUser) {
				doneButton.setEnabled(true);
			}
			// Converts progress back to percent: with max 200, progress 150 becomes 150 / 2 = 75;
			// with max 100 it is unchanged.
			adjuster.setValue(selectedAdjustment, percent / (mSeekBar.getMax() / 100));
			updateSeekBar();
		}
	};

	public static AdjustDisplayFragment newInstance(int projectId) {
		final AdjustDisplayFragment f = new AdjustDisplayFragment();
		putClipIndex(f, projectId);
		return f;
	}

	/**
	 * Builds the change-log suffix listing only adjustments that differ from their defaults, e.g.
	 * "[BRI(+20), HUE(-5), ] ".
	 */
	private String describeAdjustments() {
		StringBuilder message = new StringBuilder();
		message.append("[");
		if (adjuster.getValue(AdjustKind.BRIGHTNESS) != AdjustKind.BRIGHTNESS.getDefaultValue()) {
			message.append("BRI(").append(formatStrength(AdjustKind.BRIGHTNESS)).append("), ");
		}
		if (adjuster.getValue(AdjustKind.CONTRAST) != AdjustKind.CONTRAST.getDefaultValue()) {
			message.append("CON(").append(formatStrength(AdjustKind.CONTRAST)).append("), ");
		}
		if (adjuster.getValue(AdjustKind.HUE) != AdjustKind.HUE.getDefaultValue()) {
			message.append("HUE(").append(formatStrength(AdjustKind.HUE)).append("), ");
		}
		if (adjuster.getValue(AdjustKind.SATURATION) != AdjustKind.SATURATION.getDefaultValue()) {
			message.append("SAT(").append(formatStrength(AdjustKind.SATURATION)).append("), ");
		}
		if (adjuster.getValue(AdjustKind.VIBRANCE) != AdjustKind.VIBRANCE.getDefaultValue()) {
			message.append("VIB(").append(formatStrength(AdjustKind.VIBRANCE)).append("), ");
		}
		if (adjuster.getValue(AdjustKind.SHADOWS) != AdjustKind.SHADOWS.getDefaultValue()) {
			message.append("SHA(").append(formatStrength(AdjustKind.SHADOWS)).append(") ");
		}
		message.append("] ");
		return message.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_adjust_display, container, false);
		unbinder = ButterKnife.bind(this, rootView);
		return rootView;
	}

	private float getAdjustmentValue(AdjustKind kind) {
		return adjuster.getValue(kind);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		unbinder.unbind();
	}

	@OnClick
	public void onClickCancel() {
		close();
	}

	private String formatStrength(AdjustKind kind) {
		int percent = adjuster.getPercent(kind);
		if (kind == AdjustKind.BRIGHTNESS || kind == AdjustKind.VIBRANCE) {
			// Brightness and vibrance are stored as 0..100 but shown as -100..+100: 60 becomes 2 *
			// 60 - 100 = +20.
			percent = percent * 2 - 100;
		}
		// Positive values get an explicit plus sign; zero and negatives print as is.
		return (percent > 0 ? "+" + percent : String.valueOf(percent));
	}

	@OnClick
	void onClickDone() {
		applyAdjustments();
	}

	@OnClick
	void onFilterClicked(View v) {
		// Keeps a single tab activated at a time.
		if (lastFilterView != null) {
			lastFilterView.setActivated(false);
		}
		v.setActivated(true);

		switch (v.getId()) {
			case R.id.llAdjustDisplayBrightness:
				selectedAdjustment = AdjustKind.BRIGHTNESS;
				Logger.event("Click: BRIGHTNESS");
				break;
			case R.id.llAdjustDisplayContrast:
				selectedAdjustment = AdjustKind.CONTRAST;
				Logger.event("Click: CONTRAST");
				break;
			case R.id.llAdjustDisplayHue:
				selectedAdjustment = AdjustKind.HUE;
				Logger.event("Click: HUE");
				break;
			case R.id.llAdjustDisplaySaturation:
				selectedAdjustment = AdjustKind.SATURATION;
				Logger.event("Click: SATURATION");
				break;
			case R.id.llAdjustDisplayVibrance:
				selectedAdjustment = AdjustKind.VIBRANCE;
				Logger.event("Click: VIBRANCE");
				break;
			case R.id.llAdjustDisplayShadow:
				selectedAdjustment = AdjustKind.SHADOWS;
				Logger.event("Click: SHADOWS");
				break;
		}

		// updateSeekBar must run first so setMax matches the new kind; vibrance at 60% then gives
		// progress 2 * 60 = 120, which a max still at 100 would clamp.
		updateSeekBar();
		int percent = adjuster.getPercent(selectedAdjustment);
		int progress = (mSeekBar.getMax() / 100) * percent;
		// The listener is attached again here, so this fires onProgressChanged with fromUser
		// false, which writes back the same percent and leaves Done as it is.
		mSeekBar.setProgress(progress);
		lastFilterView = v;
	}

	@Override
	protected ViewGroup getAdContainer() {
		return adViewGroup;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.adjust_display);
	}

	private void setupPlayer(boolean autoPlay) {
		// Also runs from player callbacks, which can arrive after the fragment is detached or the
		// player released.
		if (!isAdded()) return;
		if (playerView == null) return;
		
		playerView.setGlPlayerListener(null);
		playerView.setSingleClipMode(true);
		playerView.setAutoPlay(autoPlay);
		playerView.setLooping(true, true);
		playerView.setFirstFrameEnabled(false);
		playerView.switchToClip(clip);
		
		// Attaching the filter to the preview makes every seek-bar change visible on the playing
		// clip.
		playerView.setBackgroundFilter(gpuFilter);

		playerView.reapplyFilters();

		// Posted so the orientation update runs after the pending layout; the check repeats
		// because the fragment may detach in between.
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				if (playerView == null || !isAdded()) return;
				
				playerView.updateOrientation();
			}
		});
	}

	/**
	 * Uses the bar's current max; onPlayerReady then calls onFilterClicked, which rescales it for
	 * brightness.
	 */
	private void restoreSeekBarProgress() {
		int percent = adjuster.getPercent(AdjustKind.BRIGHTNESS);
		int progress = (mSeekBar.getMax() / 100) * percent;
		mSeekBar.setProgress(progress);
		updateSeekBar();
	}

	private void applyFilterValues(FilterAdjustListener filter) {
		// Pushes all six current values into the filter in one call, in the order brightness,
		// contrast, hue, saturation, vibrance, shadows.
		filter.setAdjustments(getAdjustmentValue(AdjustKind.BRIGHTNESS), getAdjustmentValue(AdjustKind.CONTRAST), getAdjustmentValue(AdjustKind.HUE), getAdjustmentValue(AdjustKind.SATURATION), getAdjustmentValue(AdjustKind.VIBRANCE), getAdjustmentValue(AdjustKind.SHADOWS));
	}

	private void loadProject() {
		project = VideoProjectScope.getInstance().getActiveProject(getActivity());
		if (project == null) {
			Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
			close();
		}

		if (playerView == null) {
			close();
		}
		clip = getClip();
	}

	@Override
	protected void onPlayerReady(final VideoPlayerView player) {
		loadProject();

		gpuFilter = new FilterAdjustListener(SamplerType.SAMPLER_EXTERNAL_OES);
		adjuster = new FilterAdjustments(gpuFilter);

		applyFilterValues(gpuFilter);

		setupPlayer(true);

		restoreSeekBarProgress();
		onFilterClicked(brightnessButton);

		mRootView.post(new Runnable() {
			@Override
			public void run() {
				if (player != null) {
					player.advanceToNextClip();
				}
			}
		});
	}

	/**
	 * Re-prepares the clip, for example after a cancelled transcode, taking the editor's player
	 * again if playerView was cleared.
	 */
	private void preparePlayer(final boolean autoPlay) {
		if (getEditor() == null) return;
		
		prepareClip(clip, new PlayerStateListener() {

			@Override
			public void onPlayerPrepared() {
				if (playerView == null) {
					playerView = getEditor().getVideoPlayer();
				}
				setupPlayer(autoPlay);
			}

			@Override
			public void onPlayerInitialized() {
			}
		});
	}

	private void applyAdjustments() {
		// Unchanged adjustments close the screen without transcoding.
		if (!adjuster.isModified()) {
			close();
			return;
		}

		if (playerView != null) {
			playerView.pause();
			onPlayerPaused();
		}

		// When free space is below the clip's estimated size the user is asked first, and the task
		// runs only on the positive button.
		if (DensityUtil.getFreeSpaceMb() < clip.calculateFilesizeInMb()) {
			DialogHelper.showConfirmDialog(getActivity(), com.qq.e.R.string.app_name, R.string.msg_project_no_space, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						new ApplyFilterTask().execute();
					}
				}
			});
		} else {
			new ApplyFilterTask().execute();
		}
	}

	private void updateSeekBar() {
		// Detached because setMax clamps the progress and would otherwise report a clamped value
		// that onProgressChanged writes into the newly selected adjustment.
		mSeekBar.setOnSeekBarChangeListener(null);
		int percent = adjuster.getPercent(selectedAdjustment);

		if (selectedAdjustment == AdjustKind.BRIGHTNESS || selectedAdjustment == AdjustKind.VIBRANCE) {
			mSeekBar.setMax(200);
			// E.g. 60% shows as 2 * 60 - 100 = +20 on the 0..200 bar.
			percent = (mSeekBar.getMax() / 100) * percent - 100;
		} else {
			mSeekBar.setMax(100);
		}

		strengthTextView.setText((percent > 0 ? "+" + percent : String.valueOf(percent)));
		mSeekBar.setOnSeekBarChangeListener(seekBarListener);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
		Logger.logScreen("Adjust Display page");
		// Done stays disabled until the user drags the bar.
		doneButton.setEnabled(false);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, doInBackground transcodes on a worker
	 * thread, and progress flows to the dialog through publishProgress.
	 */
	private class ApplyFilterTask extends AsyncTask<Void, Integer, String> {
		private ProgressDialog progressDialog;
		private Exception error;
		private VideoTranscoder processor;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelling stops the task and the transcoder, re-prepares the player paused, and
			// refreshes orientation after 500 ms.
			progressDialog.setOnCancelListener(dialog -> {
                Logger.debug("cancel adjust display progress");
                ApplyFilterTask.this.cancel(true);
                if (processor != null) {
                    processor.setCancelled(true);
                }
                preparePlayer(false);
                playerView.postDelayed(() -> {
                    if (playerView != null) {
                        playerView.updateOrientation();
                    }
                }, 500);
            });
			// The Cancel button only cancels the dialog, which runs the cancel listener above.
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> dialog.cancel());

			progressDialog.setMessage(getString(R.string.adjust_display_applying_filters));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			// Saves the project before the clip is changed.
			ProjectManager.getInstance().saveProjectState(project);
			String path = null;
			boolean clipSwitched = false;
			try {
				path = FileUtils.getVideoFilePath(project.getId(), "");

				processor = VideoTranscoder.create(getActivity(), project);
				processor.setPortraitAllowed(true);
				processor.setRenderer(gpuFilter);
				processor.setCloneAudioEnabled(clip.getType() == 1);
				processor.setOutputPath(path);
				processor.setSmoothScaling(false);

				processor.setProgressListener(new ProgressListener() {
					@Override
					public void onProgress(int percent) {
						publishProgress(percent);
					}
				});

				processor.transcodeClip(clip);

				// A cancelled run leaves the clip on its old file.
				if (!isCancelled()) {
					File file = new File(path);

					if (!file.exists()) {
						throw new FileNotFoundException("Output file doesn't exist.");
					}

					// Once the output file exists the dialog can no longer be cancelled, so the
					// clip switch below runs to completion.
					progressDialog.setCancelable(false);

					// Old frames are removed while the clip still points at its old file;
					// clipSwitched is set right after setFile so a later failure does not delete
					// the file the clip now uses.
					project.deleteClipFramesIfNotUsed(clip);
					clip.setFile(path);
					clipSwitched = true;
					clip.setServiceFile(true);
					clip.updateVideoSize();
					VideoClipManager.generateVideoFrames(clip);
					clip.update();
					project.recountVideoDurationAndFrames();
					// Logs the clip id with the adjustment summary built by describeAdjustments.
					DatabaseHelper.getInstance().projectInfoDao().recordChange(project, " DISPLAY[" + clip.getId() + "] " + describeAdjustments());
				}
			} catch (Exception e) {
				// Any failure is kept for onPostExecute and reported, and the partial output is
				// removed unless the clip already refers to it.
				error = e;
				ErrorReporter.getInstance().report(e, ApplyFilterTask.class.getSimpleName());
				if (!clipSwitched) {
					FileUtils.deleteFile(path);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		/**
		 * AsyncTask does not call this for a cancelled task, so a cancelled run leaves the screen
		 * open.
		 */
		@Override
		protected void onPostExecute(String path) {
			// Skips dialog and navigation work once the activity is gone.
			if (getActivity() == null || getActivity().isDestroyed()) {
				return;
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Success finishes the edit; failure records ErrorType.FAILED and shows the stored
			// exception.
			if (error == null) {
				finishEditing();
			} else {
				DatabaseHelper.getInstance().projectInfoDao().recordChange(project, ErrorType.FAILED);
				DialogHelper.showError(getActivity(), error);
			}
		}
	}
}
