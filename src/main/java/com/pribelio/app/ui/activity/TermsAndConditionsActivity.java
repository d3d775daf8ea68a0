package com.pribelio.app.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.f2bmp4.videoeditor.R;

/**
 * The terms and conditions, shown from the app's bundled page (see TermsOfUseActivity).
 */
public class TermsAndConditionsActivity extends TermsOfUseActivity {

    public static Intent createIntent(Context context) {
        return fillIntent(new Intent(context, TermsAndConditionsActivity.class),
                context.getString(R.string.promo_terms_file),
                context.getString(R.string.terms_and_conditions_title));
    }
}
