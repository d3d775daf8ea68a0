/*
 * Binds TransitionPickerFragment's root and recycler fields and routes the cancel button to
 * onClickCancel through a debounced listener. The cancel button is kept here so unbind can detach
 * its listener. unbind also clears the fragment fields, and a second call throws
 * IllegalStateException.
 */
package com.pribelio.app.ui.transition_picker;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TransitionPickerFragment_ViewBinding implements Unbinder {
  private TransitionPickerFragment target;

  private View cancelButton;

  public TransitionPickerFragment_ViewBinding(final TransitionPickerFragment target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredView(source, R.id.transition_picker_root_layout, "field 'rootView'");
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.transition_picker_recycler_view, "field 'recyclerView'", RecyclerView.class);
    // The cancel button is looked up only for its click handler and is not stored on the fragment,
    // so only this binding holds it.
    view = Utils.findRequiredView(source, R.id.transition_picker_cancel_button, "method 'onClickCancel'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    TransitionPickerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.recyclerView = null;

    // Detaching the listener drops the button's reference to the fragment captured by that
    // listener.
    cancelButton.setOnClickListener(null);
    cancelButton = null;
  }
}
