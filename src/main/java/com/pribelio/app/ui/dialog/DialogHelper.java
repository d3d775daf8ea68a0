package com.pribelio.app.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.f2bmp4.videoeditor.R;

import unnamed.DensityUtil;
import unnamed.Logger;

/**
 * Builds and shows the app's plain dialogs: messages, errors, confirmations, progress and text input.
 * Message dialogs have one OK button; confirmations call their listener for both buttons with
 * {@link DialogInterface#BUTTON_POSITIVE} or {@link DialogInterface#BUTTON_NEGATIVE}.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * The choices of a Pro / feature prompt (see DensityUtil's showProPrompt, checkAccess,
     * showFeatureDialog and showProFeatureDialog). Exactly one method is called for the choice the user makes.
     */
    public interface ActionListener {
        /** The user chose to upgrade (open the Pro or purchase screen). */
        void onUpgrade();

        /** The feature may be used: the user already has it, or picked the prompt's button to go on. */
        void onProceed();

        /** The user picked the prompt's other way (watch an ad, more unlock options, buy now). */
        default void onAlternative() {
        }

        /** The prompt was closed without a choice. */
        default void onCancelled() {
        }
    }

    /** Gets the text typed in {@link #showInputDialog}. */
    public interface InputCallback {
        /** @return true to close the dialog, false to keep it open (for example when the text is not enough). */
        boolean onInputSubmitted(String input);
    }

    // ---- messages ----

    public static AlertDialog showMessage(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        return showMessage(context, null, context.getString(messageRes), listener);
    }

    public static AlertDialog showMessage(Context context, int titleRes, int messageRes,
                                          DialogInterface.OnClickListener listener) {
        return showMessage(context, context.getString(titleRes), context.getString(messageRes), listener);
    }

    /** Shows a message with an OK button; {@code listener} (may be null) gets the OK click. */
    public static AlertDialog showMessage(Context context, String title, String message,
                                          DialogInterface.OnClickListener listener) {
        AlertDialog dialog = createMessageDialog(context, title, message, context.getString(R.string.ok), true, listener);
        return showSafely(dialog);
    }

    /**
     * A message dialog whose only button ends it. When {@code cancelable}, closing it with Back calls
     * {@code listener} too (with {@link DialogInterface#BUTTON_NEGATIVE}), so the caller hears of every dismissal.
     */
    public static AlertDialog showMessageDialog(Context context, String message, boolean cancelable,
                                                DialogInterface.OnClickListener listener) {
        AlertDialog dialog = createMessageDialog(context, null, message, context.getString(R.string.ok), cancelable, listener);
        return showSafely(dialog);
    }

    /** Builds (does not show) a message dialog with one button. */
    public static AlertDialog createMessageDialog(Context context, String title, String message, String buttonText,
                                                  boolean cancelable, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonText, listener);
        if (title != null) {
            builder.setTitle(title);
        }
        if (cancelable && listener != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        return builder.create();
    }

    /** Tells that the running operation was cancelled. */
    public static AlertDialog showCancelled(Context context) {
        return showMessage(context, R.string.msg_cancelled, null);
    }

    // ---- errors ----

    public static AlertDialog showError(Context context, int messageRes) {
        return showMessage(context, R.string.error, messageRes, null);
    }

    public static AlertDialog showError(Context context, String message) {
        return showMessage(context, context.getString(R.string.error), message, null);
    }

    /** Shows the error's message (or its class name when it has none). */
    public static AlertDialog showError(Context context, Throwable error) {
        String message = error == null ? null : error.getLocalizedMessage();
        if (message == null || message.isEmpty()) {
            message = error == null ? context.getString(R.string.error) : error.getClass().getSimpleName();
        }
        return showError(context, message);
    }

    // ---- confirmations ----

    /** Yes / No question; {@code listener} gets both buttons. */
    public static AlertDialog showConfirmDialog(Context context, int titleRes, int messageRes,
                                                DialogInterface.OnClickListener listener) {
        return showConfirm(context, context.getString(titleRes), context.getString(messageRes),
                R.string.no, R.string.yes, listener);
    }

    /** Yes / No question without a title. */
    public static AlertDialog showConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        return showConfirm(context, null, message, R.string.no, R.string.yes, listener);
    }

    /** A question with the given button labels; {@code listener} gets both buttons. */
    public static AlertDialog showConfirm(Context context, int titleRes, int negativeRes, int positiveRes, String message,
                                          DialogInterface.OnClickListener listener) {
        return showConfirm(context, context.getString(titleRes), message, negativeRes, positiveRes, listener);
    }

    private static AlertDialog showConfirm(Context context, String title, String message, int negativeRes,
                                           int positiveRes, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(negativeRes, listener)
                .setPositiveButton(positiveRes, listener);
        if (title != null) {
            builder.setTitle(title);
        }
        return showSafely(builder.create());
    }

    /**
     * Asks whether the bug report should carry the current project: {@code withoutProject} sends it
     * alone, {@code withProject} attaches the project first.
     */
    public static AlertDialog showConfirm(Context context, boolean cancelable,
                                          DialogInterface.OnClickListener withoutProject,
                                          DialogInterface.OnClickListener withProject) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.crash_report_attach_title)
                .setMessage(R.string.crash_report_attach_message)
                .setCancelable(cancelable)
                .setNegativeButton(R.string.crash_report_send_without_project, withoutProject)
                .setPositiveButton(R.string.crash_report_send_with_project, withProject)
                .create();
        return showSafely(dialog);
    }

    // ---- progress ----

    /** Shows a non-cancelable spinner with the message; the caller dismisses it. */
    public static ProgressDialog showProgressDialog(Context context, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(messageRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        showSafely(dialog);
        return dialog;
    }

    /** Like {@link #showProgressDialog(Context, int)}, built as an AppCompat dialog with a spinner beside the text. */
    public static AlertDialog showProgressDialog(Context context, CharSequence message) {
        int padding = DensityUtil.dpToPx(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setCancelable(false)
                .create();
        return showSafely(dialog);
    }

    // ---- input ----

    /**
     * Asks for a text. OK passes the text to {@code callback}, and the dialog stays open while the callback
     * returns false; Cancel just closes it.
     */
    public static AlertDialog showInputDialog(Context context, String title, String hint, String text, boolean multiLine,
                                              final InputCallback callback) {
        final EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setText(text);
        if (multiLine) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setMinLines(3);
            editText.setGravity(Gravity.TOP | Gravity.START);
        } else {
            editText.setSingleLine(true);
        }
        FrameLayout container = new FrameLayout(context);
        int padding = DensityUtil.dpToPx(20);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(container)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Replaces the default handler, which would always close the dialog.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String input = editText.getText().toString();
                        if (callback == null || callback.onInputSubmitted(input)) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return showSafely(dialog);
    }

    // ---- prompts (used by DensityUtil) ----

    /**
     * Shows a Pro / feature prompt: the upgrade button calls {@link ActionListener#onUpgrade()}, the
     * optional other button ({@code alternativeRes} != 0) {@link ActionListener#onAlternative()}, the optional
     * proceed button ({@code proceedRes} != 0) {@link ActionListener#onProceed()}; Cancel or Back call
     * {@link ActionListener#onCancelled()}. Nothing is unlocked here.
     */
    public static AlertDialog showPrompt(Context context, int titleRes, int messageRes, int alternativeRes,
                                         int proceedRes, final ActionListener listener) {
        final boolean[] chosen = new boolean[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.pro_prompt_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chosen[0] = true;
                        listener.onUpgrade();
                    }
                });
        if (alternativeRes != 0) {
            builder.setNeutralButton(alternativeRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chosen[0] = true;
                    listener.onAlternative();
                }
            });
        }
        if (proceedRes != 0) {
            builder.setNegativeButton(proceedRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chosen[0] = true;
                    listener.onProceed();
                }
            });
        } else {
            builder.setNegativeButton(R.string.cancel, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!chosen[0]) {
                    listener.onCancelled();
                }
            }
        });
        return showSafely(dialog);
    }

    /** Shows the dialog unless its window can't be (a finishing activity); returns it either way. */
    private static <T extends android.app.Dialog> T showSafely(T dialog) {
        try {
            dialog.show();
        } catch (RuntimeException e) {
            // A BadTokenException when the activity is already gone.
            Logger.warnException(e);
        }
        return dialog;
    }
}
