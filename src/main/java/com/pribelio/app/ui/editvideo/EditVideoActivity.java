/*
 * Runs the edit screen for one project: it loads the project by the id given to createIntent,
 * plays it in a VideoPlayerView inside playerContainer, and mirrors it in a clip strip, a frame
 * timeline and a paged tool bar. Many actions go to EditVideoPresenter, which calls back into the
 * public methods here to rebuild the player and reload frames through requestFrames and
 * applyFrames. Tools open as bottom bars, BaseEditFragment subpages or other activities answered
 * in onActivityResult. Before an activity launch, saveCurrentState records clip, time and scroll
 * offset and releasePlayer drops the player; onResume builds a new one when the project has clips,
 * and its setup posts restorePlayerClip.
 */
package com.pribelio.app.ui.editvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.f2bmp4.videoeditor.R;
import com.takusemba.multisnaprecyclerview.MultiSnapRecyclerView;
import com.takusemba.multisnaprecyclerview.OnSnapListener;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.Recordings;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoFrame;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.GalleryPickerActivity;
import com.pribelio.app.ui.activity.SubtitleSettingsActivity;
import com.pribelio.app.ui.activity.VideoBaseActivity;
import com.pribelio.app.ui.addtext.AddTextFragment;
import com.pribelio.app.ui.adjustdisplay.AdjustDisplayFragment;
import com.pribelio.app.ui.camera.CameraActivity;
import com.pribelio.app.ui.common.widget.VideoTimelineView;
import com.pribelio.app.ui.delete_clips.DeleteClipsFragment;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.fragment.PhotoBarFragment;
import com.pribelio.app.ui.fragment.SoundBarFragment;
import com.pribelio.app.ui.fragment.SoundSettingsFragment;
import com.pribelio.app.ui.fragment.VideoClipVolumeFragment;
import com.pribelio.app.ui.fragment.VideoPickerFragment;
import com.pribelio.app.ui.player.VideoPlayerView;
import com.pribelio.app.ui.player.PlayerController;
import com.pribelio.app.ui.record_voice.RecordVoiceFragment;
import com.pribelio.app.ui.resize.ResizeVideoFragment;
import com.pribelio.app.ui.settings.SettingsActivity;
import com.pribelio.app.ui.soundpicker.SoundPickerActivity;
import com.pribelio.app.ui.speedvideo.SpeedVideoFragment;
import com.pribelio.app.ui.tiltshift.TiltShiftFragment;
import com.pribelio.app.ui.transition_picker.TransitionPickerFragment;
import com.pribelio.app.ui.trimsound.TrimSoundFragment;
import com.pribelio.app.ui.trimvideo.TrimVideoFragment;
import com.pribelio.app.video.ProjectEditor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.PermissionPrechecks;
import unnamed.TaskRunner;
import unnamed.Task;
import unnamed.AudioTrackEditor;
import unnamed.BaseEditFragment;
import unnamed.ClipsTouchCallback;
import unnamed.ToolbarButton;
import unnamed.PermissionHelper;
import unnamed.Logger;
import unnamed.TransitionUtil;
import unnamed.MainScheduler;
import unnamed.SessionManager;
import unnamed.TimelineItem;
import unnamed.IoScheduler;
import unnamed.MediaItem;
import unnamed.BubbleManager;
import unnamed.DensityUtil;
import unnamed.VideoLayout;
import unnamed.Navigator;
import unnamed.AsyncStream;
import unnamed.Observable;
import unnamed.AddRecordingsTask;
import unnamed.SubtitleEditor;
import unnamed.SubtitleItem;
import unnamed.ClipClickListener;
import unnamed.ItemClickListener;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import unnamed.ThemeDownloader;
import unnamed.ProjectSaver;
import unnamed.TimelineFragment;
import unnamed.VideoTouchHandler;
import unnamed.RecyclerViewHelper;
import unnamed.TimeFormatter;
import unnamed.ProChecker;
import unnamed.ErrorReporter;
import unnamed.DeleteClipsModel;

/**
 * Besides the editing screen itself, the activity is the listener for clip imports, the subtitle,
 * sound and photo bars, the clip volume bar and the player's playback events, so those fragments
 * and the player report straight back here.
 */
public class EditVideoActivity extends VideoBaseActivity implements ProjectEditor.ImportCallback, AddTextFragment.SubtitleBarListener, SoundBarFragment.SoundBarListener, VideoPlayerView.PlayerEventListener, PhotoBarFragment.PhotoBarListener, VideoClipVolumeFragment.VolumeListener {
	/**
	 * The "video_id" extra is read in onCreate with a default of 0; "hide_back_btn" set to true
	 * hides both the back and the settings buttons through setBackVisible.
	 */
	public static Intent createIntent(Context context, int projectId, boolean hideBackButton) {
		Intent intent = new Intent(context, EditVideoActivity.class);
		intent.putExtra("video_id", projectId);
		intent.putExtra("hide_back_btn", hideBackButton);
		return intent;
	}

	/**
	 * Package-visible so EditVideoAdListener can reach it; created and attached in onCreate and
	 * detached in onDestroy, so it is null before onCreate runs.
	 */
	EditVideoPresenter editPresenter;
	@BindView(R.id.rlLayout)
	ConstraintLayout mRootView;
	/**
	 * Holds the one VideoPlayerView child and routes each touch to the player, the timeline or
	 * both, as set up in setupVideoTimeline.
	 */
	@BindView(R.id.vpvVideoPlayer)
	TouchableFrameLayout playerContainer;

	@BindView(R.id.ivBlockDots)
	ToolbarBlockDotsView toolbarBlockDotsView;
	@BindView(R.id.ivActionAddText)
	View addClipButton;
	@BindView(R.id.ivActionDeleteArea)
	View deleteButton;
	@BindView(R.id.ivUndo)
	View undoButton;
	@BindView(R.id.nme_view_black_background)
	View toolbarBackgroundView;
	/**
	 * Paged tool bar; its snap listener keeps currentToolBlock and the dots view on the page the
	 * user landed on.
	 */
	@BindView(R.id.toolbar)
	MultiSnapRecyclerView mEditItemsRecyclerView;
	@BindView(R.id.vtv_video_timeline)
	VideoTimelineView videoTimelineView;
	@BindView(R.id.tv_timeline_position)
	TextView timelinePositionTextView;

	/**
	 * Clip strip; its highlighted position is kept in clipsAdapter and, separately, in
	 * clipsReorderAdapter for dragging.
	 */
	@BindView(R.id.rlCurrentVideosForEdition)
	RecyclerView mListClips;

	@BindView(R.id.ivBack)
	View mBackButton;
	@BindView(R.id.tvTitleBar)
	TextView topBarTitle;
	@BindView(R.id.ivTimeLineTriangle)
	ImageView topBarArrow;
	@BindView(R.id.llTopBar)
	ViewGroup topBar;
	@BindView(R.id.ivArrowNext)
	View nextButton;
	@BindView(R.id.ll_beautiful_meme_bottom_container)
	ViewGroup mBottomContainer;
	/**
	 * Its visibility decides whether updateProButton may show the pro button at all.
	 */
	@BindView(R.id.ll_welcome)
	View welcomeLayout;
  @BindView(R.id.btn_pro)
  View proButton;

	@BindView(R.id.ivActionFullscreen)
	View fullscreenVideoButton;
	/**
	 * Shown only in fullscreen while playback is paused; onTimeUpdate hides it and
	 * onPlaybackStopped shows it again.
	 */
	@BindView(R.id.llBarFullLayout)
	ViewGroup fullscreenBarLayout;
	@BindView(R.id.timelineSeekBar)
	SeekBar fullscreenSeekBar;
	@BindView(R.id.tvTimeLeft)
	TextView fullscreenTimeLeftTextView;
	@BindView(R.id.tvTimeRight)
	TextView fullscreenTimeRightTextView;
  @BindView(R.id.ivSettings)
  View settingsButton;


	/**
	 * Created in setupVideoTimeline and shared with the timeline view; applyFrames replaces its
	 * items and positions after every frame load.
	 */
	private BubbleManager bubbleManager;
	private PlayerController playerController;
	/**
	 * Null before createVideoPlayerView and again after releasePlayer, which runs whenever another
	 * activity is started, so most callers check it first.
	 */
	private VideoPlayerView videoPlayer;
	private VideoClipsAdapter clipsAdapter;
	private EditToolbarAdapter toolbarAdapter;
	/**
	 * ItemTouchHelper callback for drag reordering in the strip; it tracks its own selected
	 * position, which selectClipAt and onItemMoveFinished keep in step.
	 */
	private ClipsTouchCallback clipsReorderAdapter;
	public ItemClickListener toolbarListener;
	/**
	 * Feeds the frame cells of the timeline; refreshed from applyFrames and from
	 * timelineRefreshTask.
	 */
	private VideoTimelineAdapter timelineAdapter;
	/**
	 * Assigned from the presenter in onProjectReady and onProjectLoaded; null until the presenter
	 * has loaded the project.
	 */
	private VideoProject project;
	private VideoPickerFragment pickerFragment;
	private SoundBarFragment soundBarFragment;
	private PhotoBarFragment photoBarFragment;
	private VideoClipVolumeFragment volumeFragment;
	private AddTextFragment addTextFragment;
	private SoundSettingsFragment soundSettingsFragment;
	private TransitionPickerFragment transitionFragment;
	/**
	 * Only counts while a player exists, since isFullscreen also requires videoPlayer to be
	 * non-null.
	 */
	private boolean fullscreen;
	/**
	 * Set through setRestoreClip; when true, restorePlayerClip starts the saved clip at 0 and
	 * scrolls the timeline to it instead of restoring the saved time and scroll offset, then
	 * clears the flag.
	 */
	private boolean restoreClipPending;
  public ItemClickListener toolbarActionListener;
	/**
	 * True at start so the first onResume refreshes the project; onResume and onClipsAdded clear
	 * it.
	 */
	private boolean needsMediaRefresh = true;
	/**
	 * Index of the snapped tool bar page; onItemClick dispatches a tap only when the tapped item
	 * belongs to this page.
	 */
	private int currentToolBlock = 0;
	/**
	 * Reset to 0 at the start of each theme download in ensureTransitionStyle.
	 */
	int downloadedThemeCount = 0;
	private EditVideoAdsManager adsManager;

	/**
	 * One shared runnable, queued on the timeline by onFrameLoaded for each loaded frame, that
	 * refreshes the whole frame adapter.
	 */
	private Runnable timelineRefreshTask = new Runnable() {
		@Override
		public void run() {
			timelineAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Null whenever the player has been released, which also turns saveCurrentState into a no-op.
	 */
	private VideoClip getCurrentVideoClip() {
		if (videoPlayer != null) {
			return videoPlayer.getCurrentClip();
		}
		return null;
	}

	/**
	 * Called at the end of onProjectReady, so project is already set; imports media handed in by
	 * ACTION_SEND or ACTION_SEND_MULTIPLE at clip position 0.
	 */
	private void handleSharedIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		List<MediaItem> mediaPaths = new ArrayList<>();

		// A normal launch has no MIME type or another action and leaves here without importing
		// anything.
		if (type == null || (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action))) {
			return;
		}

		// Without storage access the permission is requested and the shared media is not imported
		// in this call.
		if (!PermissionHelper.hasStoragePermission(this)) {
			PermissionHelper.requestStoragePermission(this);
			return;
		}

		try {
			if (Intent.ACTION_SEND.equals(action)) {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					if (type.startsWith("video/")) {
						// Videos are resolved with the project id while images use the
						// two-argument getPath.
						String path = DensityUtil.getPath(this, uri, project.getId());
						if (path != null) {
							MediaItem mediaItem = new MediaItem(MediaItem.MediaType.VIDEOS, path);
							mediaPaths.add(mediaItem);
						}
					} else if (type.startsWith("image/")) {
						String path = DensityUtil.getPath(this, uri);
						if (path != null) {
							MediaItem mediaItem = new MediaItem(MediaItem.MediaType.PHOTOS, path);
							mediaPaths.add(mediaItem);
						}
					}
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				// Every URI goes through the project-id overload; the media type comes only from
				// the path's ending.
				ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (imageUris != null) {
					for (Uri uri : imageUris) {
						String path = DensityUtil.getPath(this, uri, project.getId());
						if (path != null) {
							// Only lower-case ".png" and ".jpg" count as photos; for example
							// "a.jpeg" or "a.JPG" is imported as a video.
							boolean isPhoto = path.endsWith(".png") || path.endsWith(".jpg");
							MediaItem mediaItem = new MediaItem(isPhoto ? MediaItem.MediaType.PHOTOS : MediaItem.MediaType.VIDEOS, path);
							mediaPaths.add(mediaItem);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e);
			DialogHelper.showMessage(this, R.string.error, R.string.msg_unsupported_format, null);
			ErrorReporter.getInstance().report(e, EditVideoActivity.class.getSimpleName());
			return;
		}

		// ProjectEditor imports the items in front of the existing clips and reports back through
		// this activity's ImportCallback methods.
		if (mediaPaths.size() > 0) {
			Logger.event("Share to Videoshop with number of clips: %d", mediaPaths.size());
			ProjectEditor projectEditor = new ProjectEditor(this, project);
			projectEditor.setListener(this);
			projectEditor.importClipsWithCallback(mediaPaths, 0);
		} else {
			DialogHelper.showMessage(this, R.string.error, R.string.msg_unsupported_format, null);
		}
	}

	RewardedAdLoadCallback rewardedAdListener = new RewardedAdLoadCallback() {
		// Each load failure is logged with its error code and a reloadAd call is scheduled 10
		// seconds later on the current thread's looper.
		@Override
		public void onRewardedAdFailedToLoad(int i) {
			Logger.debug("FAILD:--------------------  " + i);
			super.onRewardedAdFailedToLoad(i);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						reloadAd();
					} catch (Exception e) {
						reloadAd();
					}
				}
			}, 10000);
		}

		@Override
		public void onRewardedAdLoaded() {
			Logger.debug("LOADED: ------------------------------ ");
			super.onRewardedAdLoaded();
		}
	};
	final void reloadAd(){
	}

  /**
   * Set only by onUserEarnedReward; onRewardedAdClosed notifies the presenter only when it is true
   * and then resets it, so closing an ad early tells the presenter nothing.
   */
  private boolean rewardEarned = false;
	RewardedAdCallback rewardedCallback = new RewardedAdCallback() {
		@Override
		public void onRewardedAdClosed() {
			Logger.debug("Closed: ");
			super.onRewardedAdClosed();
			if (editPresenter != null && rewardEarned) {
				editPresenter.onAdsClosed();
			}
			rewardEarned = false;
			reloadAd();
		}

		@Override
		public void onUserEarnedReward(RewardItem rewardItem) {
			Logger.debug("EarnedRewarded: " + rewardItem.getType() + "  " + rewardItem.getAmount());
			rewardEarned = true;
		}
	};


	/**
	 * A project left without clips is deleted before the base class exits.
	 */
	@Override
	public void onExit() {
		removeEmptyProject();
		super.onExit();
	}

	/**
	 * Only logs; no state is rolled back here.
	 */
	public void onImportCancelled() {
		Logger.debug("cancel video activity");
	}

	/**
	 * Ignored while a timeline item is selected; the state is saved first because choosing a sound
	 * type launches SoundPickerActivity and releases the player.
	 */
	public void onAddSoundClicked() {
		Logger.event("addSound");
		if (hasNoSelection()) {
			saveCurrentState();
			addSound();
		}
	}

	/**
	 * Closes the clip bars and clears the strip highlight, then removes empty subtitles before a
	 * new one is placed at the player's current absolute time.
	 */
	public void onAddTextClicked() {
		Logger.event("addText");
		if (hasNoSelection()) {
			closePhotoBar();
			closeVolumeFragment();
			if (editPresenter.getSelectedClip() != null) {
				clipsAdapter.setSelectedPosition(-1);
			}
			SubtitleEditor.deleteEmptySubtitles(project);
			editPresenter.addSubtitleAt(videoPlayer.getAbsoluteCurrentTime());
		}
	}

	/**
	 * Three paths: a selected timeline item is removed at once; a selected clip whose volume or
	 * photo bar is open needs confirmation before resetAfterDelete; anything else opens the
	 * DeleteClipsFragment subpage.
	 */
	public void onDeleteRequested() {
		if (editPresenter.getSelectedItem() != null) {
			removeSelected();
		} else {
			if (hasSelectedClip() && (isVolumeShowing() || isPhotoBarShowing())) {
				String title = getString(R.string.edit_message_are_you_sure_you_want_to_delete, getString(R.string.edit_object_video_clip));
				DialogHelper.showConfirmDialog(this, title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button deletes; any other choice leaves the clip in
						// place.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							resetAfterDelete();
						}
					}
				});
			} else {
				deleteSelectedClip();
			}
		}
	}

	/**
	 * A failed commit is logged and reported but not rethrown, so the caller cannot tell it
	 * failed.
	 */
	public void commitAudioChanges() {
		try {
			editPresenter.getAudioEditor().commit();
		} catch (SQLException e) {
			Logger.error(e);
			ErrorReporter.getInstance().report(e, EditVideoActivity.class.getSimpleName());
		}
	}

	public AddTextFragment getAddTextFragment() {
		return addTextFragment;
	}

	public BubbleManager getBubbleManager() {
		return bubbleManager;
	}

	public List<VideoFrame> getVideoFrames() {
		return editPresenter.getFrames();
	}

	public VideoPlayerView getVideoPlayer() {
		return videoPlayer;
	}

	public VideoTimelineView getTimelineView() {
		return videoTimelineView;
	}

	/**
	 * Does nothing unless the bar is attached; restoreTopBar undoes the title bar that setTitleBar
	 * set when the bar opened.
	 */
	public void closePhotoBar() {
		if (isPhotoBarShowing()) {
			closeFragment(photoBarFragment);
			restoreTopBar();
		}
	}

	/**
	 * Builds a player with no starting clip; onResume uses it when the project has clips but the
	 * player was released.
	 */
	protected void initEmptyPlayer() {
		initPlayer(null);
	}

	/**
	 * The hardware check comes before the permission check; after a grant, request code 2 in
	 * onRequestPermissionsResult calls recordVoiceNote.
	 */
	public void onRecordVoiceClicked() {
		Logger.event("onClickRecordVoice");
		if (PermissionHelper.isMicrophoneAvailable(this)) {
			if (PermissionHelper.hasMicrophonePermission(this)) {
				recordVoiceNote();
			} else {
				PermissionHelper.requestMicrophonePermission(this);
			}
		} else {
			DialogHelper.showError(this, R.string.permission_feature_error_microphone);
		}
	}

	/**
	 * The player view is detached from its container before the activity finishes.
	 */
	@Override
	public void finish() {
		releasePlayer();
		super.finish();
	}

	public void openProPage() {
		Navigator.openPro(this);
	}

	public void pausePlayerIfPlaying() {
		if (videoPlayer != null && videoPlayer.getPlayer() != null &&
			videoPlayer.getPlayer().isPlaying()) {
			videoPlayer.pause();
		}
	}

	/**
	 * After this getCurrentVideoClip returns null and saveCurrentState does nothing, so every
	 * launcher here saves state before releasing; failures are logged and reported.
	 */
	public void releasePlayer() {
		try {
			playerContainer.removeView(videoPlayer);
			videoPlayer = null;
		} catch (Exception ex) {
			Logger.error(ex);
			ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
		}
	}

	public void selectTextMotionTool() {
		editPresenter.setTool(EditVideoPresenter.ToolType.TOOL_TEXT_MOTION);
	}

    /**
     * Needs a selected clip and no selected timeline item; the listener is set again on every
     * open, even when the fragment is reused.
     */
    public void openTransitionPicker() {
        if (hasNoSelection() && hasSelectedClip()) {
            if (transitionFragment == null) {
                transitionFragment = new TransitionPickerFragment();
            }
            transitionFragment.setListener(new TransitionPickerFragment.OnTransitionSelectedListener() {
                @Override
				public void onTransitionSelected(TransitionUtil.Type type) {
                    // A transition with a theme is applied at once only when ensureTransitionStyle
                    // finds all three orientations downloaded; otherwise only the download starts
                    // here.
                    if (TransitionUtil.getThemeId(type) != null) {
                        if(ensureTransitionStyle(type)){
                            onTransitionPicked(type);
                        }
                    } else {
                        onTransitionPicked(type);
                    }
                }

            });
            // Another fragment in the bottom container may have set a title bar, so the normal top
            // bar is restored before the picker replaces it.
            if (getSupportFragmentManager().findFragmentById(R.id.llBottomContainer) != null) {
                restoreTopBar();
            }
            showFragment(R.id.llBottomContainer, transitionFragment);
        }
    }

	public void refreshEditItems() {
		mEditItemsRecyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * The work is posted to the player's queue and checks videoPlayer again, since the player may
	 * be released before the post runs.
	 */
	public void restartPlayer() {
		videoPlayer.post(() -> {
			if (videoPlayer != null) {
				videoPlayer.attachPlayer();
				videoPlayer.updateOrientation();
				restorePlayerClip();
			}
		});
	}

  /**
   * Only RESULT_OK is handled; codes match the launches here: 1 gallery, 2 camera, 4 settings, 7
   * subtitle settings, and 8, 9, 10 the three sound picker types. Code 14 clears the timeline
   * selection and reloads frames without a callback.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 1) {
        handleGalleryResult(requestCode, resultCode, data);
      } else if (requestCode == 2) {
        handleRecordingResult(requestCode, resultCode, data);
      } else if (requestCode == 4) {
        applySettingsResult(requestCode, resultCode, data);
      } else if (requestCode == 7) {
        applySubtitleResult(requestCode, resultCode, data);
      } else if (requestCode == 8) {
        applyAudioResult(requestCode, resultCode, data);
      } else if (requestCode == 9) {
        applyAudioResult(requestCode, resultCode, data);
      } else if (requestCode == 10) {
        applyAudioResult(requestCode, resultCode, data);
      } else if (requestCode == 14) {
        videoTimelineView.resetSelection();
        requestFrames(null);
      }
    }
  }



  /**
   * Acts as a toggle, since showVideoPicker dismisses the picker when it is already showing.
   */
  @OnClick(R.id.ivActionAddClip)
	void onAddVideoClipClicked() {
		showVideoPicker();
	}

	/**
	 * With clips, or when the presenter allows going back, this runs prepareBack and the normal
	 * back handling; otherwise the screen stays and the welcome view is shown with the back button
	 * hidden.
	 */
	@OnClick(R.id.ivBack)
	void onBackButtonClicked() {
		if (editPresenter.getProject().hasClips() || editPresenter.canGoBack()) {
			prepareBack();
			onBackPressed();
		} else {
			setBackVisible(false);
			showWelcome();
		}
	}

	/**
	 * Checked in order: leave fullscreen, close an edit subpage, then close whichever bottom bar
	 * is open; the activity finishes only when none applies.
	 */
	@Override
	public void onBackPressed() {
		if (isFullscreen()) {
			setFullscreen(false);
			return;
		}
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container);
		if (fragment instanceof BaseEditFragment) {
			closeSubpage((BaseEditFragment) fragment, true, false);
		} else {
			// Runs before the bar checks, so an empty project is deleted even when back only
			// closes a bar.
			removeEmptyProject();
			// With a saved project (id not 0) this toggles the open picker closed; with id 0 the
			// later checks run and the activity finishes.
			if (isPickerShowing() && project.getId() != 0) {
				showVideoPicker();
			} else if (isSoundSettingsShowing()) {
				soundSettingsFragment.dismissPopup();
			} else if (isTransitionShowing()) {
				transitionFragment.dismiss();
			} else if (isAddTextShowing() || isSoundBarShowing()) {
				videoTimelineView.resetSelection();
			} else if (isVolumeShowing()) {
				closeVolumeFragment();
			} else if (isPhotoBarShowing()) {
				closePhotoBar();
			} else {
				finish();
			}
		}
	}

	/**
	 * The player is hidden and shown again 100 ms later with an orientation update, through
	 * resetPlayerVisibility.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resetPlayerVisibility();
	}

	/**
	 * Order matters: views are bound before the presenter attaches, and the tool bar, strip,
	 * timeline and seek bar are set up before loadProject so the presenter's callbacks find their
	 * adapters ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    Logger.event("Open Append page");
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
      WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		setContentView(R.layout.activity_edit_video);


		ButterKnife.bind(this);
		editPresenter = new EditVideoPresenter(new DeleteClipsModel(), DatabaseHelper.getInstance(this), VideoshopApp.from(this).getAppContext());
		editPresenter.attachView(this);
		// A missing extra gives 0, the same value onBackPressed treats as an unsaved project.
		int projectId = getIntent().getIntExtra("video_id", 0);
		boolean hideBackBtn = getIntent().getBooleanExtra("hide_back_btn", false);
		setBackVisible(!hideBackBtn);
		setupEditItems();
		setupClipsList();
		setupVideoTimeline();
		setupFullscreenSeekBar();
		editPresenter.loadProject(projectId);
		restoreState(savedInstanceState);
	}

	@OnClick(R.id.ivActionDeleteArea)
	void onDeleteClicked() {
		editPresenter.onDeleteClicked();
	}

	/**
	 * The presenter is detached after the base class has run its own destroy work.
	 */
	@Override
	protected void onDestroy() {
		Logger.debug("on destroy");
		super.onDestroy();
		editPresenter.detachView();
	}

	@OnClick(R.id.ivDone)
	void onFullscreenBarDoneClicked() {
		Logger.event("exit from fullscreen");
		setFullscreen(false);
	}

	@OnClick(R.id.ivActionFullscreen)
	void onFullscreenClicked() {
		expandToFullscreen();
	}

	/**
	 * Returns early when PermissionPrechecks.checkSd(this) reports false; the storage permission check follows
	 * in importClipFromGallery.
	 */
	@OnClick(R.id.ivAddClip)
	void onImportClipClicked() {
    if (!PermissionPrechecks.checkSd(this)) return;

    importClipFromGallery();
	}

	/**
	 * Ignored while the strip has no clips.
	 */
	@OnClick(R.id.ivArrowNext)
	void onNextButtonClicked() {
		if (clipsAdapter.getClips().size() > 0) {
			finishEditing();
		}
	}

	/**
	 * Playback and timeline scrolling stop, then the collected error report is stored with the
	 * project and cleared so the next pause stores only new entries.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("on pause");
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
		videoTimelineView.stopScrolling();
    try {
      if (project != null) {
        DatabaseHelper.getInstance()
          .projectInfoDao()
          .logError(project, ErrorReporter.getInstance().getReport());
        ErrorReporter.getInstance().clear();
      }
    } catch (Exception e) {
      // saving the project info is best effort
    }
		// The presenter is told last, after the report has been written.
		editPresenter.onPause();
	}

  @OnClick(R.id.btn_pro)
  void onProButtonClicked() {
    SessionManager.getInstance().logEvent(this, "pro_from_edit_screen");
    openProPage();
  }

  /**
   * Both PermissionPrechecks checks must pass before the camera permission flow in recordVideo starts.
   */
  @OnClick(R.id.ivActionRecordNew)
  void onRecordNewClicked() {
    if (!PermissionPrechecks.checkCamSd(this)) return;
    if (!PermissionPrechecks.checkAud(this)) return;

    recordVideo();
	}

	/**
	 * Codes 0 camera, 2 microphone and 4 storage each resume their action only when every
	 * permission was granted; any other code goes to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0) {
			PermissionHelper.handleCameraResult(this, grantResults);
			if (PermissionHelper.allGranted(grantResults)) {
				startCamera();
			}
		} else if (requestCode == 2) {
			PermissionHelper.handleMicrophoneResult(this, grantResults);
			if (PermissionHelper.allGranted(grantResults)) {
				recordVoiceNote();
			}
		} else if (requestCode == 4) {
			PermissionHelper.handleStorageResult(this, grantResults);
			if (PermissionHelper.allGranted(grantResults)) {
				openGallery();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Refreshes the project once when needsMediaRefresh is set, resumes frame loading that
	 * subpages may have paused, and rebuilds the player if it was released while the project has
	 * clips.
	 */
	@Override
	protected void onResume() {
		super.onResume();
    SessionManager.getInstance().logEvent(this, "Edit Video");
		if (needsMediaRefresh) {
			Logger.debug("updated media part ");
			refreshProject(true);
			needsMediaRefresh = false;
		}
		Logger.debug("on resume");
		editPresenter.resumeFrameProcessing();
		if (project != null && project.getClipList().size() > 0 && videoPlayer == null) {
			Logger.event("initPlayer()");
			initEmptyPlayer();
		}
		if (videoPlayer != null) {
			videoPlayer.resume();
		}
    // Fullscreen is left on every resume, which also sets portrait orientation again.
    if (isFullscreen()) {
      setFullscreen(false);
    }

    // Saved on every resume, before the pro button is updated for a possible change in pro status.
    ProjectSaver.save(project);
    updateProButton();
	}

  @OnClick(R.id.ivSettings)
  void onSettingsButtonClicked() {
    openSettings();
  }

	@OnClick(R.id.ivUndo)
	void onUndoClicked() {
		editPresenter.undo();
	}

	/**
	 * Clip selection and the clip bars are cleared before the audio bar takes the bottom
	 * container.
	 */
	public void onAudioBarRequested() {
		resetClipSelection();
		showAudioBar();
	}

	public void onSoundSettingsDismissed() {
		closeSoundBar();
	}

	/**
	 * The subtitle overlay and its edit mode are cleared on the player before the text subpage
	 * closes with discard set.
	 */
	public void onTextEditDismissed() {
		videoPlayer.setSubtitle(null);
		videoPlayer.setSubtitleEditMode(false);
		closeAddText();
	}

	public void onPlayerChanged() {
		saveProject();
		reloadTimeline();
	}

	/**
	 * Selection is cleared and the player rebuilds its clip list from index 0. An empty project
	 * hides the editor and opens the picker; otherwise frames reload and the timeline is placed at
	 * the player's time.
	 */
	public void reloadTimeline() {
		if (videoPlayer != null) {
			clipsAdapter.setSelectedPosition(-1);
			editPresenter.clearSelectedClip();
			videoPlayer.pause();
			videoPlayer.rebuildClipList();
			videoPlayer.resetCurrentIndex();
			if (project.getClipList().size() == 0) {
				refreshTimelineUi();
				hideEditorControls();
				showVideoPicker();
				// The back button is hidden only when the presenter says there is nowhere to go
				// back to.
				if (!editPresenter.canGoBack()) {
					setBackVisible(false);
				}
			} else {
				requestFrames((frames, timeline, positions) -> {
					applyFrames(frames, timeline, positions);
					mRootView.post(() -> {
            if (videoPlayer != null) {
              // The time is clamped to the project duration, e.g. a player at 12.0 in a 10.0 long
              // project seeks the timeline to 10.0.
              seekTimelineTo(videoPlayer.getAbsoluteCurrentTime() < project.getDuration() ? (float) videoPlayer.getAbsoluteCurrentTime() : project.getDuration());
            }
					});
				});
			}
		}
	}

	/**
	 * Redraws are skipped while the timeline is scrolling.
	 */
	public void invalidateTimeline() {
		if (videoTimelineView.isScrollIdle()) {
			videoTimelineView.invalidate();
		}
	}

	/**
	 * The player may call this off the UI thread, so the work runs on it; the keep-screen-on flag
	 * set in onTimeUpdate is cleared.
	 */
	@Override
	public void onPlaybackStopped() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				videoTimelineView.setPlayMode(false);
				// In fullscreen the bar shows the paused position and remaining time.
				if (isFullscreen()) {
					updateFullscreenSeek();
					fullscreenBarLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The insert time is taken when the bar opens, 0 without a player, so the picked sound lands
	 * where the playhead was then.
	 */
	private void addSound() {
		long absoluteTime = videoPlayer != null ? videoPlayer.getAbsoluteCurrentTime() : 0;
		soundSettingsFragment = new SoundSettingsFragment();
		soundSettingsFragment.setSoundListener(new SoundSettingsFragment.SoundSelectListener() {
			@Override
			public void onSoundSelected(int type) {
				// The listener is removed before dismissing so the choice is handled once.
				soundSettingsFragment.setSoundListener(null);
				dismissFragment(soundSettingsFragment);
				Intent intent = SoundPickerActivity.createIntent(EditVideoActivity.this, type, absoluteTime, project.getId());
				// Sound type 0 maps to code 8, 1 to 9 and any other to 10; onActivityResult sends
				// all three to applyAudioResult.
				int requestCode;
				if (type == 0) {
					requestCode = 8;
				} else if (type == 1) {
					requestCode = 9;
				} else {
					requestCode = 10;
				}
				// State is saved before the launch and the player released after it, as with every
				// other activity started here.
				saveCurrentState();
				startActivityForResult(intent, requestCode);
				releasePlayer();
			}
		});
		if (getSupportFragmentManager().findFragmentById(R.id.llBottomContainer) != null) {
			restoreTopBar();
		}
		showFragment(R.id.llBottomContainer, soundSettingsFragment);
	}

	/**
	 * Missing extras fall back: type and duration -1, start offset, fades and time 0, and end
	 * offset equal to the duration, so an absent end keeps the whole track.
	 */
	private void applyAudioResult(int requestCode, int resultCode, Intent data) {
		String name = data.getStringExtra("videoshop_audio_title");
		String filePath = data.getStringExtra("videoshop_audio_file");
		int type = data.getIntExtra("videoshop_audio_type", -1);
		long time = data.getLongExtra("videoshop_audio_time", 0);
		int duration = data.getIntExtra("videoshop_audio_duration", -1);
		int offsetStart = data.getIntExtra("videoshop_audio_offset_start", 0);
		int offsetEnd = data.getIntExtra("videoshop_audio_offset_end", duration);
		int fadeIn = data.getIntExtra("videoshop_audio_fade_in", 0);
		int fadeOut = data.getIntExtra("videoshop_audio_fade_out", 0);
		// The volume is always passed as 75, and undo is enabled because the project changed.
		editPresenter.addAudio(name, type, filePath, time, duration, offsetStart, offsetEnd, fadeIn, fadeOut, 75);
		setUndoEnabled(true);
	}

	private void applyBubble(TimelineItem bubble) {
		editPresenter.selectItem(bubble, false);
		videoTimelineView.addBubble(bubble);
	}

	/**
	 * An empty returned text or a missing subtitle deletes the selected bubble and ignores the
	 * other extras. Either way the player goes back to the saved clip.
	 */
	private void applySubtitleResult(int requestCode, int resultCode, Intent data) {
		SubtitleEditor subtitleEditor = editPresenter.getSubtitleEditor();
		SubtitleData subtitle = subtitleEditor.getCurrentSubtitle();
		String text = data.getStringExtra("videoshop_subtitle_text");
		if (subtitle == null || text == null || text.isEmpty()) {
			editPresenter.removeSelectedItem();
		} else {
			int color = data.getIntExtra("videoshop_subtitle_color", Color.WHITE);
			int select = data.getIntExtra("videoshop_subtitle_font", 0);
			subtitleEditor.updateCurrentSubtitle(text, color, select);
			applySubtitle(subtitle);
			getAddTextFragment().reloadSubtitle();
		}
		restorePlayerClip();
	}

	/**
	 * Only serialises refreshTimelineUi; the frames still arrive later through the presenter.
	 */
	private synchronized void syncTimelineState() {
		refreshTimelineUi();
	}

	/**
	 * Returns true only when the project existed and had no clips; the project field itself is
	 * kept.
	 */
	private boolean removeEmptyProject() {
		if (project != null && project.getClipList().size() <= 0) {
			ProjectEditor.deleteProject(project);
			return true;
		}
		return false;
	}

	/**
	 * Needs a saved clip id above 0 and a non-negative time; the clip is read again from the
	 * database because another screen may have changed it.
	 */
	private void restorePlayerClip() {
		if (savedClipId > 0 && savedClipTime >= 0) {
			try {
				VideoClip videoClip = getDatabaseHelper().videoClipDao().queryForId(savedClipId);
				if (videoClip != null) {
					// A saved time past the clip's current length restarts at 0, e.g. 8.0 saved in
					// a clip now 5.0 long.
					if (savedClipTime > videoClip.getDuration()) {
						savedClipTime = 0;
						videoTimelineView.setLastNotifiedPercentage(0);
					}
					// A pending restore always starts the clip at 0 and scrolls to its position;
					// otherwise the saved time and scroll offset come back.
					videoPlayer.seekToClip(videoClip, restoreClipPending ? 0 : savedClipTime);
					if (restoreClipPending) {
						scrollToClipPosition(videoClip, false);
						restoreClipPending = false;
					} else {
						videoTimelineView.scrollToX(savedScrollX);
					}
				}
			} catch (Exception ex) {
				Logger.error(ex);
				ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
			}
		}
	}

	/**
	 * Without a player or clip the previously saved values stay as they were.
	 */
	private void saveCurrentState() {
		if (getCurrentVideoClip() == null) return;
		savedClipId = getCurrentVideoClip().getId();
		savedClipTime = videoPlayer.getCurrentTime();
		savedScrollX = videoTimelineView.getCurrentX();
	}

	/**
	 * The top bar is always restored, since the sound bar opens with setTitleBar.
	 */
	private void closeSoundBar() {
		closeFragment(soundBarFragment);
		restoreTopBar();
	}

	private void closeAddText() {
		closeSubpage(addTextFragment, false, true);
	}

	/**
	 * Hides the player area and the fullscreen, delete and undo buttons.
	 */
	private void hideEditorControls() {
		setEditorVisible(false);
		setSubpageControls(false);
	}

	/**
	 * Puts back the edit title and settings button and reconsiders the pro button, which welcome
	 * mode hides.
	 */
	private void hideWelcome() {
		topBarTitle.setText(R.string.edit_title);
		welcomeLayout.setVisibility(View.GONE);
		updateProButton();
		settingsButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Without permission a request is made; a grant on code 4 opens the gallery from
	 * onRequestPermissionsResult.
	 */
	private void importClipFromGallery() {
		if (PermissionHelper.hasStoragePermission(this)) {
			openGallery();
		} else {
			PermissionHelper.requestStoragePermission(this);
		}
	}

	private boolean hasNoSelection() {
    return editPresenter.getSelectedItem() == null;
	}

	private boolean hasSelectedClip() {
		return editPresenter.getSelectedClip() != null;
	}

	private boolean isFullscreen() {
		return videoPlayer != null && fullscreen;
	}

	private boolean isPhotoBarShowing() {
		return photoBarFragment != null && photoBarFragment.isAdded();
	}

	private boolean isSoundBarShowing() {
		return soundBarFragment != null && soundBarFragment.isAdded();
	}

	private boolean isSoundSettingsShowing() {
		return soundSettingsFragment != null && soundSettingsFragment.isAdded();
	}

	private boolean isAddTextShowing() {
		return addTextFragment != null && addTextFragment.isAdded();
	}

	/**
	 * Clip types 2 and 4 cannot take display effects; a selected clip must exist, which callers
	 * check with hasSelectedClip first.
	 */
	private boolean isSelectedClipEditable() {
		return editPresenter.getSelectedClip().getType() != 2
			&& editPresenter.getSelectedClip().getType() != 4;
	}

	private boolean isTransitionShowing() {
		return transitionFragment != null && transitionFragment.isAdded();
	}

	private boolean isVolumeShowing() {
		return volumeFragment != null && volumeFragment.isAdded();
	}

	private boolean isPickerShowing() {
		return pickerFragment != null && pickerFragment.isAdded();
	}

	/**
	 * Shows an error when there is no camera, starts it when permission is held, and otherwise
	 * asks; a grant on code 0 calls startCamera.
	 */
	private void recordVideo() {
		Logger.event("onClickRecordVideo");
		if (!PermissionHelper.isCameraAvailable(this)) {
			DialogHelper.showError(this, R.string.permission_feature_error_camera);
		} else if (PermissionHelper.hasCameraPermission(this)) {
			startCamera();
		} else {
			PermissionHelper.requestCameraPermission(this);
		}
	}

	/**
	 * The player is hidden for 100 ms and then shown with its orientation updated, unless the
	 * activity is finishing by then.
	 */
	private void resetPlayerVisibility() {
		if (videoPlayer != null) {
			videoPlayer.setVisibility(View.INVISIBLE);
			videoPlayer.postDelayed(() -> {
        if (!isFinishing()) {
          videoPlayer.setVisibility(View.VISIBLE);
          videoPlayer.updateOrientation();
        }
			}, 100);
		}
	}

	/**
	 * A project with clips records in its own orientation; an empty one uses square. The result
	 * comes back on code 2.
	 */
	private void startCamera() {
		VideoLayout.Orientation orientation;
		if (project.hasClips()) {
			orientation = project.getOrientation();
		} else {
			orientation = VideoLayout.Orientation.SQUARE;
		}

		Intent intent = CameraActivity.createIntent(this, project.getId(), orientation.ordinal());
		startActivityForResult(intent, 2);
		releasePlayer();
	}

	/**
	 * Playback stops and the timeline selection is cleared before the state is saved and the style
	 * screen opens.
	 */
	private void finishEditing() {
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
		videoTimelineView.resetSelection();
		saveCurrentState();
		Navigator.openChooseStyle(this);
		releasePlayer();
	}

	/**
	 * Ignored in fullscreen; with no selected clip the subpage receives -1 as the clip id.
	 */
	private void deleteSelectedClip() {
		if (!isFullscreen()) {
			saveCurrentState();
			hideSubpage();
			BaseEditFragment fragment = DeleteClipsFragment.newInstance(editPresenter.getSelectedClip() != null ? editPresenter.getSelectedClip().getId() : -1);
			fragment.setPlayerView(videoPlayer);
			openSubpage(fragment);
		}
	}

	/**
	 * The gallery gets the project id and the position where new clips go, from getInsertPosition.
	 */
	private void openGallery() {
		saveCurrentState();
		Intent intent = new Intent(this, GalleryPickerActivity.class);
		intent.putExtra("video_id", project.getId());
		intent.putExtra("clip_pos", getInsertPosition());
		startActivityForResult(intent, 1);
		releasePlayer();
	}

	/**
	 * Needs a live player with a current clip and no selected timeline item.
	 */
	private void recordVoiceNote() {
		if (getCurrentVideoClip() != null &&
			hasNoSelection()) {
			saveCurrentState();
			hideSubpage();
			BaseEditFragment fragment = RecordVoiceFragment.newInstance();
			fragment.setPlayerView(videoPlayer);
			openSubpage(fragment);
		}
	}

	/**
	 * Ignored while a timeline item is selected; the result returns on code 4 to
	 * applySettingsResult.
	 */
	private void openSettings() {
		if (!hasNoSelection()) return;
    SessionManager.getInstance().logEvent("Settings");
		saveCurrentState();
		launchForResult(SettingsActivity.createIntent(this), 4);
		releasePlayer();
	}

	/**
	 * Reloads the clip editor, starts an async frame reload, rebuilds the player's clip list and
	 * refreshes the presenter's clips, in that order.
	 */
	private void applyEdits() {
		editPresenter.getClipEditor().reload();
		syncTimelineState();
		if (videoPlayer != null) {
			videoPlayer.rebuildClipList();
		}
		saveProject();
	}

	private void removeSelected() {
		editPresenter.removeSelectedItem();
	}

	private void hideSubpage() {
		enterSubpageLayout(false);
	}

	/**
	 * Uses INVISIBLE, unlike setTimelineVisible, so the hidden parts keep their layout space in
	 * fullscreen.
	 */
	private void setToolbarVisible(boolean visible) {
		int visibility;
		if (visible) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.INVISIBLE;
		}
		toolbarBackgroundView.setVisibility(visibility);
		toolbarBlockDotsView.setVisibility(visibility);
		mEditItemsRecyclerView.setVisibility(visibility);
		mListClips.setVisibility(visibility);
		mBottomContainer.setVisibility(visibility);
	}
	/**
	 * Player, position text, arrow and next button become INVISIBLE, while the tool bar parts
	 * become GONE.
	 */
	private void setEditorVisible(boolean visible) {
		playerContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		timelinePositionTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		toolbarBackgroundView.setVisibility(visible ? View.VISIBLE : View.GONE);
		toolbarBlockDotsView.setVisibility(visible ? View.VISIBLE : View.GONE);
		mEditItemsRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
		topBarArrow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		nextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void setTopBarVisible(boolean visible) {
		topBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Back and settings always share visibility here.
	 */
	private void setBackVisible(boolean visible) {
		mBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    settingsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Undoes setTitleBar field by field and re-enables undo and the fullscreen button.
	 */
	private void restoreTopBar() {
    mBackButton.setVisibility(View.VISIBLE);
    settingsButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		topBar.setBackgroundResource(R.color.color_primary);
		updateProButton();
		topBarArrow.setImageResource(R.drawable.drawable_timeline_triangle_orange);
		topBarArrow.setVisibility(View.VISIBLE);
		topBarTitle.setText(getString(R.string.edit_title));
		toolbarBackgroundView.setBackgroundResource(R.color.black);
		toolbarAdapter.setHighlighted(false);
		toolbarAdapter.notifyDataSetChanged();
		setUndoEnabled(true);
		setFullscreenButtonVisible(true);
	}

	/**
	 * Undoes enterSubpageLayout and the button hiding of addSubpage when a subpage closes.
	 */
	private void restoreToolbarDefaults() {
		setTimelineVisible(true);
		setSubpageControls(true);
		toolbarBackgroundView.setBackgroundResource(R.color.black);
		toolbarAdapter.setHighlighted(false);
		toolbarAdapter.notifyDataSetChanged();
		setUndoEnabled(true);
		setFullscreenButtonVisible(true);
	}

	/**
	 * While a bar with its own title is open, back, settings and next are hidden, undo and
	 * fullscreen are off and the tool bar is drawn highlighted.
	 */
	private void setTitleBar(String title) {
		mBackButton.setVisibility(View.INVISIBLE);
    settingsButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		topBar.setBackgroundResource(R.color.background_grey);
		updateProButton();
		topBarArrow.setImageResource(R.drawable.drawable_timeline_triangle_grey);
		topBarTitle.setText(title);
		toolbarBackgroundView.setBackgroundResource(R.color.black);
		toolbarAdapter.setHighlighted(true);
		toolbarAdapter.notifyDataSetChanged();
		setUndoEnabled(false);
		setFullscreenButtonVisible(false);
	}

	/**
	 * The argument only decides timeline visibility; hideSubpage passes false, so tool subpages
	 * hide the timeline and text and audio trim keep it.
	 */
	private void enterSubpageLayout(boolean lowerTimeline) {
		setTimelineVisible(lowerTimeline);
		toolbarBackgroundView.setBackgroundResource(R.color.black);
		toolbarAdapter.setHighlighted(true);
		toolbarAdapter.notifyDataSetChanged();
	}

	private void closeVolumeFragment() {
		if (isVolumeShowing()) {
			closeFragment(volumeFragment);
			restoreTopBar();
		}
	}

	/**
	 * Only asks the presenter to refresh its clips; nothing else is written here.
	 */
	private void saveProject() {
		editPresenter.refreshClips();
	}

	/**
	 * Nothing opens when the audio editor has no current audio.
	 */
	private void showAudioBar() {
		if (soundBarFragment == null) {
			soundBarFragment = new SoundBarFragment();
		}

		AudioData audio = editPresenter.getAudioEditor().getAudio();
		if (audio != null) {
			// setArguments is called only the first time; later opens update the existing Bundle
			// in place so the reused fragment sees the new title, volume and type.
			boolean newFragment = soundBarFragment.getArguments() == null;
			Bundle args = newFragment ? new Bundle() : soundBarFragment.getArguments();
			args.putString("audio_data_title", audio.getTitle());
			args.putInt("audio_data_volume", audio.getVolume());
			args.putInt("audio_data_type", audio.getType());

			if (newFragment) {
				soundBarFragment.setArguments(args);
			}

			setTitleBar(audio.getTitle());
			showFragment(R.id.llBottomContainer, soundBarFragment);
		}
	}

	/**
	 * After 500 ms the clip is selected through selectClipAt, which deselects it if it is already
	 * the selected clip; with delay set its strip cell is redrawn too.
	 */
	private void scheduleClipRefresh(final int clipPosition, final boolean updateTimeline, final boolean delay) {
		mRootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToClip(clipPosition, updateTimeline);
				// clipsAdapter is checked again because the runnable runs later.
				if (delay && clipsAdapter != null) {
					clipsAdapter.notifyItemChanged(clipPosition);
				}
			}
		}, 500);
	}

	private void scrollToClip(int clipPosition, boolean updateTimeline) {
		selectClipAt(clipPosition, 1, updateTimeline);
	}

	private void selectClipAndScroll(int position) {
		selectClipAt(position, 1, true);
	}

	/**
	 * Action 2 only opens the clip's bar. Other actions toggle: a different clip is selected and
	 * played, the selected one is deselected. Action 0 also opens or closes its bar; action 1 does
	 * not. Positions outside the strip or a missing player are ignored.
	 */
	private void selectClipAt(int clipPosition, int action, boolean updateTimeline) {
		VideoClip selectedClip;
		VideoClip clip;
		if (videoPlayer != null) {
			if (clipPosition >= 0 && clipPosition < clipsAdapter.getClipCount()) {
				clip = clipsAdapter.getClips().get(clipPosition);
				selectedClip = editPresenter.getSelectedClip();
				if (action == 2) {
					handleClipSelection(null, clip);
					return;
				}
				if (selectedClip == null || clip != selectedClip) {
					videoPlayer.pause();
					// Uses the clip's order rather than the list position, which assumes the two
					// match.
					clipsAdapter.setSelectedPosition(clip.getOrder());
					editPresenter.selectClip(clip);
					mListClips.scrollToPosition(clipPosition);
				} else {
					clipsAdapter.setSelectedPosition(-1);
					editPresenter.clearSelectedClip();
				}
				Logger.event("Active clip id=%d  pos=%d", clip.getId(), clip.getOrder());
				if (action == 0) {
					handleClipSelection(selectedClip, clip);
				}
				// The drag callback's highlight follows the new selection, or -1 when the toggle
				// cleared it.
				clipsReorderAdapter.setSelectedPosition(!hasSelectedClip() ? -1 : clipPosition);
				// Runs on a background task; scrollToClipPosition posts its own view work, and
				// playback starts only when the selection changed.
				TaskRunner.execute(new Task<Boolean>() {
					@Override
					public Boolean doInBackground() throws Exception {
						try {
							if (selectedClip == null || clip != selectedClip) {
								scrollToClipPosition(clip, updateTimeline);
								videoPlayer.playClip(clip);
							}
						} catch (Exception ex) {
							Logger.error(ex);
							ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
						}
						return true;
					}
				});
			}
		}
	}

	/**
	 * Types 0 and 2 open the duration bar and type 1 the volume bar; other types open nothing.
	 * Tapping the clip that was already selected closes its bar instead.
	 */
	private void handleClipSelection(VideoClip selectedClip, VideoClip clip) {
		if (clip == null) return;
		if (clip.getType() == 0 || clip.getType() == 2) {
			if (selectedClip != null && clip == selectedClip) {
				closePhotoBar();
				return;
			}
			showPhotoBar(clip);
		} else if (clip.getType() == 1) {
			if (selectedClip != null && clip == selectedClip) {
				closeVolumeFragment();
				return;
			}
			showVolumeBar(clip);
		}
	}

	private void showPhotoBar(VideoClip clip) {
		if (photoBarFragment == null) {
			photoBarFragment = new PhotoBarFragment();
		}
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.llBottomContainer);
		Logger.debug("duration fragment  " + f);
		// The fragment is replaced only when the bottom container does not already hold a photo
		// bar.
		if (f == null || !(f instanceof PhotoBarFragment)) {
			String title;
			if (clip.isTransition()) {
				TransitionUtil.Type type = TransitionUtil.Type.fromClip(clip);
				// Line breaks in the transition's title are turned into spaces so it fits the
				// single-line title bar.
				String t = getString(type.getTitleRes()).replace("\n", " ");
				title = getString(R.string.edit_clip_transition_duration_title, t);
			} else {
				title = getString(R.string.edit_clip_photo_duration_title);
			}
			setTitleBar(title);
			photoBarFragment.setApplyOnRelease(false);
			photoBarFragment.setDuration(clip.getDuration());
			replaceFragment(R.id.llBottomContainer, photoBarFragment);
		}
	}

	/**
	 * The bar is set up with the clip's volume only when it is not already in the bottom
	 * container.
	 */
	private void showVolumeBar(VideoClip clip) {
		if (volumeFragment == null) {
			volumeFragment = new VideoClipVolumeFragment();
		}
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.llBottomContainer);
		if (f == null || !(f instanceof VideoClipVolumeFragment)) {
			volumeFragment.setVolume(clip.getVolume());
			setTitleBar(getString(R.string.edit_clip_volume_title));
			replaceFragment(R.id.llBottomContainer, volumeFragment);
		}
	}

	private void showWelcome() {
		topBarTitle.setText(com.qq.e.R.string.app_name);
		welcomeLayout.setVisibility(View.VISIBLE);
		updateProButton();
		settingsButton.setVisibility(View.GONE);
	}

	/**
	 * A toggle: an open picker is dismissed; otherwise playback pauses, the timeline selection
	 * clears and the picker opens with album and record actions.
	 */
	private void showVideoPicker() {
		if (isPickerShowing()) {
			pickerFragment.dismissPopup();
		} else {
			if (pickerFragment == null) {
				pickerFragment = new VideoPickerFragment();
			}
			if (videoPlayer != null) {
				videoPlayer.pause();
			}
			videoTimelineView.resetSelection();
			pickerFragment.setPickerListener(new VideoPickerFragment.VideoPickerListener() {
				@Override
				public void onAlbumSelected() {
					importClipFromGallery();
				}

				@Override
				public void onRecordSelected() {
					recordVideo();
				}
			});

			showFragment(R.id.llBottomContainer, pickerFragment);
		}
	}

	public void setClips(List<VideoClip> clips, int editMode) {
		clipsAdapter.setClips(clips, editMode);
		clipsAdapter.notifyDataSetChanged();
	}

	private void setupClipsList() {
		// Orientation 0 is horizontal; turning off change animations keeps cells from cross-fading
		// when frame loads call notifyItemChanged.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, 0, false);
		mListClips.setLayoutManager(layoutManager);
		mListClips.setHasFixedSize(true);
		((SimpleItemAnimator) mListClips.getItemAnimator()).setSupportsChangeAnimations(false);
		clipsAdapter = new VideoClipsAdapter(this);
		// The reorder callback wraps the same adapter, so drags move the adapter's own clip list.
		clipsReorderAdapter = new ClipsTouchCallback(clipsAdapter);
		clipsAdapter.setClickListener(new ClipClickListener() {
			@Override
			public void onClipClicked(int position, int action) {
				selectClipAt(position, action, true);
			}
		});
		final ItemTouchHelper touchHelper = new ItemTouchHelper(clipsReorderAdapter);
		touchHelper.attachToRecyclerView(mListClips);
		mListClips.setAdapter(clipsAdapter);
		clipsAdapter.setClipListener(new VideoClipsAdapter.ClipActionListener() {
			@Override
			public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
				touchHelper.startDrag(viewHolder);
			}

			@Override
			public void onItemSelected(int position) {
				// Only a clip other than the selected one is selected, because selectClipAndScroll
				// would deselect the current one.
				if(EditVideoActivity.this.editPresenter.getSelectedClip() == null || EditVideoActivity.this.editPresenter.getSelectedClip().getOrder() != position) {
					selectClipAndScroll(position);
				}
			}

			@Override
			public void onItemMoveFinished(int moveFrom, int moveTo) {
				// The moved clip stays highlighted at its new index when that index is inside the
				// strip; the presenter is given only the source index.
				if (moveTo < clipsAdapter.getClipCount()) {
					clipsReorderAdapter.setSelectedPosition(moveTo);
				}
				editPresenter.swapClip(moveFrom);
			}
		});
	}

	/**
	 * Undo starts disabled until the first edit; the block size comes from resources and is used
	 * by the adapter and by the tap filter.
	 */
	private void setupEditItems() {
    setUndoEnabled(false);
    final LinearLayoutManager layoutManager = new PrefetchLayoutManager(this, 0, false);
    mEditItemsRecyclerView.setLayoutManager(layoutManager);
    mEditItemsRecyclerView.setHasFixedSize(true);
    RecyclerViewHelper.setup(mEditItemsRecyclerView, 1);
    toolbarAdapter = new EditToolbarAdapter(new ItemClickListener() {

      @Override
      public void onItemClick(View v, int position) {
        if (videoPlayer != null) {
          videoPlayer.pause();
        }
        // With a block size of 4 and page 1 snapped, taps on positions 4 to 7 reach the presenter
        // and position 9 (9 / 4 = 2) is ignored.
        if (currentToolBlock == position / getResources().getInteger(R.integer.edit_video_toolbar_block_item_count)) {
          editPresenter.onToolbarItemClick(position, false);
        }
      }
    }, getResources().getInteger(R.integer.edit_video_toolbar_block_item_count));
    // Only the snap listener updates the active page and its dot.
    mEditItemsRecyclerView.setOnSnapListener(new OnSnapListener() {
      @Override
      public void snapped(int position) {
        toolbarBlockDotsView.setActiveDot(position);
        currentToolBlock = position;
      }
    });
    // this scroll listener is created but never registered
    new RecyclerView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int state) {
        super.onScrollStateChanged(recyclerView, state);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        View firstItem = layoutManager.findViewByPosition(firstVisiblePos);
        int snappedPos;
        if (dx >= 0 ? firstItem.getRight() - firstItem.getWidth() / 2 <= 0 : firstItem.getWidth() / 2 - firstItem.getRight() > 0) {
          snappedPos = firstVisiblePos + 1;
        } else {
          snappedPos = firstVisiblePos;
        }
        if (snappedPos != firstVisibleItem) {
          firstVisibleItem = snappedPos;
          toolbarAdapter.onPageScrolled(firstVisibleItem);
          toolbarAdapter.notifyDataSetChanged();
          Logger.debug("====!!! firstVisiblePos=" + firstVisiblePos + " " + firstVisibleItem);
        }
      }
    };
    editPresenter.initToolbar();
  }

	private int firstVisibleItem = 0;

	/**
	 * Only the release of the thumb seeks; progress is exchanged with the player as a percentage,
	 * as in updateFullscreenSeek.
	 */
	private void setupFullscreenSeekBar() {
		fullscreenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				if (videoPlayer != null) {
					int p = seekBar.getProgress();
					videoPlayer.setPositionInPercentage(p, false);
					fullscreenSeekBar.setProgress(p);
					updateFullscreenTime();
				}
			}
		});
	}

	/**
	 * Start and end margins are half the screen width, e.g. 540 px on a 1080 px screen, so the
	 * first and last frames can scroll to the screen's middle.
	 */
	private void setupVideoTimeline() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int startMargin = size.x / 2;
		timelineAdapter = new VideoTimelineAdapter();
		timelineAdapter.setStartMargin(startMargin);
		timelineAdapter.setEndMargin(startMargin);
		bubbleManager = new BubbleManager();
		videoTimelineView.setDrawMarkers(true);
		videoTimelineView.setFirstCellMarginLeft(startMargin);
		videoTimelineView.setLastCellMarginRight(startMargin);
		videoTimelineView.setInCountableWidth(size.x);
		videoTimelineView.setAdapter(timelineAdapter);
		videoTimelineView.setBubbleManager(bubbleManager);
		// Selecting a bubble selects its item in the presenter, deselecting removes the item
		// through the presenter, and dragging passes the new start margin to it.
		videoTimelineView.addBubbleListener(new VideoTimelineView.BubbleListener() {
			public void onBubbleSelected(TimelineItem bubble) {
				editPresenter.setSelectedItem(bubble, true);
			}

			public void onBubbleDeselected(TimelineItem bubble) {
				editPresenter.removeTimelineItem(bubble);
			}

			public void onBubbleMoved(TimelineItem bubble, float startMargin) {
				editPresenter.moveItem(bubble, startMargin);
			}
		});
		// Values above 100 are clamped before the player seeks.
		videoTimelineView.setOnPlayerSeekBarListener(v -> {
      if (videoPlayer != null) {
        videoPlayer.setPositionInPercentage(v > 100 ? 100 : v, true);
      }
		});
		// While a subtitle is selected every touch goes to the player. Otherwise a touch inside
		// the timeline band goes to the timeline only; a move outside it goes to the player only;
		// other actions outside it go to both.
		playerContainer.setTouchableFrameLayoutListener((event, playerInTimelineBoundary, touchX) -> {
			if (videoPlayer != null) {
				if (editPresenter.isSubtitleSelected()) {
					videoPlayer.dispatchTouchEvent(event);
					return;
				}
				if (!playerInTimelineBoundary || videoTimelineView.getVisibility() != View.VISIBLE) {
					videoPlayer.dispatchTouchEvent(event);
				}
				if ((playerInTimelineBoundary || event.getAction() != MotionEvent.ACTION_MOVE)
					&& videoTimelineView.getVisibility() == View.VISIBLE) {
					// The event is moved to the timeline's y so the timeline treats it as a touch
					// on itself at the same x.
					event.setLocation(touchX, videoTimelineView.getY());
					videoTimelineView.dispatchTouchEvent(event);
				}
			}
		});
	}

	/**
	 * Once frames arrive the player's clip list is rebuilt and the clip selected, which deselects
	 * it instead if it was already selected.
	 */
	public void refreshVideoClip(VideoClip clip) {
		requestFrames(new EditVideoPresenter.FramesLoadedListener() {
			@Override
			public void onFramesLoaded(List<VideoFrame> frames, List<TimelineItem> timeline, float[] positions) {
				applyFrames(frames, timeline, positions);
				saveProject();
				if (videoPlayer != null) {
					videoPlayer.rebuildClipList();
					selectClipAndScroll(clip.getOrder());
				}
			}
		});
		setUndoEnabled(true);
	}

	/**
	 * The project is refreshed from storage before the adapters and player rebuild, and after the
	 * frame reload the edited clip is selected without moving the timeline.
	 */
	public void refreshClipAfterEdit(VideoClip editedClip) {
		if (project != null) {
			try {
				project.refresh();
			} catch (Exception ex) {
				Logger.error(ex);
				ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
			}
		}
		saveProject();
		timelineAdapter.notifyDataSetChanged();
		videoPlayer.rebuildClipList();
		setUndoEnabled(true);
		requestFrames(new EditVideoPresenter.FramesLoadedListener() {
			@Override
			public void onFramesLoaded(List<VideoFrame> frames, List<TimelineItem> timeline, float[] positions) {
				applyFrames(frames, timeline, positions);
				scrollToClip(editedClip.getOrder(), false);
			}
		});
	}

	private synchronized void refreshTimelineUi() {
		requestFrames((frames, timeline, positions) -> EditVideoActivity.this.applyFrames(frames, timeline, positions));
	}

	/**
	 * Sets up the editor's sound callbacks, hides the editor for an empty project, shows the
	 * welcome view on error or else warns about missing photo files, and finally imports any
	 * shared media.
	 */
	public void onProjectReady(boolean showError) {
		project = editPresenter.getProject();
		// Sorted lists go to setSortedMusicList and other collections to setAudioList; both are
		// dropped while no player exists.
		editPresenter.getClipEditor().setListener(new AudioTrackEditor.SoundListener() {
			public void onSoundsChanged(List<AudioData> sounds) {
        if (videoPlayer != null) {
          videoPlayer.setSortedMusicList(sounds);
        }
			}

			public void onSoundsChanged(Collection<AudioData> sounds) {
        if (videoPlayer != null) {
          videoPlayer.setAudioList(sounds);
        }
			}
		});
		if (project == null || project.getClipList().size() == 0) {
			setEditorVisible(false);
		}
		if (showError) {
			showWelcome();
		} else {
			checkMissingPhotos();
			saveProject();
		}
		handleSharedIntent();
	}

	private void checkMissingPhotos() {
		if (project != null && !project.existsAllPhotoClips()) {
			DialogHelper.showMessage(this, R.string.error, R.string.edit_image_not_found, null);
		}
	}

	/**
	 * Without a player only the project field changes. Otherwise the player reloads the project,
	 * selection clears, and once frames load the player is moved to the timeline's current
	 * percentage.
	 */
	public void onProjectLoaded(boolean startRestore) {
		project = editPresenter.getProject();
		if (videoPlayer == null) {
			return;
		}
		videoPlayer.loadProject(editPresenter.getProject());
		videoPlayer.stopPlayback();
		videoPlayer.attachPlayer();
		if (startRestore) {
			resetPlayerVisibility();
		}
		clipsAdapter.setSelectedPosition(-1);
		editPresenter.clearSelectedClip();
		setEditorVisible(editPresenter.getProject().hasClips());
		requestFrames(new EditVideoPresenter.FramesLoadedListener() {
			@Override
			public void onFramesLoaded(List<VideoFrame> frames, List<TimelineItem> timeline, float[] positions) {
				applyFrames(frames, timeline, positions);
				if (editPresenter.getProject().hasClips()) {
					videoTimelineView.post(new Runnable() {
						public void run() {
							if (videoPlayer == null) {
								return;
							}
							try {
								// The seek is split over two posts: first the player seeks and the
								// timeline records the value as notified, then the position is set
								// and the timeline synced.
								final float p = videoTimelineView.getPositionInPercentage();
								videoPlayer.seekToPercent(p);
								videoTimelineView.setLastNotifiedPercentage(p);
								videoTimelineView.post(new Runnable() {
									public void run() {
										if (videoPlayer != null) {
											videoPlayer.setPositionInPercentage(p, false);
											videoTimelineView.syncPosition();
										}
									}
								});
							} catch (Exception ex) {
								Logger.error(ex);
								ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
							}
						}
					});
				}
			}
		});
	}

	/**
	 * The duration is set before the presenter loads so the timeline matches the current project;
	 * a null callback only reloads frames.
	 */
	private synchronized void requestFrames(EditVideoPresenter.FramesLoadedListener callback) {
		if (project != null) {
			videoTimelineView.setVideoDuration(project.getDuration());
		}
		editPresenter.loadFrames(callback);
	}

	/**
	 * Frame cells, bubble items and bubble positions are replaced together from one load.
	 */
	private void applyFrames(List<VideoFrame> frames, List<TimelineItem> timeline, float[] positions) {
		timelineAdapter.setFrames(frames);
		timelineAdapter.notifyDataSetChanged();
		bubbleManager.setItems(timeline);
		bubbleManager.setPositions(positions);
	}

	/**
	 * Like the other subpage openers: save the state, hide the timeline, give the fragment the
	 * player and add it; this one needs no timeline selection and an editable selected clip.
	 */
	public void openAdjustDisplay(int effect) {
		if (hasNoSelection() && hasSelectedClip() && isSelectedClipEditable()) {
			saveCurrentState();
			hideSubpage();
			BaseEditFragment fragment = AdjustDisplayFragment.newInstance(effect);
			fragment.setPlayerView(videoPlayer);
			openSubpage(fragment);
		}
	}

	/**
	 * Frame processing is paused while the subpage is open; onResume calls resumeFrameProcessing
	 * again.
	 */
	public void openSpeedVideo(int speed) {
		if (editPresenter.canTrim()) {
			saveCurrentState();
			editPresenter.pauseFrameProcessing();
			hideSubpage();
			BaseEditFragment fragment = SpeedVideoFragment.newInstance(speed);
			fragment.setPlayerView(videoPlayer);
			openSubpage(fragment);
		}
	}

	public void openResize(int resize) {
		// The presenter alone decides whether the selected clip may be resized.
		if (editPresenter.canEditSelectedClip()) {
			saveCurrentState();
			hideSubpage();
			BaseEditFragment fragment = ResizeVideoFragment.newInstance(resize);
			fragment.setPlayerView(videoPlayer);
			openSubpage(fragment);
		}
	}

	public void openTiltShift(int blur) {
		if (hasNoSelection() && hasSelectedClip() && isSelectedClipEditable()) {
			saveCurrentState();
			hideSubpage();
			BaseEditFragment fragment = TiltShiftFragment.newInstance(blur);
			fragment.setPlayerView(videoPlayer);
			openSubpage(fragment);
		}
	}

	public void showErrorDialog(int messageId) {
		DialogHelper.showMessage(this, messageId, null);
	}

	/**
	 * No guard here; the caller passes the position to trim.
	 */
	public void openTrimVideo(int selectedPosition) {
		saveCurrentState();
		editPresenter.pauseFrameProcessing();
		hideSubpage();
		BaseEditFragment fragment = TrimVideoFragment.newInstance(selectedPosition);
		fragment.setPlayerView(videoPlayer);
		openSubpage(fragment);
	}

	/**
	 * Ignored in fullscreen; the selected audio is also stored in VideoProjectScope, and the
	 * timeline stays visible unlike the other tool subpages.
	 */
	public void openAudioTrim(AudioData selectedAudio) {
		if (!isFullscreen()) {
			editPresenter.getAudioEditor().hide();
			editPresenter.getAudioEditor().setAudio(selectedAudio);
			VideoProjectScope.getInstance().setSelectedAudio(selectedAudio);
			closeFragment(soundBarFragment);
			saveCurrentState();
			enterSubpageLayout(true);
			BaseEditFragment fragment = TrimSoundFragment.newInstance(selectedAudio.getId());
			fragment.setPlayerView(videoPlayer);
			openSubpage(fragment);
		}
	}

	/**
	 * true makes the fullscreen, delete and undo buttons visible; false makes them invisible.
	 */
	private void setSubpageControls(boolean hide) {
		setFullscreenButtonVisible(hide);
		setEditActionsVisible(hide);
	}

	private void setFullscreenButtonVisible(boolean visible) {
		fullscreenVideoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void setEditActionsVisible(boolean visible) {
		deleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		undoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Does nothing without a player; switching hides the video surface, re-anchors the player in
	 * the constraint layout and swaps the visibility of all surrounding controls.
	 */
	public void setFullscreen(boolean fullscreen) {
		if (videoPlayer == null) {
			return;
		}
		this.fullscreen = fullscreen;
		beginLayoutTransition(fullscreenBarLayout);
		videoPlayer.getSurfaceView().setShowVideo(false);

		ConstraintSet constraints = new ConstraintSet();
		constraints.clone(mRootView);

		// Fullscreen pins the player to the parent's top and bottom; otherwise it sits below the
		// top bar with a timeline-height margin and above the dots view.
		if(fullscreen) {
			constraints.connect(playerContainer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
			constraints.connect(playerContainer.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
		} else {
			constraints.connect(playerContainer.getId(), ConstraintSet.TOP, topBar.getId(), ConstraintSet.BOTTOM, getResources().getDimensionPixelSize(R.dimen.edit_video_timeline_height));
			constraints.connect(playerContainer.getId(), ConstraintSet.BOTTOM, toolbarBlockDotsView.getId(), ConstraintSet.TOP, 0);
		}

		constraints.applyTo(mRootView);
		if (!fullscreen) {
			fullscreenBarLayout.setVisibility(View.GONE);
		}
    addClipButton.setVisibility(fullscreen ? View.INVISIBLE : View.VISIBLE);
    setTopBarVisible(!fullscreen);
    setToolbarVisible(!fullscreen);
    setTimelineVisible(!fullscreen);
    Logger.debug("is in full screen: %s", fullscreen);
    // Sensor rotation is allowed 500 ms after entering fullscreen; leaving locks portrait at once.
    if (fullscreen) {
      playerContainer.postDelayed(new Runnable() {
        @Override
        public void run() {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
      }, 500);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // The buttons and orientation are updated after the new layout, and the player is checked
    // again inside the post.
    if (videoPlayer != null) {
      videoPlayer.post(new Runnable() {
        @Override
        public void run() {
          setSubpageControls(!fullscreen);
          if (videoPlayer != null) {
            videoPlayer.updateOrientation();
          }
        }
      });
    }
	}

	/**
	 * The fullscreen bar is shown right away only when playback is paused; during playback
	 * onPlaybackStopped shows it later.
	 */
	private void expandToFullscreen() {
		Logger.event("expandVideoToFullscreen");
		setFullscreen(true);
		if (videoPlayer != null && videoPlayer.getPlayer() != null && !videoPlayer.getPlayer().isPlaying()) {
			updateFullscreenSeek();
			fullscreenBarLayout.setVisibility(View.VISIBLE);
		}
	}

	private void updateFullscreenSeek() {
		fullscreenSeekBar.setProgress(videoPlayer.getAbsolutePercentTime());
		updateFullscreenTime();
	}

	/**
	 * The left label shows the elapsed time and the right one the remaining time, the project
	 * duration minus the current time.
	 */
	private void updateFullscreenTime() {
		fullscreenTimeLeftTextView.setText(TimeFormatter.formatTime(videoPlayer.getAbsoluteCurrentTime()));
		fullscreenTimeRightTextView.setText(TimeFormatter.formatTime(editPresenter.getProject().getDuration() - videoPlayer.getAbsoluteCurrentTime()));
	}

	/**
	 * Without a bubble only the overlay is shown; with one it is selected on the timeline and the
	 * text editor subpage opens.
	 */
	public void applySubtitleBubble(SubtitleData subtitle, TimelineItem bubble) {
		applySubtitle(subtitle);
		if (bubble != null) {
			applyBubble(bubble);
			videoPlayer.setSubtitleEditMode(true);
			showSubtitleEditor();
		}
	}

	public void applySubtitle(SubtitleData subtitle) {
		if (videoPlayer != null) {
			videoPlayer.setSubtitle(subtitle);
		}
	}

	/**
	 * Shown only when the welcome view is hidden, the user is not pro and settings is visible, so
	 * setTitleBar and showWelcome both end up hiding it.
	 */
	private void updateProButton() {
		if (welcomeLayout.getVisibility() != View.VISIBLE) {
			boolean visible = !ProChecker.isPro(VideoshopApp.from(this).getAppContext())
				&& settingsButton.getVisibility() == View.VISIBLE;
			proButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		} else {
			proButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Clip selection is cleared first so the text subpage does not sit over an open clip bar.
	 */
	public void openSubtitleEditor(SubtitleData subtitle) {
		resetClipSelection();
		applySubtitle(subtitle);
		videoPlayer.setSubtitleEditMode(true);
		showSubtitleEditor();
	}

	/**
	 * The result carries the recordings as JSON under "recordings"; nothing happens when it does
	 * not parse or no project is loaded.
	 */
	private void handleRecordingResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		Recordings recordings = Recordings.fromJson(data.getStringExtra("recordings"));
		if (recordings == null || project == null) {
			return;
		}

		// The player is released before AddRecordingsTask inserts the clips after the selected
		// one, and the task reports back through this activity.
		releasePlayer();
		AddRecordingsTask task = new AddRecordingsTask(this, project, getInsertPosition());
		task.setRecordings(recordings.getList());
		task.setListener(this);
		task.execute(new Void[0]);
	}

	/**
	 * Settings may change the project, so it is reloaded before the tool bar, timeline and clips
	 * are refreshed.
	 */
	private void applySettingsResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("updated settings");
		try {
			project.refresh();
		} catch (Exception ex) {
			Logger.error(ex);
			ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
		}
		editPresenter.reloadToolbar();
		syncTimelineState();
		saveProject();
	}

	/**
	 * The gallery returns the ids of imported clips and a photos flag in
	 * "videoshop_gallery_bundle"; the project is reloaded first so the new clips are in its list.
	 */
	private void handleGalleryResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle = data.getBundleExtra("videoshop_gallery_bundle");
		ArrayList<Integer> videoIds = bundle.getIntegerArrayList("videoshop_gallery_videos");
		boolean photos = bundle.getBoolean("videoshop_gallery_photos");
		try {
			project.refresh();
		} catch (SQLException ex) {
			Logger.error(ex);
			ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
		}
		// No ids means nothing was picked: the picker reopens only for a project that still has no
		// clips.
		if (videoIds == null) {
			if (!project.hasClips()) {
				showVideoPicker();
			}
			return;
		}
		// A project that is still empty is deleted and the import ends.
		if (removeEmptyProject()) {
			return;
		}
		// The added clips are gathered in project order by matching ids.
		List<VideoClip> clips = new ArrayList<>();
		for (VideoClip clip : project.getClipList()) {
			if (videoIds.contains(clip.getId())) {
				clips.add(clip);
			}
		}
		onClipsAdded(clips, photos);
	}

	/**
	 * Maps a time to a fraction of the timeline: the clip under the time is found by percentage,
	 * and each clip spans (duration / 2000) + 1 cells after its framesBefore cells.
	 */
	private float timeToFrameFraction(float seconds) {
		int[] markers = videoPlayer.positionToClip((100 * seconds) / project.getDuration());
		VideoClip clip = clipsAdapter.getClips().get(markers[0]);
		// Example: 20 cells in all, a clip with 6 cells before it and a duration of 4000 spans 3
		// cells; halfway through it gives 6/20 + 0.5 × 3/20 = 0.375.
		float interpolation = (seconds - clip.getSecondsBefore()) / clip.getDuration();
		return clip.getFramesBefore() / (float) project.getVideoFramesCount() +
			(interpolation * ((clip.getDuration() / 2000) + 1)) / project.getVideoFramesCount();
	}

	/**
	 * Returns -1 without a player.
	 */
	public float getTimelineX(float seconds) {
		if (videoPlayer != null) {
			return timeToFrameFraction(seconds) * videoTimelineView.getMaxX();
		}
		return -1.0F;
	}

	public long getTimeAtPercentage(float percentage) {
		if (videoPlayer != null) {
			// Values of 99.99 and up snap to 100 so the end of the bar maps to the project's end.
			float percent = percentage >= 99.99 ? 100.0F : percentage;
			int[] position = videoPlayer.positionToClip(percent);
			// Adds the two offsets positionToClip returns; -1 is returned without a player.
			return position[1] + position[2];
		}
		return -1L;
	}

	/**
	 * The player rebuilds its clips and refreshes the surface; the playing clip only has its
	 * texture rotated, while another clip is scrolled to and played.
	 */
	public void applyClipChange(VideoClip clip) {
		videoPlayer.rebuildClipList();
		videoPlayer.getSurfaceView().requestRefresh();
		VideoClip playClip = getCurrentVideoClip();
		if (playClip != null) {
			if (playClip.getId() == clip.getId()) {
				videoPlayer.rotateTexture(clip.getRotateAngle());
			} else {
				try {
					scrollToClipPosition(clip, false);
					videoPlayer.playClip(clip);
				} catch (Exception ex) {
					Logger.error(ex);
					ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
				}
			}
		}
		syncTimelineState();
		editPresenter.getClipEditor().reloadAndNotify();
		setUndoEnabled(true);
	}

	/**
	 * A disabled undo button stays visible at 40 % opacity.
	 */
	public void setUndoEnabled(boolean enabled) {
		undoButton.setEnabled(enabled);
		undoButton.setAlpha(enabled ? 1.f : 0.4f);
	}

	/**
	 * Ignored without a player; the clip is reselected 500 ms later with its strip cell redrawn.
	 */
	public void focusClip(final VideoClip clip) {
		if (videoPlayer != null) {
			videoPlayer.stopPlayback();
			setUndoEnabled(true);
			applyEdits();
			scheduleClipRefresh(clip.getOrder(), true, true);
		}
	}

	/**
	 * When the clip is played and scroll is set, it is selected again after 500 ms without
	 * redrawing its cell.
	 */
	public void reloadClip(VideoClip clip, boolean scroll) {
		applyEdits();
		try {
			videoPlayer.playClip(clip);
		} catch (Exception ex) {
			Logger.error(ex);
			ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
		}
		if (scroll) {
			scheduleClipRefresh(clip.getOrder(), true, false);
		}
	}

	/**
	 * The subtitle overlay is always cleared; a subtitle bubble also stops playback and closes the
	 * text subpage, an audio bubble closes the sound bar.
	 */
	public void removeBubble(TimelineItem bubble) {
		if (videoPlayer != null) {
			videoPlayer.setSubtitle(null);
			videoPlayer.setSubtitleEditMode(false);
		}
		if (bubble != null) {
			if (bubble.isSubtitle()) {
				if (videoPlayer != null) {
					videoPlayer.stopPlayback();
				}
				closeAddText();
			} else if (bubble.isAudio()) {
				closeSoundBar();
			}
			// The item is taken out of the manager's list directly and the timeline redrawn.
			bubbleManager.getItems().remove(bubble);
			videoTimelineView.invalidate();
		}
	}

	/**
	 * The old timeline selection is cleared first; subtitle bubbles stop playback before being
	 * selected.
	 */
	public void selectBubble(TimelineItem bubble) {
		videoTimelineView.resetSelection();
		if (bubble != null) {
			if (bubble instanceof SubtitleItem) {
				videoPlayer.stopPlayback();
			}
			videoTimelineView.addBubble(bubble);
			editPresenter.setSelectedItem(bubble, false);
		}
	}

	public void alertDialog(int titleId, int msgId) {
		DialogHelper.showMessage(this, titleId, msgId, null);
	}

	/**
	 * Uses GONE, so hiding the timeline also frees its space.
	 */
	public void setTimelineVisible(boolean visible) {
		int visibility;
		if (visible) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		videoTimelineView.setVisibility(visibility);
		topBarArrow.setVisibility(visibility);
		timelinePositionTextView.setVisibility(visibility);
	}

	/**
	 * The listener makes the player follow the timeline's seek, with fractions above 100 clamped.
	 */
	public void seekToFraction(float seconds) {
		if (videoPlayer != null) {
			videoTimelineView.seekToWithListener(timeToFrameFraction(seconds), fraction -> {
				if (videoPlayer != null) {
					videoPlayer.setPositionInPercentage(fraction > 100 ? 100 : fraction, false);
				}
			});
		}
	}

	public void seekTimelineTo(float seconds) {
		if (videoPlayer != null) {
			videoTimelineView.seekTo(timeToFrameFraction(seconds));
		}
	}

	/**
	 * Play mode is on only around the clip switch; the position is kept when scrollPosition
	 * differs from the clip's order.
	 */
	public void seekToClipAt(final VideoClip clip, int scrollPosition) {
		if (clip == null) {
			return;
		}
		setUndoEnabled(true);
		videoTimelineView.setPlayMode(true);
		videoPlayer.rebuildClipList();
		try {
			videoPlayer.playClipKeepPosition(clip, scrollPosition == clip.getOrder() ? false : true);
		} catch (Exception e) {
			Logger.error(e);
			ErrorReporter.getInstance().report(e, EditVideoActivity.class.getSimpleName());
		}
		videoTimelineView.setPlayMode(false);
		requestFrames(new EditVideoPresenter.FramesLoadedListener() {
			@Override
			public void onFramesLoaded(List<VideoFrame> frames, List<TimelineItem> timeline, float[] positions) {
				applyFrames(frames, timeline, positions);
				scrollToClipPosition(clip, false);
			}
		});
	}

	/**
	 * Moves the timeline with playback using the same cell formula as timeToFrameFraction, but
	 * with the timeline's item count.
	 */
	private void syncTimelinePosition() {
		if (videoPlayer != null && videoPlayer.getActiveVideoClip() != null) {
			float elapsed = ((float) videoPlayer.getPlayer().getCurrentPosition() / videoPlayer.getPlayer().getDuration());
			VideoClip activeClip = videoPlayer.getActiveVideoClip();
			// Example: 20 items, 6 cells before the active clip, a duration of 4000 (3 cells) and
			// half played gives 0.375, i.e. 37.5 %.
			final float value = (activeClip.getFramesBefore()) / (float) videoTimelineView.getItemCount() +
				(((activeClip.getDuration() / 2000) + 1) * elapsed) / (float) videoTimelineView.getItemCount();
			// A value behind the last notified percentage is skipped, so after a seek to 40 % a
			// stale 37.5 % update does not pull the timeline back.
			if (value * 100 < videoTimelineView.getLastNotifiedPercentage()) {
				Logger.debug("additional skip of notifying seekbar ");
			} else {
				videoTimelineView.seekToPercentage(value);
			}
		}
	}

	/**
	 * The clip's start as a fraction of all cells; smooth uses the animated seek, otherwise an
	 * instant scroll.
	 */
	private void scrollToClipPosition(VideoClip clip, boolean smooth) {
		float fraction = (float) clip.getFramesBefore() / videoTimelineView.getItemCount();
		Logger.debug("getFramesBefore " + clip.getFramesBefore() + " count" + videoTimelineView.getItemCount() + " val=" + fraction);
		// Posted because callers such as the background task in selectClipAt are not on the UI
		// thread.
		videoTimelineView.post(new Runnable() {
			@Override
			public void run() {
				if (smooth) {
					videoTimelineView.seekToPercentage(fraction);
				} else {
					videoTimelineView.scrollToFraction(fraction, 0);
				}
			}
		});
	}

	/**
	 * The clip's bars close before the presenter deletes the selected clip.
	 */
	private void resetAfterDelete() {
		closePhotoBar();
		closeVolumeFragment();
		editPresenter.deleteSelectedClip();
	}

	public void resetTimelineSelection(boolean scroll) {
		if (scroll) {
			videoTimelineView.resetSelection();
		}
	}

	/**
	 * Playback stops whether or not the selection is cleared.
	 */
	public void resetTimelineAndPlayer(boolean scroll) {
		if (scroll) {
			videoTimelineView.resetSelection();
		}
		videoPlayer.stopPlayback();
	}

	/**
	 * Only the strip highlight and bars are cleared here; the presenter's selected clip is not
	 * changed.
	 */
	public void resetClipSelection() {
		clipsAdapter.setSelectedPosition(-1);
		closePhotoBar();
		closeVolumeFragment();
		if (videoPlayer != null && videoPlayer.getPlayer().isPlaying()) {
			videoPlayer.pause();
		}
	}

	public void setRestoreClip(boolean restore) {
		restoreClipPending = restore;
	}

	/**
	 * Opens only when a subtitle is being edited; the result on code 7 goes to
	 * applySubtitleResult.
	 */
	public void openSubtitleSettings() {
		SubtitleEditor subtitleEditor = editPresenter.getSubtitleEditor();
		if (subtitleEditor.hasCurrentSubtitle()) {
			saveCurrentState();
			Intent intent = new Intent(this, SubtitleSettingsActivity.class);
			intent.putExtra("subtitle_id", subtitleEditor.getCurrentSubtitle().getId());
			startActivityForResult(intent, 7);
		}
	}

	/**
	 * The edited clip's strip cell and all frames are redrawn; the playing clip is rotated in
	 * place, another clip is scrolled to and played.
	 */
	public void onClipEdited(VideoClip clip) {
		clipsAdapter.notifyItemChanged(clip.getOrder());
		timelineAdapter.notifyDataSetChanged();
		setUndoEnabled(true);
		VideoClip c = getCurrentVideoClip();
		if (c != null) {
			if (c.getId() == clip.getId()) {
				videoPlayer.rotateTexture(clip.getRotateAngle());
			} else {
				try {
					scrollToClipPosition(clip, false);
					videoPlayer.playClip(clip);
				} catch (Exception e) {
					Logger.error(e);
					ErrorReporter.getInstance().report(e, EditVideoActivity.class.getSimpleName());
				}
			}
		}
	}

	/**
	 * A failed reload is logged and reported, and the timeline and clips are still refreshed.
	 */
	public void refreshProject(boolean refreshTimeline) {
		if (project != null) {
			try {
				project.refresh();
			} catch (Exception ex) {
				Logger.error(ex);
				ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
			}
		}
		if (refreshTimeline) {
			syncTimelineState();
		}
		saveProject();
	}

	public void setTimelineMode(boolean picker) {
		videoTimelineView.setAudioMode(picker);
		if (picker) {
			if (bubbleManager.getSelectedItem() != null) {
				// The selected item's getHeight divided by the item count gives the fraction used
				// for the scroll and, times 100, for the player's position.
				float fraction = bubbleManager.getSelectedItem().getHeight() / videoTimelineView.getItemCount();
				videoTimelineView.scrollToFraction(fraction, 0);
				videoPlayer.setPositionInPercentage(fraction * 100, true);
			}
		} else {
			// Leaving audio mode clears the editor's audio and the position listener.
			editPresenter.getAudioEditor().setAudio(null);
			videoTimelineView.setTimelinePositionChangedListener(null);
		}
	}

	public void onCancel() {
		finish();
	}

	/**
	 * Only opens when the subtitle editor has a current subtitle; a new fragment is made each time
	 * and the timeline stays visible.
	 */
	private void showSubtitleEditor() {
		if (editPresenter.getSubtitleEditor().getCurrentSubtitle() != null) {
			saveCurrentState();
			enterSubpageLayout(true);
			this.addTextFragment = new AddTextFragment();
			this.addTextFragment.setSubtitle(editPresenter.getSubtitleEditor().getCurrentSubtitle());
			this.addTextFragment.setPlayerView(videoPlayer);
			// Added without animation and with the subpage buttons shown, then undo and fullscreen
			// are turned off while text is edited.
			addSubpage(this.addTextFragment, true, false);
			this.setUndoEnabled(false);
			this.setFullscreenButtonVisible(false);
		}
	}

	/**
	 * The notified percentage is reset to 0 so syncTimelinePosition is not blocked on the next
	 * playback, and the timeline moves smoothly back to the first clip.
	 */
	@Override
	public void onPlaybackCompleted() {
		this.videoTimelineView.setPlayMode(false);
		this.videoTimelineView.setLastNotifiedPercentage(0.0f);
		VideoClip clip = this.editPresenter.getClipAt(0);
		if (clip != null) {
			this.scrollToClipPosition(clip, true);
		}
	}

	/**
	 * Keeps the screen on during playback; onPlaybackStopped clears the flag.
	 */
	@Override
	public void onTimeUpdate(final int position) {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.videoTimelineView.resetSelection();
		this.videoTimelineView.setPlayMode(true);
		// At position 0 the notified percentage resets so the timeline can follow from the start
		// again.
		if (position == 0) {
			this.videoTimelineView.setLastNotifiedPercentage(0.0f);
		}

		if (this.isFullscreen()) {
			this.fullscreenBarLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The clip offset plus the position inside the clip gives the project time shown in the label.
	 */
	@Override
	public void onPositionChanged(int position, int offset, boolean seeking) {
		int time = offset + position;
		timelinePositionTextView.setText(TimeFormatter.formatMillis(time));
		videoTimelineView.notifyTimelinePosition(time);
		// During a seek the timeline is not moved by playback updates.
		if (!seeking) {
			syncTimelinePosition();
		}
	}

	/**
	 * With clips, the player is rebuilt, an open picker closed and, once frames load, the first
	 * added clip is selected after 500 ms.
	 */
	@Override
	public void onClipsAdded(List<VideoClip> clips, boolean error) {
		if (!this.project.hasClips()) {
			this.hideEditorControls();
		} else {
			this.initPlayerWithClip(null);
			if (this.isPickerShowing()) {
				this.showVideoPicker();
			}

			this.requestFrames((frames, timeline, positions) -> {
              applyFrames(frames, timeline, positions);
              if (clips.size() > 0) {
                scheduleClipRefresh(clips.get(0).getOrder(), false, false);
              }
			});
			this.setUndoEnabled(editPresenter.canUndo());
		}

		// The editor reloads and the presenter imports the clips whether or not the project has
		// clips.
		editPresenter.getClipEditor().reload();
		editPresenter.importClips(clips);
		// needsMediaRefresh is cleared so the next onResume does not refresh again, and a saved
		// clip id of 0 makes restorePlayerClip skip the old position.
		this.needsMediaRefresh = false;
		this.savedClipId = 0;
	}

	/**
	 * Reloads the project, builds the player and switches from welcome to edit mode with the back
	 * button shown.
	 */
	private void initPlayerWithClip(VideoClip clip) {
		try {
			project.refresh();
		} catch (SQLException ex) {
			Logger.error(ex);
			ErrorReporter.getInstance().report(ex, EditVideoActivity.class.getSimpleName());
		}
		Logger.event("initPlayer(clip)");
		initPlayer(clip);
		hideWelcome();
		setEditorVisible(true);
		setBackVisible(true);
		saveProject();
	}

	/**
	 * After layout the current fullscreen state is applied again and the player is published to
	 * the shared player holder.
	 */
	public void initPlayer(VideoClip clip) {
		Logger.debug("Init Player");
		createVideoPlayerView(clip, null);
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				setFullscreen(isFullscreen());
				VideoProjectScope.getInstance().getPlayerHolder().setPlayer(videoPlayer);
			}
		});
	}

	/**
	 * Any old player view is removed from the container first; without a listener the default one
	 * reloads the clip editor once the player is initialised.
	 */
	public void createVideoPlayerView(VideoClip clip, VideoPlayerView.PlayerStateListener listener) {
		Logger.debug("createVideoPlayerView");
		playerController = new PlayerController();
		videoPlayer = new VideoPlayerView(this);
		videoPlayer.loadProject(project);
		videoPlayer.setPlayerController(playerController);
		videoPlayer.setTimerNotifyTime(17);
		videoPlayer.setClip(clip);
		videoPlayer.setGlPlayerListener(this);
		videoPlayer.setVideoTouchHandler(new VideoTouchHandler(videoPlayer));
		videoPlayer.setVideoPlayerViewListener(listener == null ? new VideoPlayerView.PlayerStateListener() {
			@Override
			public void onPlayerInitialized() {
				editPresenter.getClipEditor().reload();
			}

			@Override
			public void onPlayerPrepared() {
			}
		} : listener);
		playerContainer.removeAllViews();
		playerContainer.addView(videoPlayer);
		videoPlayer.attachPlayer();
		// Posted so the saved clip is restored after the new view is attached and laid out.
		mRootView.post(() -> restorePlayerClip());
	}

	/**
	 * Each adapter item is as wide as the screen minus 32 dp, and there is one dot per adapter
	 * item.
	 */
	public void setToolbarItems(List<ToolbarButton> items) {
		toolbarAdapter.setItems(items);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		toolbarAdapter.setItemWidth(metrics.widthPixels - DensityUtil.dpToPx(32.0F));
		mEditItemsRecyclerView.setAdapter(toolbarAdapter);
		toolbarBlockDotsView.setDotCount(toolbarAdapter.getItemCount());
	}

	/**
	 * The active page is clamped to the new last index, e.g. page 3 with only 2 items left becomes
	 * page 1.
	 */
	public void updateToolbarItems(List<ToolbarButton> items) {
		toolbarAdapter.setItems(items);
		mEditItemsRecyclerView.getAdapter().notifyDataSetChanged();
		toolbarBlockDotsView.setDotCount(toolbarAdapter.getItemCount());
		if (currentToolBlock > toolbarAdapter.getItemCount() - 1) {
			currentToolBlock = toolbarAdapter.getItemCount() - 1;
			toolbarBlockDotsView.setActiveDot(currentToolBlock);
		}
	}

	/**
	 * Called for each loaded frame, possibly off the UI thread; key frames also redraw their
	 * clip's cell in the strip.
	 */
	public void onFrameLoaded(VideoFrame frame) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				videoTimelineView.queueRunnable(timelineRefreshTask);
				invalidateTimeline();
				if (frame.isKeyFrame()) {
					clipsAdapter.notifyItemChanged(frame.getVideoClip().getOrder());
				}
			}
		});
	}

	@Override
	public void closeFragment(Fragment fragment) {
		super.closeFragment(fragment);
	}

	/**
	 * The fragment is dismissed, the tool bar defaults come back, timeline fragments clear the
	 * timeline selection, and the presenter releases its editors after removal.
	 */
	private void closeSubpage(BaseEditFragment fragment, boolean animate, boolean discard) {
		if (discard && fragment instanceof AddTextFragment) {
			((AddTextFragment) fragment).dismiss();
		} else {
			fragment.dismiss();
		}
		restoreToolbarDefaults();
		if (fragment instanceof TimelineFragment) {
			videoTimelineView.resetSelection();
		}
		removeEditFragment(fragment, animate);
		editPresenter.releaseEditors();
	}

	private void openSubpage(BaseEditFragment fragment) {
		addSubpage(fragment, false, true);
	}

	/**
	 * Only one subpage can be open: when the container is occupied the new fragment is not added
	 * and the buttons stay unchanged.
	 */
	private void addSubpage(BaseEditFragment fragment, boolean showControls, boolean animate) {
		if (getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container) == null) {
			addFragment(R.id.edit_video_subpage_container, fragment, false, animate);
			setSubpageControls(showControls);
		}
	}

	/**
	 * Clip bars close before the presenter adds the transition.
	 */
	void onTransitionPicked(TransitionUtil.Type type) {
		closePhotoBar();
		closeVolumeFragment();
		Logger.event("onTransitionPicked: %s", type.name());
		editPresenter.addEffect(type);
	}

	// Downloads the transition theme for every orientation when it is missing; returns true if it is already available.
	private boolean ensureTransitionStyle(TransitionUtil.Type type) {
		if (ThemeDownloader.isDownloaded(type, VideoLayout.Orientation.LANDSCAPE)
			&& ThemeDownloader.isDownloaded(type, VideoLayout.Orientation.PORTRAIT)
			&& ThemeDownloader.isDownloaded(type, VideoLayout.Orientation.SQUARE)) {
			return true;
		}
		// The counter restarts for this type before any of the three downloads begins.
		downloadedThemeCount = 0;
		// A one-element array gives the lambda and every observer the same mutable flag.
		boolean[] finished = {false};
		ArrayList orientations = new ArrayList<>();
		orientations.add(VideoLayout.Orientation.LANDSCAPE);
		orientations.add(VideoLayout.Orientation.PORTRAIT);
		orientations.add(VideoLayout.Orientation.SQUARE);
		androidx.appcompat.app.AlertDialog progressDialog = DialogHelper.showProgressDialog(this,
			getString(R.string.choose_style_downloading_theme, getString(type.getTitleRes())));
		// One download per orientation, each subscribed with its own ThemeDownloadObserver that
		// shares the dialog and flag; the method returns false at once without waiting.
		AsyncStream.fromArray(new ArrayList[]{orientations}).flatMap(items -> AsyncStream.fromIterable(items)).map(orientation -> {
			Observable<String> download = ThemeDownloader.download(type, (VideoLayout.Orientation) orientation, false).subscribeOn(IoScheduler.io()).observeOn(MainScheduler.mainThread());
			ThemeDownloadObserver observer = new ThemeDownloadObserver(this, orientations, type, progressDialog, finished);
			download.subscribe(observer);
			return observer;
		}).subscribe();
		return false;
	}

	/**
	 * The presenter receives the inverse of fromUser.
	 */
	@Override
	public void onDurationSelected(int duration, boolean fromUser) {
		editPresenter.changeClipDuration(duration, !fromUser);
	}

	/**
	 * The selected clip's volume changes in the player at once and is then stored through the
	 * presenter.
	 */
	@Override
	public void onVolumeChanged(int volume, boolean fromUser) {
		if (videoPlayer != null && videoPlayer.getPlayer() != null && editPresenter.getSelectedClip() != null) {
			videoPlayer.getPlayer().setClipVolume(editPresenter.getSelectedClip().getId(), volume);
		}
		editPresenter.setClipVolume(volume, fromUser);
	}

	/**
	 * The overlay shows the new text before the presenter stores it.
	 */
	@Override
	public void onSubtitleUpdated(SubtitleData subtitle, boolean apply) {
		applySubtitle(subtitle);
		editPresenter.updateSubtitleText(subtitle, apply);
	}

	/**
	 * The two flags are passed to the presenter unchanged.
	 */
	@Override
	public void onVolumeChanged(int value, boolean first, boolean second) {
		editPresenter.setAudioVolume(value, first, second);
	}

	/**
	 * New clips go after the selected clip, e.g. order 2 gives 3, or at the end of the list, e.g.
	 * 5 with five clips.
	 */
	private int getInsertPosition() {
		if (editPresenter.getSelectedClip() != null) {
			return editPresenter.getSelectedClip().getOrder() + 1;
		}
		return project.getClipList().size();
	}

	/**
	 * In create mode the project was made by this screen, so there is no earlier screen to go back
	 * to: the back button is hidden until clips are imported (initPlayerWithClip shows it).
	 */
	public void setCreateMode(boolean createMode) {
		if (createMode) {
			setBackVisible(false);
		}
	}

	/**
	 * The player moved on to another clip. It may report this from its executor thread, so the
	 * timeline is redrawn on the UI thread.
	 */
	@Override
	public void onClipChanged(int clipIndex) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateTimeline();
			}
		});
	}

	/**
	 * A double tap on the video: the subtitle being edited opens in the text settings screen.
	 */
	@Override
	public void onSurfacePrepared() {
		openSubtitleSettings();
	}

	/**
	 * The interstitial ads shown before a toolbar tool opens; created on first use, reporting to
	 * EditVideoAdListener.
	 */
	EditVideoAdsManager getAdsManager() {
		if (adsManager == null) {
			adsManager = new EditVideoAdsManager(new EditVideoAdListener(this));
		}
		return adsManager;
	}

	/**
	 * Starts playback again after pausePlayerIfPlaying, e.g. when a dialog over a subpage is
	 * cancelled.
	 */
	public void resumePlayback() {
		// Playback is toggled only when the player exists and is not already playing.
		if (videoPlayer != null && !videoPlayer.isPlaying()) {
			videoPlayer.togglePlayback();
		}
	}

	public void loadAd() {
	}

  public String getPackageTag() {
   return "Y29tLnZpZGVvc2hvcC5hcHA=";
  }

  @Override
  public void onError(Exception error) {

  }

  public void onImportProgress(int progress) {

  }
}
