/*
 * Connects TrimMusicActivity's view fields and click handlers to the inflated layout. The
 * constructor finds each required view by id, casts it into the activity's field and installs a
 * debouncing click listener that forwards to the matching handler. unbind clears the activity's
 * fields, removes the listeners and drops its reference to the activity. It can succeed only once:
 * a second call throws IllegalStateException.
 */
package com.pribelio.app.ui.trimmusic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TrimMusicActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; unbind treats a null value as bindings already cleared.
   */
  private TrimMusicActivity boundActivity;

  /**
   * Clickable views are kept so that unbind can remove their listeners. The cancel and done views
   * have no field in the activity.
   */
  private View fadeInView;
  private View fadeOutView;
  private View playView;
  private View cancelView;
  private View doneView;

  /**
   * The description strings name the field or method in the exception thrown when a required view
   * is missing or has the wrong type.
   */
  public TrimMusicActivity_ViewBinding(TrimMusicActivity target, View source) {
    this.boundActivity = target;

    target.mStartMusicView = Utils.findRequiredViewAsType(source, R.id.start_audio_view, "field 'mStartMusicView'", TrimAudioWaveView.class);
    target.mStopMusicView = Utils.findRequiredViewAsType(source, R.id.end_audio_view, "field 'mStopMusicView'", TrimAudioWaveView.class);
    target.mStartTimeTV = Utils.findRequiredViewAsType(source, R.id.start_time_tv, "field 'mStartTimeTV'", TextView.class);
    target.mStopTimeTV = Utils.findRequiredViewAsType(source, R.id.stop_time_tv, "field 'mStopTimeTV'", TextView.class);
    // One lookup serves both the field and the click listener. Both fade buttons forward to
    // onFadeButtonClicked with the clicked view, so each toggles only itself.
    View view = Utils.findRequiredView(source, R.id.fade_in_toggle_button, "field 'fadeInButton' and method 'onFadeButtonClicked'");
    target.fadeInButton = Utils.castView(view, R.id.fade_in_toggle_button, "field 'fadeInButton'", TextView.class);
    fadeInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFadeButtonClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.fade_out_toggle_button, "field 'fadeOutButton' and method 'onFadeButtonClicked'");
    target.fadeOutButton = Utils.castView(view, R.id.fade_out_toggle_button, "field 'fadeOutButton'", TextView.class);
    fadeOutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFadeButtonClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.trim_music_play_button, "field 'mPlayButton' and method 'onPlayButtonClicked'");
    target.mPlayButton = Utils.castView(view, R.id.trim_music_play_button, "field 'mPlayButton'", ImageButton.class);
    playView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlayButtonClicked(v);
      }
    });
    target.adLayout = Utils.findRequiredViewAsType(source, R.id.trim_music_ad_layout, "field 'adLayout'", ViewGroup.class);
    // Cancel and done are bound only to methods, so the activity gets no field for them.
    view = Utils.findRequiredView(source, R.id.top_bar_cancel_button, "method 'onClickCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.top_bar_done_button, "method 'onClickDone'");
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDone();
      }
    });
  }

  @Override
  public void unbind() {
    TrimMusicActivity target = this.boundActivity;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");


    target.mStartMusicView = null;
    target.mStopMusicView = null;
    target.mStartTimeTV = null;
    target.mStopTimeTV = null;
    target.fadeInButton = null;
    target.fadeOutButton = null;
    target.mPlayButton = null;
    target.adLayout = null;

    // Listeners are removed so that the views no longer forward clicks to the activity after
    // unbinding.
    fadeInView.setOnClickListener(null);
    fadeInView = null;
    fadeOutView.setOnClickListener(null);
    fadeOutView = null;
    playView.setOnClickListener(null);
    playView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    doneView.setOnClickListener(null);
    doneView = null;

    this.boundActivity = null;
  }
}
