package com.pribelio.app.ui.social.vimeo;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.SocialMediaInfo;
import com.pribelio.app.ui.dialog.DialogHelper;

import unnamed.ResourceStorage;

/**
 * The Vimeo step after the export (argument: the exported file). It asks for the Vimeo account,
 * prefilled with the one stored before, and stores it (encrypted, through SocialMediaInfo).
 * Signing in to Vimeo and uploading need the Vimeo service, which this build does not reach: after
 * the account is given the user is told so, with the place of the exported video. No upload is
 * made.
 */
public class VimeoDialogFragment extends DialogFragment {

    private static final String ARG_VIDEO_PATH = "video_path";

    public static VimeoDialogFragment newInstance(String videoPath) {
        VimeoDialogFragment fragment = new VimeoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_PATH, videoPath);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SocialMediaInfo info = ResourceStorage.getInstance().getSocialMediaInfo();
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_social_login, null);
        TextView messageView = view.findViewById(R.id.social_login_message_text_view);
        final EditText loginEditText = view.findViewById(R.id.social_login_name_edit_text);
        // Vimeo gives a token for the account; no password is kept for it.
        view.findViewById(R.id.social_login_password_edit_text).setVisibility(View.GONE);
        messageView.setText(R.string.vimeo_login_message);
        loginEditText.setHint(R.string.vimeo_login_hint);
        if (savedInstanceState == null && info != null && info.getVimeoLogin() != null) {
            loginEditText.setText(info.getVimeoLogin());
        }

        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.vimeo_title)
                .setView(view)
                .setPositiveButton(R.string.vimeo_upload, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The button is wired after show, so an empty account keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String login = loginEditText.getText().toString().trim();
            if (TextUtils.isEmpty(login)) {
                loginEditText.setError(getString(R.string.social_login_required));
                return;
            }
            if (info != null) {
                info.setVimeoLogin(login);
                info.update();
            }
            dialog.dismiss();
            reportUnavailable();
        }));
        return dialog;
    }

    private void reportUnavailable() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String path = getArguments() != null ? getArguments().getString(ARG_VIDEO_PATH) : null;
        DialogHelper.showMessage(activity, getString(R.string.vimeo_title),
                getString(R.string.social_share_unavailable, getString(R.string.vimeo_title), path != null ? path : ""),
                null);
    }
}
