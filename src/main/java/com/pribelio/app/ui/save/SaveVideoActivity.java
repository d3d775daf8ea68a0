/*
 * Drives the screen where a video project is exported and shared. onCreate reads the project id,
 * theme and filter from the launch intent, fills the resolution, frame-rate and story-cut lists
 * and the grid of share targets, then hands the project to a ShareController. The controller calls
 * back through the ShareView methods to show progress, dialogs and share launches, and reads and
 * sets the chosen list positions through the getters and setters. Two scroll containers form a
 * main page and an advanced-settings page, and only one of them is visible at a time. The
 * controller's running export is copied into a field, which the rewarded-ad callbacks retry.
 */
package com.pribelio.app.ui.save;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.activity.GifExportSettingsActivity;
import com.pribelio.app.ui.dialog.AdProgressDialog;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.dialog.SaveLocationDialog;
import com.pribelio.app.ui.dialog.SnapchatShareDialog;
import com.pribelio.app.ui.social.vimeo.VimeoDialogFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.ads.rewarded.RewardItem;
import unnamed.ErrorReporter;
import unnamed.VideoExporter;
import unnamed.FilterType;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.ProChecker;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import unnamed.SessionManager;
import unnamed.ShareLauncher;
import unnamed.VideoSettings;

public class SaveVideoActivity extends BaseActivity implements ShareController.ShareView {
    @BindView(R.id.savevideo_grid)
    ExpandableHeightGridView appsGrid;
    @BindView(R.id.savevideo_resolution)
    CollapsableListView resolutionOptions;
    @BindView(R.id.savevideo_framerate)
    CollapsableListView frameRateOptions;
    @BindView(R.id.savevideo_storycut)
    CollapsableListView storyCutOptions;
    @BindView(R.id.savevideo_watermark)
    CollapsableListView removeWatermarkList;
    @BindView(R.id.savevideo_export_settings)
    CollapsableListView settingsLinkList;
    @BindView(R.id.savevideo_main_container)
    ScrollView mainContainer;
    @BindView(R.id.savevideo_settings_container)
    ScrollView settingsContainer;
    @BindView(R.id.savevideo_back)
    ImageView titleBackButton;
    @BindView(R.id.savevideo_cancel)
    ImageView titleCloseButton;
    @BindView(R.id.savevideo_pro)
    ImageView titlePro;
    @BindView(R.id.savevideo_page_title)
    TextView pageTitle;
    @BindView(R.id.savevideo_gallery_save)
    View gallerySaveButton;

    /**
     * Theme, filter and strength come from the launch intent in onCreate, go to initProject, and
     * are passed again to the GIF settings screen in showGifResult.
     */
    private VideoSettings theme;
    private FilterType filter;
    private float filterStrength;
    private ShareOptionAdapter adapter;
    /**
     * Holds the latest dialog built by showProgress; null until the first call, which
     * updateProgress and the dismiss checks allow for.
     */
    private AdProgressDialog progressDialog;
    /**
     * Built with the activity and attached to it in onCreate, before initProject runs.
     */
    ShareController presenter = new ShareController();
    /**
     * Holds the task from the last getExporter call and is not refreshed by itself; onDestroy
     * releases whatever was last fetched.
     */
    VideoExporter exporter;
    public VideoExporter.Listener exportCallback;

    // share options that are disabled while a story cut is selected
    private final List<Integer> disabledStoryCutItems = Arrays.asList(0, 4, 5, 6, 7, 8);

    /**
     * When the rewarded ad fails to load, the export is retried 10 seconds (10000 ms) later
     * instead of waiting for the ad.
     */
    RewardedAdLoadCallback rewardedAdLoadListener = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            super.onRewardedAdFailedToLoad(errorCode);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        exporter.retry();
                    } catch (Exception e) {
                        onAdFinished();
                    }
                }
            }, 10000);
        }
    };

    // set once the user has watched the rewarded ad to the end
    private boolean rewardEarned = false;

    /**
     * rewardEarned is set in onUserEarnedReward and read and reset in onRewardedAdClosed, so a
     * reward counts only for the ad it came from.
     */
    RewardedAdCallback rewardedAdListener = new RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            super.onRewardedAdClosed();
            if (presenter != null && rewardEarned && presenter.isGifOnly()) {
                presenter.setGifOnly(true);
            }
            // Cleared on every close, whether or not a reward came, so the next ad starts with no
            // reward.
            rewardEarned = false;
            onAdFinished();
        }

        @Override
        public void onUserEarnedReward(RewardItem reward) {
            rewardEarned = true;
        }
    };

    /**
     * The two containers are switched together, so the main container's visibility alone tells
     * which page is showing.
     */
    private boolean isMainPageShown() {
        return mainContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Both containers are scrolled to the top, so either page opens at its top whichever page was
     * open before.
     */
    private void showMainPage() {
        scrollToTop(settingsContainer);
        scrollToTop(mainContainer);
        pageTitle.setText(R.string.share_title);
        titleBackButton.setVisibility(View.GONE);
        titleCloseButton.setVisibility(View.VISIBLE);
        // The pro badge is shown only to users who are not pro; the settings page always hides it.
        titlePro.setVisibility(ProChecker.isPro(VideoshopApp.from(this).getAppContext()) ? View.GONE : View.VISIBLE);
        settingsContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
    }

    private void showSettingsPage() {
        scrollToTop(mainContainer);
        scrollToTop(settingsContainer);
        pageTitle.setText(R.string.share_advanced_settings);
        titleBackButton.setVisibility(View.VISIBLE);
        titleCloseButton.setVisibility(View.GONE);
        titlePro.setVisibility(View.GONE);
        settingsContainer.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    /** The controller's running export (video or GIF frames), handed over to this screen; null when none runs. */
    public VideoExporter getExporter() {
        // Each call refreshes the field, so code that calls this first can then read this.exporter
        // and get the controller's current task.
        this.exporter = presenter.getExportTask();
        return this.exporter;
    }

    public void cancelExport() {
        // getExporter runs first so this.exporter is current before isRunning and cancel use it.
        if (getExporter() != null && this.exporter.isRunning()) {
            this.exporter.cancel();
        }
    }

    @Override
    public void shareToSnapchat(VideoProject project, String outputFilePath) {
        SnapchatShareDialog.newInstance(project).show(getSupportFragmentManager(), "dlg");
    }

    @Override
    public void showPermissionRationale(final int appIndex) {
        ShareLauncher.launchApp(this,
                ShareLauncher.getAppLabel(this, appIndex),
                ShareLauncher.getAppPackage(appIndex));
    }

    @Override
    public void setTotalFrames(final int progress) {
        removeWatermarkList.setItems(Collections.singletonList(getString(progress)));
    }

    /**
     * The value is used as a position in the story-cut list, from 0 for full length to 6 for sixty
     * seconds.
     */
    @Override
    public void setExportFrameRate(final int progress) {
        storyCutOptions.setSelectedItemPosition(progress);
    }

    @Override
    public void showExportError(final int appIndex) {
        // The dialog's confirm action asks the controller for permissions for the same app index.
        final String appLabel = ShareLauncher.getAppLabel(this, appIndex);
        DialogHelper.showMessage(this,
                getString(R.string.share_app_launch_title, appLabel),
                getString(R.string.share_app_launch_body, appLabel),
                (dialog, which) -> presenter.requestPermissions(appIndex));
    }

    @Override
    public void hideProgressDialog() {
        showProgress(R.string.share_save_video);
    }

    @Override
    public void setExportWidth(final int progress) {
        // The value is used as a position in the frame-rate list: 0 for 30 fps, 1 for 60 fps.
        frameRateOptions.setSelectedItemPosition(progress);
    }

    @Override
    public void resetExportUi() {
        // Dismissing runs the dismiss listener set in showProgress, which calls
        // presenter.release().
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.dismiss();

    }

    @Override
    public void clearExportState() {
        // Undoes showProgressDialog, enabling the share grid and the gallery button again.
        appsGrid.setEnabled(true);
        gallerySaveButton.setEnabled(true);
    }

    @Override
    public void openProPurchase() {
        cancelExport();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches startActivityForResult in showGifResult.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            GifExportSettingsActivity.ExportSettings exportSettings =
                    (GifExportSettingsActivity.ExportSettings) data.getSerializableExtra("key_gifsettings");
            presenter.startGifExport(exportSettings);
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the settings page returns to the main page; only on the main page does it close
        // the screen.
        if (!isMainPageShown()) showMainPage();
        else super.onBackPressed();
    }

    @OnClick
    void onClickCancel() {
        // Uses the same back logic; the close button is only visible on the main page, where this
        // finishes the activity.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_video);
        ButterKnife.bind(this);

        initCommonViews();

        // The keys match createIntent; a missing id reads as 0, and a missing strength as 1.0.
        final int projectId = getIntent().getIntExtra("video_id", 0);
        theme = (VideoSettings) getIntent().getSerializableExtra("video_theme_key");
        filter = (FilterType) getIntent().getSerializableExtra("video_filter_key");
        filterStrength = getIntent().getFloatExtra("video_filter_strength_key", 1.0f);

        // The theme is made current before the adapter and the controller are set up.
        VideoSettings.setCurrent(theme);

        adapter = new ShareOptionAdapter(this);
        adapter.setSelectedPosition(8);
        appsGrid.setAdapter(adapter);
        appsGrid.setExpanded(true);
        appsGrid.setOnItemClickListener((parent, view, position, id) -> {
            // A disabled position shows the story-cut message and returns before the switch, so
            // its share action never runs.
            if (adapter.isDisabled(position)) {
                DialogHelper.showMessage(this,
                        getString(R.string.share_storycut_disable_title),
                        getString(R.string.share_storycut_disable_message),
                        null);
                return;
            }

            // Positions follow the adapter's order: 0 Vimeo, 1 Instagram, 2 Snapchat, 3 Facebook,
            // 4 Messenger, 5 YouTube, 6 Musically, 7 email and 8 the GIF export.
            switch (position) {
                case 0:
                    presenter.shareByVimeo();
                    break;
                case 1:
                    presenter.shareByInstagram();
                    break;
                case 2:
                    presenter.shareBySnapchat();
                    break;
                case 3:
                    presenter.shareByFacebook();
                    break;
                case 4:
                    presenter.shareByFacebookMessenger();
                    break;
                case 5:
                    presenter.shareByYouTube();
                    break;
                case 6:
                    presenter.shareByMusically();
                    break;
                case 7:
                    presenter.shareByEmail();
                    break;
                case 8:
                    // Equals exporter.isRunning(): false when no export runs.
                    final boolean showAd = false || (getExporter() != null && exporter.isRunning());

                    // showAd is true only while an export fetched from the controller is running,
                    // for example false when getExporter returns null.
                    presenter.checkProAndExportGif(showAd);
                    break;
                default:
                    break;
            }
        });

        // Positions read by getVideoHeight: 0 is 1080p, 1 is 720p, 2 is 360p.
        resolutionOptions.setItems(Arrays.asList("1080p", String.format("720p (%s)", getString(R.string.share_recommended)), "360p"));
        // Positions read by getQuality: 0 is 30 fps, 1 is 60 fps.
        frameRateOptions.setItems(Arrays.asList(String.format("30 fps (%s)", getString(R.string.share_recommended)), "60 fps"));
        // Positions read by getVideoWidth: 0 full length, 1 to 3 the ten, fifteen and twenty
        // second cuts, 4 to 6 thirty, forty-five and sixty seconds.
        storyCutOptions.setItems(Arrays.asList(
                getString(R.string.share_storycut_full_length),
                getString(R.string.share_storycut_full_10s_snapchat),
                getString(R.string.share_storycut_full_15s_instagram),
                getString(R.string.share_storycut_full_20s_facebook),
                getString(R.string.share_storycut_option, 30),
                getString(R.string.share_storycut_option, 45),
                getString(R.string.share_storycut_option, 60)
        ));
        // The watermark and settings lists act as single buttons, so they show no selection mark
        // and use a click listener in place of item selection.
        removeWatermarkList.hideSelectionMark();
        removeWatermarkList.setOnClickListener(view -> {
            presenter.checkProUnlock(this);
        });
        settingsLinkList.setItems(Arrays.asList(getString(R.string.share_advanced_settings)));
        settingsLinkList.hideSelectionMark();
        settingsLinkList.setOnClickListener(view -> showSettingsPage());
        settingsLinkList.showLabelMode();

        storyCutOptions.setOnItemSelectedListener((position, id) -> {
            // Full length (position 0) clears the disabled list; any shorter cut, say position 2,
            // disables grid positions 0, 4, 5, 6, 7 and 8, leaving Instagram, Snapchat and
            // Facebook open.
            adapter.setDisabledOptions(position > 0 ? disabledStoryCutItems : null);
            // Without the notify, the grid would keep drawing the old enabled state.
            adapter.notifyDataSetChanged();
        });

        // attach comes before initProject so any callback that initProject makes can reach this
        // view.
        presenter.attach(this);
        presenter.initProject(projectId, theme, filter, filterStrength);
    }

    @Override
    protected void onDestroy() {
        // The controller's pro unlocker is released first, then the last fetched exporter, and a
        // dialog still showing is dismissed, which through its listener also releases the
        // controller.
        super.onDestroy();

        if (presenter != null) {
            presenter.releaseProUnlocker();
        }

        if (this.exporter != null) {
            this.exporter.release();
        }

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any exception from the database write or the reporter is caught and dropped, so pausing
        // goes on either way.
        try {
            // With a loaded project, the error reporter's report is stored against it, then
            // cleared so the same report is not written twice.
            if (presenter.getProject() != null) {
                DatabaseHelper.getInstance()
                        .projectInfoDao()
                        .logError(presenter.getProject(), ErrorReporter.getInstance().getReport());
                ErrorReporter.getInstance().clear();
            }
        } catch (Exception e) {

        }
    }

    @OnClick
    void onProCLick() {
        SessionManager.getInstance().logEvent(this, "pro_from_save_screen");
        Navigator.openBlank(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (presenter != null) {
            presenter.clearProRequest();

            if (presenter.isGifOnly() && presenter.isProRequested()) {
                presenter.shareAsGif();
                presenter.refreshWatermark();
            }
        }

        SessionManager.getInstance().trackScreen(this, "Save Video");
        Logger.debug("resume");
        // The badge is recomputed on every resume, so it follows pro status after other screens,
        // such as the one onProCLick opens.
        titlePro.setVisibility(ProChecker.isPro(VideoshopApp.from(this).getAppContext()) ? View.GONE : View.VISIBLE);
    }

    @OnClick
    void onSaveGalleryCLick() {
        if (presenter != null) {
            presenter.saveToCameraRoll();
        }
    }

    @OnClick
    void onSettingsBackCLick() {
        showMainPage();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (presenter != null) {
            presenter.loadShareParams();
        }
    }

    /**
     * Builds a new dialog on each call, closing any earlier one without releasing the presenter,
     * and the field holds the latest one. It cannot be dismissed by back or by an outside touch,
     * and any other dismissal releases the presenter.
     */
    @Override
    public void showProgress(int message) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.setOnDismissListener(null);
            this.progressDialog.dismiss();
        }
        this.progressDialog = new AdProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(1);
        // The button's listener does nothing by itself; any effect of pressing it comes from the
        // dialog's own handling and its dismiss listener.
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                presenter.release();
            }
        });

        this.progressDialog.setMessage(getString(message));

        this.progressDialog.show();
    }

    @Override
    public int getQuality() {
        // Returns the frame-rate list position, 0 for 30 fps or 1 for 60 fps.
        return frameRateOptions.getSelectedItemPosition();
    }

    @Override
    public void refreshShareParams() {
        // Disables position 0 of the resolution list, the 1080p entry.
        resolutionOptions.disableItem(0);
    }

    @Override
    public void showGifExportDialog() {
        this.showProgress(R.string.share_convert_video);
    }

    @Override
    public void showEmailPrompt() {
        // The send intent has no recipients and an empty subject and body; the chooser lets the
        // user pick the mail app.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(emailIntent, "Send"));
    }

    @Override
    public void updateProgress(int value) {
        // Calls before the first showProgress are ignored.
        if (this.progressDialog != null) {
            this.progressDialog.setProgress(value);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void requestStoragePermission() {

    }

    @Override
    public int getVideoWidth() {
        // Returns the story-cut list position, from 0 for full length to 6 for sixty seconds.
        return storyCutOptions.getSelectedItemPosition();
    }

    @Override
    public void showSaveLocation() {
        SaveLocationDialog.show(this);
    }

    @Override
    public int getVideoHeight() {
        // Returns the resolution list position: 0 for 1080p, 1 for 720p, 2 for 360p.
        return resolutionOptions.getSelectedItemPosition();
    }

    @Override
    public void shareToMessenger(VideoProject project, String outputFilePath) {
        ShareLauncher.shareVia(this, outputFilePath, "");
    }

    @Override
    public void shareToMusically(VideoProject project, String filePath) {
        // The hashtag is added only when the project has auto-hashtag on; otherwise null is
        // passed.
        ShareLauncher.shareViaPackage(this, filePath,
                project.isAutoAddHashtag() ? getString(R.string.videoshop_hashtag) : null);
    }

    @Override
    public void showProUpgrade() {
        // Confirming runs the same GIF path as grid position 8, with showAd worked out the same
        // way at the moment of the click.
        DialogHelper.showMessage(this,
                R.string.share_gif_compression_dialog_title,
                R.string.share_gif_compression_dialog_body,
                (dialog, which) -> presenter.checkProAndExportGif(false || (getExporter() != null && exporter.isRunning())));
    }

    @Override
    public void onExportFinished() {
        DialogHelper.showMessage(SaveVideoActivity.this, R.string.share_gif_result_title, R.string.share_gif_result_body, null);
    }

    @Override
    public void setExportHeight(int height) {
        resolutionOptions.setSelectedItemPosition(height);
    }

    public static Intent createIntent(Context context, final int projectId, VideoSettings theme,
                                      final FilterType filter, final float filterStrength) {
        // The extra keys must match the ones onCreate reads, or the screen gets id 0 and a null
        // theme and filter.
        final Intent intent = new Intent(context, SaveVideoActivity.class);
        intent.putExtra("video_id", projectId);
        intent.putExtra("video_theme_key", theme);
        intent.putExtra("video_filter_key", filter);
        intent.putExtra("video_filter_strength_key", filterStrength);
        return intent;
    }

    @Override
    public void shareToInstagram(VideoProject project, String outputFilePath) {
        ShareLauncher.shareFromActivity(this, outputFilePath,
                project.isAutoAddHashtag() ? getString(R.string.videoshop_hashtag) : null);
    }

    @Override
    public void showNoProjectError() {
        finish();
    }

    @Override
    public void setWatermarkEnabled(final boolean enabled) {
        // Shows the remove-watermark entry only when enabled is true; hidden, it also takes no
        // space.
        removeWatermarkList.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showProgressDialog() {
        // Blocks new share or gallery actions while an export runs; clearExportState turns them
        // back on.
        appsGrid.setEnabled(false);
        gallerySaveButton.setEnabled(false);
    }

    @Override
    public void shareToVimeo(VideoProject project, String outputFilePath) {
        // The output path is stored on the project before the upload dialog is shown.
        project.setFile(outputFilePath);
        VimeoDialogFragment.newInstance(outputFilePath).show(getSupportFragmentManager(), "dlg");
    }

    /**
     * Its signature fits a dialog click listener; it cancels any running export and then shows the
     * cancelled message.
     */
    public void onExportConfirmed(DialogInterface dialog, int id) {
        cancelExport();
        DialogHelper.showCancelled(this);
    }

    @Override
    public void setProUnlocked(final boolean success) {
        // The result dialog is skipped once the activity is finishing.
        if (!isFinishing()) {
            DialogHelper.showMessage(this,
                    success ? R.string.billing_msg_success : R.string.billing_msg_failed, null);
        }
    }

    @Override
    public void showShareResult(int appIndex, String filePath, String description) {
        ShareLauncher.shareToApp(this, appIndex, filePath, description);
    }

    @Override
    public void showGifResult(String filePath, Point size) {
        // The GIF's width and height come from size.x and size.y; the result comes back to
        // onActivityResult under request code 1.
        startActivityForResult(GifExportSettingsActivity.createIntent(
                this, size.x, size.y, filePath, theme, filter, filterStrength), 1);
    }


    final void onAdFinished() {
    }
}
