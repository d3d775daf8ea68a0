/*
 * Wires AddTextFragment's views into its fields and hooks its buttons to the fragment's handlers,
 * then undoes all of it in unbind. The constructor looks up each view in the source layout and
 * fails at once on a missing or wrongly typed view. It keeps a private reference to every view
 * that gets a listener, so unbind can detach the listeners after the fragment's fields are
 * cleared. unbind can run only once per binding.
 */
package com.pribelio.app.ui.addtext;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.addtext.seekbars.ColorSeekBar;
import com.pribelio.app.ui.addtext.seekbars.RadiusSeekBar;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimTimelineView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the text editor's views from fragment_add_text and routes its tab, style, alignment,
 * cancel and done buttons to the fragment's click handlers.
 */
public class AddTextFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null afterwards marks the binding as used up, and a second unbind then
   * throws.
   */
  private AddTextFragment target;

  /**
   * Private copies of the clickable views. They are needed because unbind nulls the fragment's
   * fields first and still has to remove the listeners afterwards.
   */
  private View boldButtonView;
  private View centerButtonView;
  private View editDurationButtonView;
  private View editMotionButtonView;
  private View editStyleButtonView;
  private View fadeButtonView;
  private View fillButtonView;
  private View glowButtonView;
  private View italicButtonView;
  private View ivCancelView;
  private View ivDoneView;
  private View leftButtonView;
  private View outlineButtonView;
  private View rightButtonView;
  private View shadowButtonView;
  private View underlineButtonView;

  public AddTextFragment_ViewBinding(final AddTextFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException naming the field when the id is missing
    // from the layout, and it also fails when the view is not a RadiusSeekBar; the quoted text
    // only feeds that message.
    target.radiusSeekBar = Utils.findRequiredViewAsType(source, R.id.add_text_radius_seek_bar, "field 'radiusSeekBar'", RadiusSeekBar.class);
    view = Utils.findRequiredView(source, R.id.add_text_bold_button, "field 'boldButton' and method 'onClickStyleBold'");
    target.boldButton = view;
    boldButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive before the main thread has handled the
    // previous one, so a quick double tap calls onClickStyleBold once. Each anonymous listener
    // holds the fragment through the final target parameter.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleBold();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_text_align_center_button, "field 'centerButton' and method 'onClickAlignmentCenter'");
    target.centerButton = view;
    centerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAlignmentCenter();
      }
    });
    target.colorSeekBar = Utils.findRequiredViewAsType(source, R.id.add_text_color_seek_bar, "field 'colorSeekBar'", ColorSeekBar.class);
    // Each of the three tab buttons (duration, motion, style) is bound next to the layout with the
    // matching id. Those layouts are looked up with findRequiredView, which checks that the id
    // exists but not the view's type.
    view = Utils.findRequiredView(source, R.id.add_text_duration_tab_button, "field 'editDurationButton' and method 'onClickEditDurationButton'");
    target.editDurationButton = view;
    editDurationButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEditDurationButton();
      }
    });
    target.editDurationLayout = Utils.findRequiredView(source, R.id.add_text_duration_layout, "field 'editDurationLayout'");
    view = Utils.findRequiredView(source, R.id.add_text_motion_tab_button, "field 'editMotionButton' and method 'onClickEditMotionButton'");
    target.editMotionButton = view;
    editMotionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEditMotionButton();
      }
    });
    target.editMotionLayout = Utils.findRequiredView(source, R.id.add_text_motion_layout, "field 'editMotionLayout'");
    view = Utils.findRequiredView(source, R.id.add_text_style_tab_button, "field 'editStyleButton' and method 'onClickEditStyleButton'");
    target.editStyleButton = view;
    editStyleButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEditStyleButton();
      }
    });
    target.editStyleLayout = Utils.findRequiredView(source, R.id.add_text_style_layout, "field 'editStyleLayout'");
    target.endTrimTimeTextView = Utils.findRequiredViewAsType(source, R.id.stop_time_tv, "field 'endTrimTimeTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.add_text_fade_button, "field 'fadeButton' and method 'onClickStyleFade'");
    target.fadeButton = view;
    fadeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleFade();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_text_fill_button, "field 'fillButton' and method 'onClickStyleFill'");
    target.fillButton = view;
    fillButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleFill();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_text_glow_button, "field 'glowButton' and method 'onClickStyleGlow'");
    target.glowButton = view;
    glowButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleGlow();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_text_italic_button, "field 'italicButton' and method 'onClickStyleItalic'");
    target.italicButton = view;
    italicButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleItalic();
      }
    });
    // The cancel and done fields are ImageView, so the view found is passed through castView,
    // which throws if it is another type. The private copy keeps the plain View for unbind.
    view = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "field 'ivCancel' and method 'onClickCancel'");
    target.ivCancel = Utils.castView(view, R.id.edit_subscreen_cancel_button, "field 'ivCancel'", ImageView.class);
    ivCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'ivDone' and method 'onClickDone'");
    // Same cast as for ivCancel: the done button must be an ImageView.
    target.ivDone = Utils.castView(view, R.id.edit_subscreen_done_button, "field 'ivDone'", ImageView.class);
    ivDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDone();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_text_align_left_button, "field 'leftButton' and method 'onClickAlignmentLeft'");
    target.leftButton = view;
    leftButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAlignmentLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_text_outline_button, "field 'outlineButton' and method 'onClickStyleOutline'");
    target.outlineButton = view;
    outlineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleOutline();
      }
    });
    // The right alignment button is wired to onClickStyleRight, while the left and centre buttons
    // call onClickAlignmentLeft and onClickAlignmentCenter.
    view = Utils.findRequiredView(source, R.id.add_text_align_right_button, "field 'rightButton' and method 'onClickStyleRight'");
    target.rightButton = view;
    rightButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleRight();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_text_shadow_button, "field 'shadowButton' and method 'onClickStyleShadow'");
    target.shadowButton = view;
    shadowButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleShadow();
      }
    });
    // These four views get no listener, so unbind only nulls their fields.
    target.startTrimTimeTextView = Utils.findRequiredViewAsType(source, R.id.start_time_tv, "field 'startTrimTimeTextView'", TextView.class);
    target.textMotionRecyclerView = Utils.findRequiredViewAsType(source, R.id.add_text_motion_recycler_view, "field 'textMotionRecyclerView'", RecyclerView.class);
    // timelinePlaceholderView is checked for presence only, while trimTimelineView must be a
    // TrimTimelineView.
    target.timelinePlaceholderView = Utils.findRequiredView(source, R.id.trim_timeline_placeholder, "field 'timelinePlaceholderView'");
    target.trimTimelineView = Utils.findRequiredViewAsType(source, R.id.trim_timeline_view, "field 'trimTimelineView'", TrimTimelineView.class);
    // This is the last click binding. Every view that gets a listener here has a matching private
    // field that unbind detaches.
    view = Utils.findRequiredView(source, R.id.add_text_underline_button, "field 'underlineButton' and method 'onClickStyleUnderlined'");
    target.underlineButton = view;
    underlineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStyleUnderlined();
      }
    });
  }

  /**
   * Reverses the constructor: the fragment's 26 bound fields are set to null, and then each of the
   * 16 kept views loses its click listener.
   */
  @Override
  public void unbind() {
    AddTextFragment target = this.target;
    // The local copy lets the fields be cleared after this.target is nulled. Nulling it first
    // makes a second call fail here instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the fragment holds no references to these views, and any later use of one of
    // these fields fails with a NullPointerException.
    target.radiusSeekBar = null;
    target.boldButton = null;
    target.centerButton = null;
    target.colorSeekBar = null;
    target.editDurationButton = null;
    target.editDurationLayout = null;
    target.editMotionButton = null;
    target.editMotionLayout = null;
    target.editStyleButton = null;
    target.editStyleLayout = null;
    target.endTrimTimeTextView = null;
    target.fadeButton = null;
    target.fillButton = null;
    target.glowButton = null;
    target.italicButton = null;
    target.ivCancel = null;
    target.ivDone = null;
    target.leftButton = null;
    target.outlineButton = null;
    target.rightButton = null;
    target.shadowButton = null;
    target.startTrimTimeTextView = null;
    target.textMotionRecyclerView = null;
    target.timelinePlaceholderView = null;
    target.trimTimelineView = null;
    target.underlineButton = null;

    // Removing the listeners drops their hold on the fragment.
    boldButtonView.setOnClickListener(null);
    // The private reference is dropped once its listener is removed, so the binding holds no views
    // afterwards.
    boldButtonView = null;
    centerButtonView.setOnClickListener(null);
    centerButtonView = null;
    editDurationButtonView.setOnClickListener(null);
    editDurationButtonView = null;
    editMotionButtonView.setOnClickListener(null);
    editMotionButtonView = null;
    editStyleButtonView.setOnClickListener(null);
    editStyleButtonView = null;
    fadeButtonView.setOnClickListener(null);
    fadeButtonView = null;
    fillButtonView.setOnClickListener(null);
    fillButtonView = null;
    glowButtonView.setOnClickListener(null);
    glowButtonView = null;
    italicButtonView.setOnClickListener(null);
    italicButtonView = null;
    ivCancelView.setOnClickListener(null);
    ivCancelView = null;
    ivDoneView.setOnClickListener(null);
    ivDoneView = null;
    leftButtonView.setOnClickListener(null);
    leftButtonView = null;
    outlineButtonView.setOnClickListener(null);
    outlineButtonView = null;
    rightButtonView.setOnClickListener(null);
    rightButtonView = null;
    shadowButtonView.setOnClickListener(null);
    shadowButtonView = null;
    underlineButtonView.setOnClickListener(null);
    underlineButtonView = null;
  }
}
