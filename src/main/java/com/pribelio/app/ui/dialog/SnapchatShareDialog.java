package com.pribelio.app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoProject;

/**
 * The Snapchat step after the export of a project. Sending a snap needs the Snapchat service, which
 * this build does not reach, so the dialog tells the user that sharing to Snapchat is not available
 * and where the exported video is. Nothing is sent.
 */
public class SnapchatShareDialog extends DialogFragment {

    private static final String ARG_VIDEO_PATH = "video_path";

    public static SnapchatShareDialog newInstance(VideoProject project) {
        SnapchatShareDialog dialog = new SnapchatShareDialog();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_PATH, project != null ? project.getFile() : null);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String path = getArguments() != null ? getArguments().getString(ARG_VIDEO_PATH) : null;
        String message = TextUtils.isEmpty(path) ? getString(R.string.snapchat_unavailable)
                : getString(R.string.social_share_unavailable, getString(R.string.snapchat_title), path);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.snapchat_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
