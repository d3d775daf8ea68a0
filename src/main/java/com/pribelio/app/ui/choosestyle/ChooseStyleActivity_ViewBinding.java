/*
 * Binds a ChooseStyleActivity to its content view. The constructor looks up each required view by
 * id, stores it in the activity's fields and attaches debounced click listeners that call the
 * matching activity methods. One lookup each serves the fullscreen, filters and themes buttons as
 * both field and click target. Seven other buttons are click targets only and are kept only in
 * this binding. unbind clears every field and listener and may run only once.
 */
package com.pribelio.app.ui.choosestyle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ChooseStyleActivity_ViewBinding implements Unbinder {
  private ChooseStyleActivity target;

  /**
   * These ten views are held so unbind can remove their listeners; the edit, share, fullscreen
   * done, title, author, place and date buttons are not stored in the activity at all.
   */
  private View fullscreenButtonView;

  private View filtersButtonView;

  private View themesButtonView;

  private View editButtonView;

  private View shareButtonView;

  private View fullscreenBarDoneButtonView;

  private View titleButtonView;

  private View authorButtonView;

  private View placeButtonView;

  private View dateButtonView;

  public ChooseStyleActivity_ViewBinding(final ChooseStyleActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is absent from the layout or the view has another type, so a
    // layout change must keep all these ids.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.choose_style_root_layout, "field 'rootLayout'", ConstraintLayout.class);
    // Found as plain View with no type check, unlike the typed lookups around them.
    target.settingsPanelLayout = Utils.findRequiredView(source, R.id.choose_style_settings_panel_layout, "field 'settingsPanelLayout'");
    target.bottomPanelLayout = Utils.findRequiredView(source, R.id.choose_style_bottom_panel_view, "field 'bottomPanelLayout'");
    target.playerContainer = Utils.findRequiredViewAsType(source, R.id.choose_style_video_player_container, "field 'playerContainer'", ViewGroup.class);
    // One lookup feeds both the expandVideoButton field and the fullscreen click handler, and the
    // local view variable is reused for each later lookup.
    View view = Utils.findRequiredView(source, R.id.choose_style_fullscreen_button, "field 'expandVideoButton' and method 'onFullscreenClicked'");
    target.expandVideoButton = view;
    fullscreenButtonView = view;
    // The debouncing listener filters out rapid repeated taps before the activity method runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFullscreenClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvChooseStyleFilters, "field 'filtersButton' and method 'onFiltersButtonClicked'");
    target.filtersButton = view;
    filtersButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFiltersButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvChooseStyleThemes, "field 'themesButton' and method 'onThemesButtonClicked'");
    target.themesButton = view;
    themesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onThemesButtonClicked();
      }
    });
    // Only the list views are bound here; nothing in this class sets their adapters.
    target.filtersRecyclerView = Utils.findRequiredViewAsType(source, R.id.choose_style_filters_recycler_view, "field 'filtersRecyclerView'", RecyclerView.class);
    target.themesRecyclerView = Utils.findRequiredViewAsType(source, R.id.choose_style_themes_recycler_view, "field 'themesRecyclerView'", RecyclerView.class);
    // Views of the fullscreen bar, a seek bar and two time labels, bound only as fields with no
    // listeners.
    target.fullscreenBarLayout = Utils.findRequiredViewAsType(source, R.id.fullscreen_bar_layout, "field 'fullscreenBarLayout'", ViewGroup.class);
    target.fullscreenSeekBar = Utils.findRequiredViewAsType(source, R.id.fullscreen_bar_duration_seek_bar, "field 'fullscreenSeekBar'", SeekBar.class);
    target.fullscreenTimeLeftTextView = Utils.findRequiredViewAsType(source, R.id.fullscreen_bar_time_left_text_view, "field 'fullscreenTimeLeftTextView'", TextView.class);
    target.fullscreenTimeRightTextView = Utils.findRequiredViewAsType(source, R.id.fullscreen_bar_time_right_text_view, "field 'fullscreenTimeRightTextView'", TextView.class);
    // From here on each button is bound for its click only, and its reference lives in this class
    // alone.
    view = Utils.findRequiredView(source, R.id.choose_style_edit_button, "method 'onBackToEditClicked'");
    editButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackToEditClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.choose_style_share_button, "method 'onShareClicked'");
    shareButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fullscreen_bar_done_button, "method 'onFullscreenBarDoneClicked'");
    fullscreenBarDoneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFullscreenBarDoneClicked();
      }
    });
    // The title, author, place and date buttons each call their own activity method.
    view = Utils.findRequiredView(source, R.id.ibChooseStyleTitle, "method 'onTitleButtonClicked'");
    titleButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTitleButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibChooseStyleAuthor, "method 'onAuthorButtonClicked'");
    authorButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAuthorButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibChooseStylePlace, "method 'onPlaceButtonClicked'");
    placeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlaceButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibChooseStyleDate, "method 'onDateButtonClicked'");
    dateButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDateButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ChooseStyleActivity target = this.target;
    // target is cleared first, so any second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references into the view tree.
    target.rootLayout = null;
    target.settingsPanelLayout = null;
    target.bottomPanelLayout = null;
    target.playerContainer = null;
    target.expandVideoButton = null;
    target.filtersButton = null;
    target.themesButton = null;
    target.filtersRecyclerView = null;
    target.themesRecyclerView = null;
    target.fullscreenBarLayout = null;
    target.fullscreenSeekBar = null;
    target.fullscreenTimeLeftTextView = null;
    target.fullscreenTimeRightTextView = null;

    // Listeners are removed from every button, including the three also stored as fields, and the
    // local references are dropped.
    fullscreenButtonView.setOnClickListener(null);
    fullscreenButtonView = null;
    filtersButtonView.setOnClickListener(null);
    filtersButtonView = null;
    themesButtonView.setOnClickListener(null);
    themesButtonView = null;
    editButtonView.setOnClickListener(null);
    editButtonView = null;
    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
    fullscreenBarDoneButtonView.setOnClickListener(null);
    fullscreenBarDoneButtonView = null;
    titleButtonView.setOnClickListener(null);
    titleButtonView = null;
    authorButtonView.setOnClickListener(null);
    authorButtonView = null;
    placeButtonView.setOnClickListener(null);
    placeButtonView = null;
    dateButtonView.setOnClickListener(null);
    dateButtonView = null;
  }
}
