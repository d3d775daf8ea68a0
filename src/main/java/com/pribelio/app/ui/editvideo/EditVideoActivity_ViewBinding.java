/*
 * Binds the editor's views once, in the constructor, and releases them once, in unbind. The
 * constructor looks up each id under source, stores the view on the activity and, for buttons,
 * attaches a listener that calls the matching activity method. Each clickable view is also kept in
 * a private field here, so unbind can remove its listener even when the activity has no field for
 * it. After unbind the activity's bound fields are null, and a second unbind throws.
 */
package com.pribelio.app.ui.editvideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.common.widget.VideoTimelineView;
import com.takusemba.multisnaprecyclerview.MultiSnapRecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Fills the editor's bound fields from activity_edit_video and routes its buttons to the
 * activity's click handlers. Several buttons are both a field and a click target.
 */
public class EditVideoActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; that null is what makes a second unbind fail rather than clearing the
   * fields twice.
   */
  private EditVideoActivity target;

  /**
   * One field per view that carries a listener, kept only so unbind can reach it; for four of them
   * the activity holds no reference of its own.
   */
  private View addClipActionView;
  private View backView;
  private View deleteAreaView;
  private View fullscreenDoneView;
  private View fullscreenView;
  private View importClipView;
  private View nextView;
  private View proView;
  private View recordNewView;
  private View settingsView;
  private View undoView;

  /**
   * Searches the whole window, so the activity's content view must already be set; before that the
   * required ids are not found and the lookup throws.
   */
  public EditVideoActivity_ViewBinding(EditVideoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Binding stops at the first id missing under source, because findRequiredView throws an
   * IllegalStateException naming the field or method; fields assigned before that point stay set.
   */
  public EditVideoActivity_ViewBinding(final EditVideoActivity target, View source) {
    this.target = target;

    // Reused for each button, so one instance goes to the activity field, the private field and
    // the listener.
    View view;
    // The AsType lookups also check the view's class and throw when the layout holds a view of
    // another type at that id.
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.rlLayout, "field 'mRootView'", ConstraintLayout.class);
    target.playerContainer = Utils.findRequiredViewAsType(source, R.id.vpvVideoPlayer, "field 'playerContainer'", TouchableFrameLayout.class);
    target.toolbarBlockDotsView = Utils.findRequiredViewAsType(source, R.id.ivBlockDots, "field 'toolbarBlockDotsView'", ToolbarBlockDotsView.class);
    // addClipButton gets no listener here; clicks on ivActionAddClip are routed further down to
    // onAddVideoClipClicked.
    target.addClipButton = Utils.findRequiredView(source, R.id.ivActionAddText, "field 'addClipButton'");
    view = Utils.findRequiredView(source, R.id.ivActionDeleteArea, "field 'deleteButton' and method 'onDeleteClicked'");
    target.deleteButton = view;
    deleteAreaView = view;
    // The debouncing listener lets one click through and ignores further clicks until it
    // re-enables itself on the main thread, so a quick double tap calls onDeleteClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivUndo, "field 'undoButton' and method 'onUndoClicked'");
    target.undoButton = view;
    undoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUndoClicked();
      }
    });
    target.toolbarBackgroundView = Utils.findRequiredView(source, R.id.nme_view_black_background, "field 'toolbarBackgroundView'");
    // The view at R.id.toolbar must be a MultiSnapRecyclerView; the type check enforces this at
    // bind time rather than at first use.
    target.mEditItemsRecyclerView = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mEditItemsRecyclerView'", MultiSnapRecyclerView.class);
    target.videoTimelineView = Utils.findRequiredViewAsType(source, R.id.vtv_video_timeline, "field 'videoTimelineView'", VideoTimelineView.class);
    target.timelinePositionTextView = Utils.findRequiredViewAsType(source, R.id.tv_timeline_position, "field 'timelinePositionTextView'", TextView.class);
    target.mListClips = Utils.findRequiredViewAsType(source, R.id.rlCurrentVideosForEdition, "field 'mListClips'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.ivBack, "field 'mBackButton' and method 'onBackButtonClicked'");
    target.mBackButton = view;
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClicked();
      }
    });
    target.topBarTitle = Utils.findRequiredViewAsType(source, R.id.tvTitleBar, "field 'topBarTitle'", TextView.class);
    target.topBarArrow = Utils.findRequiredViewAsType(source, R.id.ivTimeLineTriangle, "field 'topBarArrow'", ImageView.class);
    target.topBar = Utils.findRequiredViewAsType(source, R.id.llTopBar, "field 'topBar'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.ivArrowNext, "field 'nextButton' and method 'onNextButtonClicked'");
    target.nextButton = view;
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextButtonClicked();
      }
    });
    target.mBottomContainer = Utils.findRequiredViewAsType(source, R.id.ll_beautiful_meme_bottom_container, "field 'mBottomContainer'", ViewGroup.class);
    // Untyped lookups such as this one give the field a plain View, so only View methods are
    // available on it without a cast.
    target.welcomeLayout = Utils.findRequiredView(source, R.id.ll_welcome, "field 'welcomeLayout'");
    view = Utils.findRequiredView(source, R.id.btn_pro, "field 'proButton' and method 'onProButtonClicked'");
    target.proButton = view;
    proView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivActionFullscreen, "field 'fullscreenVideoButton' and method 'onFullscreenClicked'");
    target.fullscreenVideoButton = view;
    fullscreenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFullscreenClicked();
      }
    });
    target.fullscreenBarLayout = Utils.findRequiredViewAsType(source, R.id.llBarFullLayout, "field 'fullscreenBarLayout'", ViewGroup.class);
    target.fullscreenSeekBar = Utils.findRequiredViewAsType(source, R.id.timelineSeekBar, "field 'fullscreenSeekBar'", SeekBar.class);
    target.fullscreenTimeLeftTextView = Utils.findRequiredViewAsType(source, R.id.tvTimeLeft, "field 'fullscreenTimeLeftTextView'", TextView.class);
    target.fullscreenTimeRightTextView = Utils.findRequiredViewAsType(source, R.id.tvTimeRight, "field 'fullscreenTimeRightTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ivSettings, "field 'settingsButton' and method 'onSettingsButtonClicked'");
    target.settingsButton = view;
    settingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsButtonClicked();
      }
    });
    // The remaining buttons have no field on the activity; only their listeners are set.
    view = Utils.findRequiredView(source, R.id.ivActionAddClip, "method 'onAddVideoClipClicked'");
    addClipActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddVideoClipClicked();
      }
    });
    // ivDone is the done control of the fullscreen bar; its handler is separate from
    // onFullscreenClicked, which is bound to ivActionFullscreen above.
    view = Utils.findRequiredView(source, R.id.ivDone, "method 'onFullscreenBarDoneClicked'");
    fullscreenDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFullscreenBarDoneClicked();
      }
    });
    // ivAddClip calls onImportClipClicked, while ivActionAddClip above calls
    // onAddVideoClipClicked; the two ids lead to different handlers.
    view = Utils.findRequiredView(source, R.id.ivAddClip, "method 'onImportClipClicked'");
    importClipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImportClipClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivActionRecordNew, "method 'onRecordNewClicked'");
    recordNewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecordNewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Read into a local first, so the null check and all the clearing below use the same
    // reference.
    EditVideoActivity target = this.target;
    // Makes unbind single-use: the first call sets target to null, so any later call ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments the activity holds no view references, so its code that reads these
    // fields after unbind gets null.
    target.mRootView = null;
    target.playerContainer = null;
    target.toolbarBlockDotsView = null;
    target.addClipButton = null;
    target.deleteButton = null;
    target.undoButton = null;
    target.toolbarBackgroundView = null;
    target.mEditItemsRecyclerView = null;
    target.videoTimelineView = null;
    target.timelinePositionTextView = null;
    target.mListClips = null;
    target.mBackButton = null;
    target.topBarTitle = null;
    target.topBarArrow = null;
    target.topBar = null;
    target.nextButton = null;
    target.mBottomContainer = null;
    target.welcomeLayout = null;
    target.proButton = null;
    target.fullscreenVideoButton = null;
    target.fullscreenBarLayout = null;
    target.fullscreenSeekBar = null;
    target.fullscreenTimeLeftTextView = null;
    target.fullscreenTimeRightTextView = null;
    target.settingsButton = null;

    // Removing the listeners drops their hold on the activity.
    deleteAreaView.setOnClickListener(null);
    // Each private field is cleared right after its listener is removed, so the binding holds no
    // views either.
    deleteAreaView = null;
    undoView.setOnClickListener(null);
    undoView = null;
    backView.setOnClickListener(null);
    backView = null;
    nextView.setOnClickListener(null);
    nextView = null;
    proView.setOnClickListener(null);
    proView = null;
    fullscreenView.setOnClickListener(null);
    fullscreenView = null;
    settingsView.setOnClickListener(null);
    settingsView = null;
    // These last four views have no field on the activity, so these private fields are the only
    // way left to remove their listeners.
    addClipActionView.setOnClickListener(null);
    addClipActionView = null;
    fullscreenDoneView.setOnClickListener(null);
    fullscreenDoneView = null;
    importClipView.setOnClickListener(null);
    importClipView = null;
    recordNewView.setOnClickListener(null);
    recordNewView = null;
  }
}
