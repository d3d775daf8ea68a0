package com.pribelio.app.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.SocialMediaInfo;

import unnamed.ResourceStorage;

/**
 * The Snapchat sign-in asked for when the user picks Snapchat on the share screen. The user name
 * and password are prefilled from, and stored back into, SocialMediaInfo (encrypted). Signing in
 * needs the Snapchat service, which this build does not reach: once the account is given the user
 * is told that sharing to Snapchat is not available. Nothing is sent.
 */
public final class SnapchatDialog {

    private SnapchatDialog() {
    }

    public static AlertDialog show(final Context context) {
        final SocialMediaInfo info = ResourceStorage.getInstance().getSocialMediaInfo();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_social_login, null);
        TextView messageView = view.findViewById(R.id.social_login_message_text_view);
        final EditText loginEditText = view.findViewById(R.id.social_login_name_edit_text);
        final EditText passwordEditText = view.findViewById(R.id.social_login_password_edit_text);
        messageView.setText(R.string.snapchat_login_message);
        loginEditText.setHint(R.string.snapchat_login_hint);
        if (info != null && info.hasSnapchatInfo()) {
            loginEditText.setText(info.getSnapchatLogin());
            passwordEditText.setText(info.getSnapchatPass());
        }

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.snapchat_title)
                .setView(view)
                .setPositiveButton(R.string.snapchat_login, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Wired after show, so missing fields keep the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String login = loginEditText.getText().toString().trim();
            String password = passwordEditText.getText().toString();
            if (TextUtils.isEmpty(login)) {
                loginEditText.setError(context.getString(R.string.social_login_required));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                passwordEditText.setError(context.getString(R.string.social_login_required));
                return;
            }
            if (info != null) {
                info.setSnapchatLogin(login);
                info.setSnapchatPass(password);
                info.update();
            }
            dialog.dismiss();
            DialogHelper.showMessage(context, context.getString(R.string.snapchat_title),
                    context.getString(R.string.snapchat_unavailable), null);
        }));
        dialog.show();
        return dialog;
    }
}
