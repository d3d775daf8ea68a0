/*
 * Wires MoviePlayerFragment to its inflated layout: the constructor finds the play button and
 * texture view by id and stores them in the fragment's fields, and unbind clears them.
 */
package com.pribelio.app.ui.fragment;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.Utils;

public class MoviePlayerFragment_ViewBinding implements Unbinder {
  private MoviePlayerFragment target;

  public MoviePlayerFragment_ViewBinding(MoviePlayerFragment target, View source) {
    this.target = target;

    target.mPlayBtn = Utils.findOptionalViewAsType(source, R.id.ivPlayerActionPlay, "field 'mPlayBtn'", ImageView.class);
    target.mTextureView = Utils.findOptionalViewAsType(source, R.id.movie_texture_view, "field 'mTextureView'", TextureView.class);
  }

  @Override
  public void unbind() {
    MoviePlayerFragment target = this.target;
    // Clearing target first makes a second unbind throw here instead of touching the fragment
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayBtn = null;
    target.mTextureView = null;
  }
}
