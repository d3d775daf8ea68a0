package com.pribelio.app.ui.privacypolicy;

import android.content.Context;
import android.content.Intent;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.activity.TermsOfUseActivity;

/**
 * The privacy policy, shown from the app's bundled page (see TermsOfUseActivity).
 */
public class PrivacyPolicyActivity extends TermsOfUseActivity {

    public static Intent createIntent(Context context) {
        return fillIntent(new Intent(context, PrivacyPolicyActivity.class),
                context.getString(R.string.privacy_policy_file),
                context.getString(R.string.privacy_policy_title));
    }
}
