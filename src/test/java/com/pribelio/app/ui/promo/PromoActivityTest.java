/*
 * Opens the editor on a saved one-clip project, presses its Pro button, and follows the started
 * intent into the promo screen. It then taps the month, year and lifetime purchase buttons in
 * turn. After each tap the latest dialog must show the billing-failed message. Once that dialog is
 * dismissed, the promo screen must stay open, and both the app context flag and ProChecker must
 * still report no Pro, so each failed attempt leaves the state ready for the next button.
 */
package com.pribelio.app.ui.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.ui.editvideo.EditVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ProChecker;
import unnamed.SessionManager;

/**
 * Going Pro from the editor's Pro button: the offer screen opens and its purchases, with no store
 * to buy from, end unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest extends TestApp {

    /** Each purchase on the offer opened by the Pro button ends unpaid; Pro stays locked. */
    @Test
    public void proButtonOpensOfferWhosePurchasesEndUnpaid() throws Exception {
        EditVideoActivity editor = openEditor(saveProjectWithClips("Pro", 1).getId()).get();

        editor.findViewById(R.id.btn_pro).performClick();

        // The session event names both the Pro source and the screen it came from.
        assertTrue(SessionManager.getInstance().getEvents().contains("pro_from_edit_screen @EditVideoActivity"));
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), intent.getComponent().getClassName());
        PromoActivity promo = open(PromoActivity.class, intent).get();
        AppContext appContext = VideoshopApp.from(promo).getAppContext();

        for (int button : new int[]{R.id.promo_month_button, R.id.promo_year_button, R.id.promo_lifetime_button}) {
            promo.findViewById(button).performClick();
            // The failure dialog appears only after queued work runs, so the main looper is idled
            // before it is read.
            idle();

            AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(message.isShowing());
            assertEquals(promo.getString(R.string.billing_msg_failed),
                    ((TextView) message.findViewById(android.R.id.message)).getText().toString());
            message.dismiss();
            assertFalse(promo.isFinishing());
            assertFalse(appContext.isProUnlocked());
            assertFalse(ProChecker.isPro(appContext));
        }
    }
}
