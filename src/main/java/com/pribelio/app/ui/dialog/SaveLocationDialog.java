package com.pribelio.app.ui.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.f2bmp4.videoeditor.R;

import unnamed.PathProvider;

/**
 * Tells where the videos saved to the gallery are kept (the export folder of
 * PathProvider.EXPORT_GALLERY).
 */
public final class SaveLocationDialog {

    private SaveLocationDialog() {
    }

    public static AlertDialog show(Context context) {
        return DialogHelper.showMessage(context, context.getString(R.string.save_location_title),
                context.getString(R.string.save_location_message, PathProvider.getExportPrefix(PathProvider.EXPORT_GALLERY)),
                null);
    }
}
