/*
 * Plays the active project in a VideoPlayerView that is rebuilt whenever the theme or a title-card
 * field of an intro theme changes, and reapplies the selected filter after each build. Three
 * pieces of state tie the screen together: selectedFilter indexes filterItems, each item keeps its
 * own strength, and theme is mirrored into VideoSettings.setCurrent. The strength panel edits the
 * live filter's opacity in place instead of building a new filter. Fullscreen hides the panels and
 * lets the playback callbacks drive the seek bar and time labels.
 */
package com.pribelio.app.ui.choosestyle;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.activity.PlayVideoActivity;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.player.VideoPlayerView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import unnamed.ErrorReporter;
import unnamed.FilterFactory;
import unnamed.FilterType;
import unnamed.BaseGlFilter;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.SamplerType;
import unnamed.TimeFormatter;
import unnamed.VideoFilterItem;
import unnamed.VideoSettings;

/**
 * The step between editing and sharing: the active project plays with the chosen filter and
 * theme. A second tap on the selected filter opens its strength; title, author, place and date
 * fill the theme's title card. Share goes on to SaveVideoActivity with the choice. Edit (or back) returns to the editor.
 */
public class ChooseStyleActivity extends BaseActivity implements VideoPlayerView.PlayerEventListener {

    // Change type of VideoFiltersAdapter: the selected row was tapped again.
    private static final int SELECTED_TWICE = 2;

    ConstraintLayout rootLayout;
    View settingsPanelLayout;
    View bottomPanelLayout;
    ViewGroup playerContainer;
    View expandVideoButton;
    View filtersButton;
    View themesButton;
    RecyclerView filtersRecyclerView;
    RecyclerView themesRecyclerView;
    ViewGroup fullscreenBarLayout;
    SeekBar fullscreenSeekBar;
    TextView fullscreenTimeLeftTextView;
    TextView fullscreenTimeRightTextView;

    /**
     * Attached in onCreate and detached in onDestroy.
     */
    private final ChooseStyleDelegate presenter = new ChooseStyleDelegate();
    private Unbinder unbinder;
    private VideoProject project;
    private VideoPlayerView player;
    private List<VideoFilterItem> filterItems;
    private List<VideoSettings> themes;
    private VideoFiltersAdapter filtersAdapter;
    /**
     * Index into filterItems, starting at 0 (the first FilterType value); applyFilter,
     * closeAdjustFilter and onShareClicked all read it.
     */
    private int selectedFilter;
    private VideoSettings theme = VideoSettings.NONE;
    /**
     * Non-null only while the strength panel is open; onBackPressed checks it first.
     */
    private AdjustVideoFilterFragment adjustFragment;
    /**
     * Gates the seek bar and time label updates in the playback callbacks, so the hidden bar is
     * not refreshed in normal mode.
     */
    private boolean fullscreen;

    public static Intent createIntent(Context context) {
        return new Intent(context, ChooseStyleActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_style);
        unbinder = ButterKnife.bind(this);
        presenter.attachView(this);

        project = VideoProjectScope.getInstance().getActiveProject(this);
        // Without an active project the screen finishes before any view is wired; project stays
        // null, so onResume builds no player.
        if (project == null) {
            Logger.report(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            finish();
            return;
        }

        filterItems = createFilterItems();
        // The adapter reports the position and a change type, and SELECTED_TWICE marks a repeat
        // tap.
        filtersAdapter = new VideoFiltersAdapter(filterItems, this::onFilterSelected);
        filtersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        filtersRecyclerView.setAdapter(filtersAdapter);

        // Themes keep the VideoSettings declaration order, so a row position maps straight to
        // themes.get(position).
        themes = Arrays.asList(VideoSettings.values());
        themesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        themesRecyclerView.setAdapter(new VideoThemesAdapter(themes, (itemView, position) -> onThemeSelected(position)));

        // The player only seeks when the user lets go of the seek bar; dragging alone changes
        // nothing.
        fullscreenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // Progress is a percentage of the whole project.
                    player.setPositionInPercentage(seekBar.getProgress(), false);
                    updateTimeLabels();
                }
            }
        });
        // Keeps the global current theme equal to the one createPlayer will use, then opens on the
        // filters tab.
        VideoSettings.setCurrent(theme);
        onFiltersButtonClicked();
    }

    /**
     * One row per filter; every filter but NORMAL starts at full strength.
     */
    private List<VideoFilterItem> createFilterItems() {
        List<VideoFilterItem> items = new ArrayList<>();
        for (FilterType type : FilterType.values()) {
            items.add(new VideoFilterItem(type, getString(getFilterNameRes(type)), R.drawable.filter_item_icon, false,
                    type == FilterType.NORMAL ? -1.0F : 1.0F));
        }
        return items;
    }

    /**
     * Any FilterType not listed here, NORMAL included, gets the filter_normal name.
     */
    private static int getFilterNameRes(FilterType type) {
        switch (type) {
            case BW:
                return R.string.filter_bw;
            case LUMI:
                return R.string.filter_lumi;
            case TUMBO:
                return R.string.filter_tumbo;
            case PERCI:
                return R.string.filter_perci;
            case CRIMZ:
                return R.string.filter_crimz;
            case BLOOP:
                return R.string.filter_bloop;
            case INTENSE:
                return R.string.filter_intense;
            case VHS:
                return R.string.filter_vhs;
            default:
                return R.string.filter_normal;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (project == null) {
            return;
        }
        // The player is built on the first resume rather than in onCreate; later resumes continue
        // the existing one.
        if (player == null) {
            createPlayer();
        } else {
            player.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released while its container is still bound, because releasePlayer removes
        // it from playerContainer.
        releasePlayer();
        presenter.detachView();
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }

    /**
     * A new player for the project with the chosen theme (the theme is fixed when the player is
     * built, so a theme change builds a new one); the filter is applied once it is prepared.
     */
    private void createPlayer() {
        // Dropping the old player first keeps exactly one player in the container after a theme
        // change.
        releasePlayer();
        player = new VideoPlayerView(this);
        player.setTheme(theme);
        PlayVideoActivity.attachPlayer(player, playerContainer, project, this, this::applyFilter);
        final VideoPlayerView created = player;
        // Runs after the next layout pass. The identity check skips a player that was replaced or
        // released meanwhile, as after two quick theme taps.
        playerContainer.post(() -> {
            if (player == created) {
                created.updateOrientation();
            }
        });
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            playerContainer.removeView(player);
            player = null;
        }
    }

    private void applyFilter() {
        if (player == null) {
            return;
        }
        // A new filter object is built on each call from the item's type, using the external-OES
        // sampler and the project.
        VideoFilterItem item = filterItems.get(selectedFilter);
        BaseGlFilter filter = FilterFactory.create(item.getFilterType(), SamplerType.SAMPLER_EXTERNAL_OES, project);
        // Only items with a strength set opacity; the others keep the filter's own default.
        if (item.hasStrength()) {
            filter.setOpacity(item.getStrength());
        }
        player.setVideoFilter(filter);
    }

    void onFilterSelected(int position, int changeType) {
        selectedFilter = position;
        VideoFilterItem item = filterItems.get(position);
        // For example, one tap on LUMI applies it, and a second tap on the same row opens the
        // panel at LUMI's stored strength without rebuilding the filter. A filter without strength
        // is simply reapplied.
        if (changeType == SELECTED_TWICE && item.hasStrength()) {
            openAdjustFilter(item);
        } else {
            applyFilter();
        }
    }

    private void openAdjustFilter(final VideoFilterItem item) {
        adjustFragment = AdjustVideoFilterFragment.newInstance();
        adjustFragment.setTitle(item.getName());
        adjustFragment.setStrength(item.getStrength());
        adjustFragment.setCallback(new AdjustVideoFilterFragment.FilterStrengthListener() {
            @Override
            public void onStrengthChanged(float strength) {
                // The strength is kept in the item, so it survives later filter rebuilds and
                // reaches onShareClicked.
                item.setStrength(strength);
                BaseGlFilter filter = player != null ? player.getCurrentFilter() : null;
                if (filter != null) {
                    // The current filter is adjusted in place rather than rebuilt, then the player
                    // is asked to refresh it.
                    filter.setOpacity(strength);
                    player.refreshFilterIfIdle();
                }
            }

            @Override
            public void onConfirmed(boolean isConfirmed) {
                // Confirm and cancel both close the panel here; the item keeps the last strength
                // reported through onStrengthChanged.
                closeAdjustFilter();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.choose_style_adjust_filter_container, adjustFragment)
                .commitAllowingStateLoss();
    }

    private void closeAdjustFilter() {
        if (adjustFragment != null) {
            removeFragment(adjustFragment);
            adjustFragment = null;
        }
        // Rebinds the selected row so it reflects the item's current strength.
        filtersAdapter.notifyItemChanged(selectedFilter);
    }

    void onThemeSelected(int position) {
        VideoSettings selected = themes.get(position);
        // Picking the current theme again does nothing, which avoids a needless player rebuild.
        if (selected == theme) {
            return;
        }
        theme = selected;
        VideoSettings.setCurrent(theme);
        createPlayer();
    }

    void onFiltersButtonClicked() {
        markTab(filtersButton, true);
        markTab(themesButton, false);
        filtersRecyclerView.setVisibility(View.VISIBLE);
        themesRecyclerView.setVisibility(View.GONE);
    }

    void onThemesButtonClicked() {
        markTab(filtersButton, false);
        markTab(themesButton, true);
        filtersRecyclerView.setVisibility(View.GONE);
        themesRecyclerView.setVisibility(View.VISIBLE);
    }

    private static void markTab(View tab, boolean selected) {
        tab.setSelected(selected);
        // The unselected tab is dimmed to half opacity.
        tab.setAlpha(selected ? 1.0F : 0.5F);
    }

    void onFullscreenClicked() {
        setFullscreen(true);
    }

    void onFullscreenBarDoneClicked() {
        setFullscreen(false);
    }

    private void setFullscreen(boolean on) {
        fullscreen = on;
        int panels = on ? View.GONE : View.VISIBLE;
        settingsPanelLayout.setVisibility(panels);
        bottomPanelLayout.setVisibility(panels);
        expandVideoButton.setVisibility(panels);
        fullscreenBarLayout.setVisibility(on ? View.VISIBLE : View.GONE);
        // The seek bar is not updated outside fullscreen, so on entering it is first synced to the
        // player's current position.
        if (on && player != null) {
            fullscreenSeekBar.setProgress(player.getAbsolutePercentTime());
            updateTimeLabels();
        }
    }

    private void updateTimeLabels() {
        if (player != null) {
            long position = player.getAbsoluteCurrentTime();
            fullscreenTimeLeftTextView.setText(TimeFormatter.formatTime(position));
            // The right label shows the time left, for example 15 s into a 60 s project it shows
            // 45 s.
            fullscreenTimeRightTextView.setText(TimeFormatter.formatTime(project.getDuration() - position));
        }
    }

    void onBackToEditClicked() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the strength panel first, then fullscreen, and only then leaves the screen.
        if (adjustFragment != null) {
            // Same as the panel's cancel: the strength goes back to what it was.
            adjustFragment.onClickCancel();
        } else if (fullscreen) {
            setFullscreen(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Goes on to the save screen with the chosen theme and filter.
     */
    void onShareClicked() {
        if (player != null) {
            player.pause();
        }
        VideoFilterItem item = filterItems.get(selectedFilter);
        // Filters without a strength are passed as 1.0.
        Navigator.openSaveVideo(this, project.getId(), theme, item.getFilterType(),
                item.hasStrength() ? item.getStrength() : 1.0F);
    }

    void onTitleButtonClicked() {
        // The title dialog uses its label as its hint too; author and place show default values as
        // hints.
        editText(R.string.choose_style_title, R.string.choose_style_title, project.getTitle(), text -> project.setTitle(text));
    }

    void onAuthorButtonClicked() {
        editText(R.string.choose_style_author, R.string.default_author, project.getAuthor(), text -> project.setAuthor(text));
    }

    void onPlaceButtonClicked() {
        editText(R.string.choose_style_place, R.string.default_place, project.getPlace(), text -> project.setPlace(text));
    }

    void onDateButtonClicked() {
        final Calendar calendar = Calendar.getInstance();
        // The picker opens at the project's date, or today when none is set.
        if (project.getDate() != null) {
            calendar.setTime(project.getDate());
        }
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // Only the date fields are set, so the time of day comes from the stored date or the
            // current time.
            calendar.set(year, month, dayOfMonth);
            project.setDate(calendar.getTime());
            onTitleCardChanged();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private interface TextSetter {
        void set(String text);
    }

    private void editText(int titleRes, int hintRes, String current, final TextSetter setter) {
        DialogHelper.showInputDialog(this, getString(titleRes), getString(hintRes), current, false, input -> {
            // Text is trimmed and the dialog always closes, even on empty input, which clears the
            // field.
            setter.set(input.trim());
            onTitleCardChanged();
            return true;
        });
    }

    /**
     * Saves the title card fields of the project; a theme with an intro shows them, so its player
     * is rebuilt.
     */
    private void onTitleCardChanged() {
        try {
            // A failed save is logged and reported, but the new value stays on the project in
            // memory and the intro player is still rebuilt.
            project.update();
        } catch (SQLException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, ChooseStyleActivity.class.getSimpleName());
        }
        // Only themes with an intro show these fields, so the other themes keep their player.
        if (theme.hasIntro()) {
            createPlayer();
        }
    }

    @Override
    public void onTimeUpdate(int position) {
        // The screen is kept on while time updates arrive; onPlaybackStopped clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPlaybackStopped() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // While fullscreen, the seek bar and labels land on the position where playback stopped.
        if (fullscreen && player != null) {
            fullscreenSeekBar.setProgress(player.getAbsolutePercentTime());
            updateTimeLabels();
        }
    }

    @Override
    public void onPositionChanged(int position, int duration, boolean requestFocus) {
        // Position changes move the seek bar only in fullscreen, because the bar is hidden
        // otherwise.
        if (fullscreen && player != null) {
            fullscreenSeekBar.setProgress(player.getAbsolutePercentTime());
            updateTimeLabels();
        }
    }

    @Override
    public void onClipChanged(int position) {
    }

    @Override
    public void onPlaybackCompleted() {
    }

    @Override
    public void onSurfacePrepared() {
    }
}
