/*
 * Handles the result of one download in a batch started together. Each success increments a
 * counter kept on the activity, and when the counter equals the size of the shared list, the
 * picked transition is applied and the progress dialog is closed.
 */
package com.pribelio.app.ui.editvideo;

import androidx.appcompat.app.AlertDialog;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.dialog.DialogHelper;

import java.util.ArrayList;

import unnamed.DisposableObserver;
import unnamed.Logger;
import unnamed.TransitionUtil;

/**
 * Counts the theme downloads (one per orientation) that succeeded on the activity and applies the
 * transition once every orientation has been downloaded.
 */
class ThemeDownloadObserver extends DisposableObserver<String> {
  final EditVideoActivity activity;
  final ArrayList sharedItems;
  final TransitionUtil.Type resultCallback;
  final AlertDialog progressDialog;
  /**
   * A one-element array shared by all observers of the batch, so the offline message appears at
   * most once even when several downloads fail.
   */
  final boolean[] errorShown;

  ThemeDownloadObserver(EditVideoActivity activity, ArrayList sharedItems, TransitionUtil.Type resultCallback, AlertDialog progressDialog, boolean[] errorShown) {
    this.activity = activity;
    this.sharedItems = sharedItems;
    this.resultCallback = resultCallback;
    this.progressDialog = progressDialog;
    this.errorShown = errorShown;
  }

  @Override
  public void onSuccess(String s) {
    Logger.debug("onSuccess: " + s);
    // This class only increments the counter, so its value when the batch starts decides how many
    // successes trigger the transition.
    activity.downloadedThemeCount++;

    if (activity.downloadedThemeCount == sharedItems.size()) {
      activity.onTransitionPicked(resultCallback);
      progressDialog.dismiss();
    }
  }

  @Override
  public void onError(Throwable e) {
    progressDialog.dismiss();
    if (!errorShown[0]) {
      DialogHelper.showMessage(activity, R.string.share_error_offline, null);
      errorShown[0] = true;
    }
    Logger.log(e);
  }
}
