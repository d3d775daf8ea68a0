package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog with a message and a bar while doInBackground runs.
 * The work reports its progress through updateProgress and may keep a failure in
 * {@link #exception}; the dialog is closed when the task ends or is cancelled.
 */
public abstract class ProgressTask<Result> extends AsyncTask<Void, Integer, Result> {

    protected final Context context;
    /**
     * The failure of the work, if any, for onPostExecute to report.
     */
    protected Exception exception;

    private volatile String message;
    private int maxProgress;
    private ProgressDialog dialog;

    public ProgressTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * The number of steps the bar shows. Set it before super.onPreExecute to have it from the
     * start.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        if (dialog != null) {
            dialog.setMax(maxProgress);
        }
    }

    /**
     * The dialog, once onPreExecute has shown it.
     */
    public ProgressDialog getDialog() {
        return dialog;
    }

    /**
     * Called from doInBackground: shows the message and moves the bar to progress.
     */
    protected void updateProgress(String message, int progress) {
        this.message = message;
        publishProgress(progress);
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(message);
        dialog.setMax(maxProgress);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (dialog == null) {
            return;
        }
        dialog.setMessage(message);
        if (values.length > 0 && values[0] != null) {
            dialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        dismissDialog();
    }

    @Override
    protected void onCancelled(Result result) {
        dismissDialog();
        super.onCancelled(result);
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone, and the dialog with it.
                Logger.warnException(e);
            }
        }
    }
}
