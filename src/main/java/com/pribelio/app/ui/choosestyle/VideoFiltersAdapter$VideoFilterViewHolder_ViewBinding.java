/*
 * Binds a VideoFilterViewHolder to its item view by copying five views found by id into its
 * fields. unbind nulls them again and may run only once.
 */
package com.pribelio.app.ui.choosestyle;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.Utils;

public class VideoFiltersAdapter$VideoFilterViewHolder_ViewBinding implements Unbinder {
  private VideoFiltersAdapter.VideoFilterViewHolder target;

  public VideoFiltersAdapter$VideoFilterViewHolder_ViewBinding(
      VideoFiltersAdapter.VideoFilterViewHolder target, View source) {
    this.target = target;

    // Each typed lookup throws if the id is missing from the item layout or has a different view
    // class.
    target.itemIconImageView = Utils.findRequiredViewAsType(source, R.id.filter_item_icon_image_view, "field 'itemIconImageView'", ImageView.class);
    target.itemOutlineImageView = Utils.findRequiredViewAsType(source, R.id.filter_item_outline_image_view, "field 'itemOutlineImageView'", ImageView.class);
    target.itemNameTextView = Utils.findRequiredViewAsType(source, R.id.filter_item_title_text_view, "field 'itemNameTextView'", TextView.class);
    target.itemStrengthTextView = Utils.findRequiredViewAsType(source, R.id.filter_item_strength_text_view, "field 'itemStrengthTextView'", TextView.class);
    // The pro label is only shown or hidden, so it is bound as a plain View.
    target.itemProLabelView = Utils.findRequiredView(source, R.id.filter_item_pro_label_view, "field 'itemProLabelView'");
  }

  @Override
  public void unbind() {
    VideoFiltersAdapter.VideoFilterViewHolder target = this.target;
    // A second unbind throws because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemIconImageView = null;
    target.itemOutlineImageView = null;
    target.itemNameTextView = null;
    target.itemStrengthTextView = null;
    target.itemProLabelView = null;
  }
}
