/*
 * Binds a VideoThemeViewHolder to its item view, storing four views found by id in its fields.
 * unbind clears them and throws if called twice.
 */
package com.pribelio.app.ui.choosestyle;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.Utils;

public class VideoThemesAdapter$VideoThemeViewHolder_ViewBinding implements Unbinder {
  private VideoThemesAdapter.VideoThemeViewHolder target;

  public VideoThemesAdapter$VideoThemeViewHolder_ViewBinding(
      VideoThemesAdapter.VideoThemeViewHolder target, View source) {
    this.target = target;

    // Uses the filter item ids because theme rows inflate the same layout; the strength label is
    // left unbound.
    target.itemIconImageView = Utils.findRequiredViewAsType(source, R.id.filter_item_icon_image_view, "field 'itemIconImageView'", ImageView.class);
    target.itemOutlineImageView = Utils.findRequiredViewAsType(source, R.id.filter_item_outline_image_view, "field 'itemOutlineImageView'", ImageView.class);
    target.itemNameTextView = Utils.findRequiredViewAsType(source, R.id.filter_item_title_text_view, "field 'itemNameTextView'", TextView.class);
    // A plain View is enough, as only its visibility is changed.
    target.itemProLabelView = Utils.findRequiredView(source, R.id.filter_item_pro_label_view, "field 'itemProLabelView'");
  }

  @Override
  public void unbind() {
    VideoThemesAdapter.VideoThemeViewHolder target = this.target;
    // target is nulled below, so a repeat unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemIconImageView = null;
    target.itemOutlineImageView = null;
    target.itemNameTextView = null;
    target.itemProLabelView = null;
  }
}
