/*
 * Wires the delete-clips fragment's recycler view and done button fields, and routes the done and
 * cancel buttons to onClickDelete and onClickCancel. The button views are kept so unbind can
 * remove their listeners. unbind runs once and throws on a second call.
 */
package com.pribelio.app.ui.delete_clips;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DeleteClipsFragment_ViewBinding implements Unbinder {
  private DeleteClipsFragment target;

  private View deleteButtonView;

  private View cancelButtonView;

  public DeleteClipsFragment_ViewBinding(final DeleteClipsFragment target, View source) {
    this.target = target;

    target.clipsRecyclerView = Utils.findRequiredViewAsType(source, R.id.delete_clips_recycler_view, "field 'clipsRecyclerView'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'deleteButton' and method 'onClickDelete'");
    target.deleteButton = view;
    deleteButtonView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap does not request the
    // deletion twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDelete();
      }
    });
    // The cancel button has no field, only a click handler.
    view = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "method 'onClickCancel'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    DeleteClipsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clipsRecyclerView = null;
    target.deleteButton = null;

    // Removing the listeners drops their references to the fragment.
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
