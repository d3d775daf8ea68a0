/*
 * Lets the user edit the active video project's photo duration and orientation, plus app-wide
 * preferences (save to gallery, toolbar entries), and links to the watermark, pro, bug-report,
 * rating and terms screens. onCreate loads the active project and finishes at once if there is
 * none; otherwise it copies the project's values into the working fields photoDuration and
 * orientation, which the seek bar and the three SettingsCheckBox buttons then edit. Edits stay in
 * those fields and in the toolbar entry list until Done. saveAndExit then stores the preferences,
 * copies changed values into the project, and either reprocesses photos in the background before
 * finishing or closes straight away. ButterKnife.bind in onCreate attaches
 * SettingsActivity_ViewBinding, which fills the view fields and routes clicks to the handler
 * methods.
 */
package com.pribelio.app.ui.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.dialog.DialogHelper;

import java.util.List;

import unnamed.AdHelper;
import unnamed.AudioTrackEditor;
import unnamed.BugReportSender;
import unnamed.DensityUtil;
import unnamed.DisposableObserver;
import unnamed.ErrorReporter;
import unnamed.IoScheduler;
import unnamed.Logger;
import unnamed.MainScheduler;
import unnamed.Navigator;
import unnamed.PhotoDurationProcessor;
import unnamed.ProAwareAdHelper;
import unnamed.SessionManager;
import unnamed.TimeFormatter;
import unnamed.ToolbarEntry;
import unnamed.ToolbarManager;
import unnamed.VideoLayout;
import unnamed.WatermarkPrefs;
import unnamed.WordCounter;
import unnamed.ProChecker;

public class SettingsActivity extends BaseActivity {

    @BindView(R.id.rootView)
    ViewGroup mRootView;
    @BindView(R.id.settings_ad_container)
    ViewGroup adLayout;

    @BindView(R.id.settings_go_pro_section_view)
    View sectionGoProView;
    @BindView(R.id.settings_watermark_section_view)
    View sectionWatermarkView;

    @BindView(R.id.settings_unlock_pro_field_layout)
    View fieldUnlockProView;
    @BindView(R.id.settings_remove_watermark_field_layout)
    View fieldWatermarkView;
    @BindView(R.id.settings_remove_watermark_field_text_view)
    TextView removeWatermarkTextView;

    @BindView(R.id.settings_version_text_view)
    TextView appVersionTextView;

    @BindView(R.id.tvSettingsDuration)
    TextView mTvDuration;
    @BindView(R.id.rbSettingsOrientaionLandscape)
    SettingsCheckBox mButtonLandscape;
    @BindView(R.id.rbSettingsOrientaionPortrait)
    SettingsCheckBox mButtonPortrait;
    @BindView(R.id.rbSettingsOrientaionSquare)
    SettingsCheckBox mButtonSquare;
    @BindView(R.id.sbSettingsDuration)
    SeekBar mSeekBar;
    @BindView(R.id.settings_auto_save_to_gallery_switch)
    CompoundButton saveToGallerySwitch;

    @BindView(R.id.settings_toolbar_recycler_view)
    RecyclerView toolbarRecyclerView;
    /**
     * Builds the toolbar entry list in setupToolbar and saves it back in applyToolbarItems.
     */
    private ToolbarManager toolbarItemFactory;
    /**
     * The adapter's check callback flips each entry's enabled flag by position. applyToolbarItems
     * saves this list and syncs each entry's stored preference.
     */
    private List<ToolbarEntry> toolbarItems;

    private AdHelper adHelper;

    private VideoProject activeProject;
    private AppContext appPreferences;

    /**
     * Working photo duration, edited by the seek bar and raised to at least 100 when the user
     * drags. It is compared with the project to detect a change.
     */
    private int photoDuration;
    /**
     * Working orientation, set by whichever orientation button becomes checked.
     */
    private VideoLayout.Orientation orientation;

    /**
     * The project's photo duration when the screen opened. It is passed to
     * PhotoDurationProcessor.process after saveAndExit has already stored the new duration in the
     * project.
     */
    private int photoDurationAtOpen;

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        initCommonViews();

        Logger.info("Open Settings page");
        setTopBarTitle(com.f2bmp4.videoeditor.R.string.settings_title);

        // loadActiveProject calls finish() when no project exists. The early return then skips all
        // setup that dereferences activeProject.
        loadActiveProject();
        if (activeProject == null) {
            return;
        }
        photoDurationAtOpen = activeProject.getPhotoDuration();

        // appPreferences must be set before bindProjectInfo and setupToolbar, because both read
        // it.
        appPreferences = VideoshopApp.from(this).getAppContext();
        adHelper = new ProAwareAdHelper(this);
        adHelper.bind(null);

        bindProjectInfo(activeProject);
        setupToolbar();

        // The bar runs from 0 to 10000. The listener raises user values below 100 to 100.
        mSeekBar.setMax(10000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update photoDuration. When the programmatic setProgress below moves
                // the bar, this runs with fromUser false and the label simply shows the duration
                // bindProjectInfo set. Example: a drag to 40 stores 100 and the label shows
                // TimeFormatter.formatMillis(100), while the log still prints 40.
                if (fromUser) {
                    photoDuration = progress;
                    if (photoDuration < 100)
                        photoDuration = 100;
                }
                Logger.debug("set new photo duration %d", progress);
                mTvDuration.setText(TimeFormatter.formatMillis(photoDuration));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // This runs after the listener is attached, so any resulting callback fills the duration
        // label. The bar position itself is never clamped.
        mSeekBar.setProgress(activeProject.getPhotoDuration());

        saveToGallerySwitch.setChecked(appPreferences.getSaveToGallery());

        Logger.debug("orientation: %s", activeProject.getOrientation());
        // The initial check happens before any listener is attached, so it leaves orientation as
        // bindProjectInfo set it. Any orientation other than LANDSCAPE or SQUARE checks the
        // portrait button.
        if (activeProject.getOrientation() == VideoLayout.Orientation.LANDSCAPE) {
            mButtonLandscape.setChecked(true);
        } else if (activeProject.getOrientation() == VideoLayout.Orientation.SQUARE) {
            mButtonSquare.setChecked(true);
        } else {
            mButtonPortrait.setChecked(true);
        }
        // Together the three listeners act as a radio group: the newly checked button records its
        // orientation and unchecks the other two, whose listeners then receive false and do
        // nothing. Because SettingsCheckBox.toggle never unchecks, tapping the already checked
        // button changes nothing.
        mButtonLandscape.setOnCheckedChangeListener((checkable, isChecked) -> {
            if (isChecked) {
                orientation = VideoLayout.Orientation.LANDSCAPE;
                mButtonPortrait.setChecked(false);
                mButtonSquare.setChecked(false);
            }
        });

        mButtonPortrait.setOnCheckedChangeListener((checkable, isChecked) -> {
            if (isChecked) {
                orientation = VideoLayout.Orientation.PORTRAIT;
                mButtonLandscape.setChecked(false);
                mButtonSquare.setChecked(false);
            }
        });

        mButtonSquare.setOnCheckedChangeListener((checkable, isChecked) -> {
            if (isChecked) {
                orientation = VideoLayout.Orientation.SQUARE;
                mButtonLandscape.setChecked(false);
                mButtonPortrait.setChecked(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // adHelper stays null when onCreate returned early for a missing project.
        if (adHelper != null) {
            adHelper.release();
            adHelper = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdHelper.onPause(adLayout);
    }

    /**
     * Called from the click listener that SettingsActivity_ViewBinding sets on the
     * remove-watermark field.
     */
    @OnClick
    void onClickRemoveWatermark() {
        Navigator.openPro(this);
    }

    @OnClick
    void onReportBugClicked() {
        // Shows a text input dialog. The callback rejects a short report with a message and
        // returns false. For acceptable input it opens a confirm dialog offering to send with or
        // without the project attached, and returns true.
        DialogHelper.showInputDialog(this, getString(R.string.crash_report_dialog_title), "", "", true,
                new DialogHelper.InputCallback() {
                    @Override
                    public boolean onInputSubmitted(final String input) {
                        if (input.trim().isEmpty()) {
                            DialogHelper.showMessage(SettingsActivity.this,
                                    R.string.crash_report_dialog_empty_title,
                                    R.string.crash_report_dialog_minimum,
                                    null);
                            return false;
                        }

                        // Input passes if WordCounter reports at least 4 words for space and
                        // line-separator delimiters, or if the trimmed text is at least 30
                        // characters. Example: "it crashed" (2 words, 10 characters) is rejected,
                        // while a single 35-character word passes on length.
                        int words = WordCounter.count(input, new String[]{" ", System.lineSeparator()});
                        if (words < 4 && input.trim().length() < 30) {
                            DialogHelper.showMessage(SettingsActivity.this,
                                    R.string.crash_report_dialog_empty_title,
                                    R.string.crash_report_dialog_minimum,
                                    null);
                            return false;
                        }

                        DialogHelper.showConfirm(
                                SettingsActivity.this,
                                false,
                                // Send the report without an attachment
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SessionManager.getInstance().sendReport(
                                                SettingsActivity.this,
                                                activeProject,
                                                input);
                                    }
                                },
                                // Prepare the project attachment first, then send the report with it
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BugReportSender.send(activeProject, SettingsActivity.this, input, new BugReportSender.Callback() {
                                            @Override
                                            public void onReady(String filePath) {
                                                SessionManager.getInstance().sendReport(
                                                        SettingsActivity.this,
                                                        activeProject,
                                                        filePath,
                                                        input);
                                            }
                                        });
                                    }
                                }
                        );

                        return true;
                    }
                }
        );
    }

    @OnClick
    void onCheckForUpdateClicked() {
        Navigator.rateApp(this);
    }

    @OnClick
    void onClickUnlockPro() {
        // Records an upgrade-opened event with an empty string argument before Navigator opens the
        // blank screen.
        SessionManager.getInstance().trackUpgradeOpened((Context) this, "");
        Navigator.openBlank(this);
    }

    @OnClick
    void onClickTermsOfUse() {
        Navigator.openTermsAndConditions(this);
    }

    /**
     * saveAndExit also uses this to close when nothing needs reprocessing. closeScreen comes from
     * BaseActivity.
     */
    @OnClick
    void onClickCancel() {
        closeScreen();
    }

    @OnClick
    void onClickDone() {
        saveAndExit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so the watermark section follows WatermarkPrefs and the pro
        // flag whenever the screen returns to the foreground.
        refreshWatermarkSection();
        AdHelper.onResume(adLayout);

        SessionManager.getInstance().trackScreen(this, "Settings");
    }

    /**
     * Copies the project's values into the working fields and sets the version label. When
     * ProChecker reports pro, it appends " PRO" and hides both go-pro views.
     */
    private void bindProjectInfo(VideoProject info) {
        orientation = info.getOrientation();
        photoDuration = info.getPhotoDuration();

        appVersionTextView.setText(getString(R.string.settings_section_version, DensityUtil.getVersionName())
                + (ProChecker.isPro(this.appPreferences) ? " PRO" : ""));

        if (ProChecker.isPro(this.appPreferences)) {
            sectionGoProView.setVisibility(View.GONE);
            fieldUnlockProView.setVisibility(View.GONE);
        }
    }

    /**
     * Public entry point for billing outcomes, ignored while the activity is finishing. On success
     * the watermark section is refreshed before the success or failure message is shown.
     */
    public void showBillingResult(boolean success) {
        if (isFinishing()) {
            return;
        }

        if (success) {
            refreshWatermarkSection();
        }

        int resId = success ? R.string.billing_msg_success : R.string.billing_msg_failed;
        DialogHelper.showMessage(this, resId, null);
    }

    private void setupToolbar() {
        toolbarItemFactory = new ToolbarManager(appPreferences);
        toolbarItems = toolbarItemFactory.getEntries();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        toolbarRecyclerView.setLayoutManager(layoutManager);
        toolbarRecyclerView.setHasFixedSize(true);
        toolbarRecyclerView.setNestedScrollingEnabled(false);
        toolbarRecyclerView.setFocusable(false);

        // The adapter receives the same toolbarItems list that this class later saves.
        // ItemTouchHelper handles drags, which start from the adapter's onStartDrag callback.
        SettingsToolbarAdapter adapter = new SettingsToolbarAdapter();
        ToolbarDragCallback dragCallback = new ToolbarDragCallback(adapter);

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(toolbarRecyclerView);

        adapter.setListener(new ToolbarAdapterListener() {
            @Override
            public void onItemChecked(View v, int position, boolean isChecked) {
                // position indexes toolbarItems directly, so the adapter's item order must match
                // this list.
                final ToolbarEntry item = toolbarItems.get(position);
                item.setEnabled(isChecked);
            }

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        });

        adapter.setItems(toolbarItems);
        toolbarRecyclerView.setAdapter(adapter);
    }

    /**
     * If no project exists, this logs an error, calls finish() and leaves activeProject null for
     * onCreate to check. Otherwise it stamps the project's modified time in the database and
     * flushes ErrorReporter.
     */
    private void loadActiveProject() {
        activeProject = VideoProjectScope.getInstance().getActiveProject(this);
        if (activeProject == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            finish();
            return;
        }

        DatabaseHelper.getInstance().projectInfoDao().updateModifiedAt(activeProject, TimeFormatter.now());
        ErrorReporter.getInstance().flush();
    }

    /**
     * Rebuilds photos for the new duration on the IO scheduler and handles the result on the main
     * thread. onNext and onError both dismiss the dialog and finish the activity; onError also logs.
     */
    private void processPhotosThenFinish() {
        PhotoDurationProcessor processor = new PhotoDurationProcessor(activeProject);
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(SettingsActivity.this, R.string.settings_processing_photos_message);
        // Receives the duration from when the screen opened. By this point saveAndExit has already
        // stored the new duration in activeProject.
        processor.process(photoDurationAtOpen)
                .observeOn(MainScheduler.mainThread())
                .subscribeOn(IoScheduler.io())
                .subscribe(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean changed) {
                        // The dialog is dismissed only if the activity is not destroyed. finish()
                        // runs either way.
                        if (progressDialog != null && !SettingsActivity.this.isDestroyed()) {
                            progressDialog.dismiss();
                        }

                        // Reloads the project's audio track on the main thread once photo
                        // processing has completed.
                        AudioTrackEditor audioTrackEditor = new AudioTrackEditor();
                        audioTrackEditor.setProject(activeProject);
                        audioTrackEditor.reload();

                        // RESULT_OK is set only when the processor reports a change. Otherwise any
                        // result already set stands.
                        if (changed) {
                            setResult(RESULT_OK);
                        }

                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        if (progressDialog != null && !SettingsActivity.this.isDestroyed()) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }
                });
    }

    /**
     * Returns true when the project's stored orientation or photo duration differs from the
     * working values. It must run before saveProjectChanges, which copies the working values into
     * the project and would make this false.
     */
    public boolean hasProjectChanged(VideoProject info) {
        return info.getOrientation() != orientation || info.getPhotoDuration() != photoDuration;
    }

    /**
     * Performs the same test as hasProjectChanged, so saveAndExit always gets equal flags from the
     * two.
     */
    private boolean hasSettingsChanged(VideoProject info) {
        if (info.getOrientation() != orientation) return true;
        if (info.getPhotoDuration() != photoDuration) return true;
        return false;
    }

    private void refreshWatermarkSection() {
        // When WatermarkPrefs reports the watermark removed, both watermark views are hidden.
        // Otherwise both are shown and the label depends on isProUnlocked.
        boolean hideWatermarkSectionsEntirely = WatermarkPrefs.isRemoved(this);

        setWatermarkSectionVisible(!hideWatermarkSectionsEntirely);
        if (!hideWatermarkSectionsEntirely) {
            int titleResId = this.appPreferences.isProUnlocked() ? R.string.share_remove_watermark_option : R.string.settings_remove_watermark_for;
            removeWatermarkTextView.setText(titleResId);
        }
    }

    private void setWatermarkSectionVisible(boolean visible) {
        sectionWatermarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
        fieldWatermarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the list through ToolbarManager, then writes a preference only for entries whose
     * enabled flag differs from it; XOR is true exactly when they differ. Example: enabled true
     * with stored false writes true, while enabled true with stored true writes nothing.
     */
    private void applyToolbarItems() {
        toolbarItemFactory.save(toolbarItems);
        for (ToolbarEntry item : toolbarItems) {
            if (item.isEnabled() ^ this.appPreferences.getPreference(item.getKey())) {
                this.appPreferences.setPreference(item.getKey(), item.isEnabled());
            }
        }
    }

    /**
     * Copies the working values into activeProject and persists them. A failed update is reported
     * and logged but not rethrown, so saveAndExit carries on.
     */
    private void saveProjectChanges() {
        activeProject.setPhotoDuration(photoDuration);
        activeProject.setOrientation(orientation);

        try {
            activeProject.update();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, SettingsActivity.class.getSimpleName());
            Logger.error(e);
        }
    }

    /**
     * Order matters. Preferences and toolbar entries are stored first, and both change flags are
     * computed before saveProjectChanges overwrites the project's fields. The screen then either
     * reprocesses photos, finishing when that completes, or sets RESULT_OK and closes. Example:
     * changing only the orientation makes both flags true, so the project is saved,
     * PhotoDurationProcessor.applyToProject runs and processPhotosThenFinish follows.
     */
    public void saveAndExit() {
        appPreferences.setSaveToGallery(saveToGallerySwitch.isChecked());

        applyToolbarItems();

        boolean settingsChanged = hasSettingsChanged(activeProject);
        boolean projectChanged = hasProjectChanged(activeProject);

        if (projectChanged) {
            Logger.debug("VideoProject settings have been changed.");

            saveProjectChanges();
            PhotoDurationProcessor.applyToProject(activeProject);
        }

        if (settingsChanged) {
            processPhotosThenFinish();
        } else {
            setResult(RESULT_OK);
            onClickCancel();
        }
    }
}
