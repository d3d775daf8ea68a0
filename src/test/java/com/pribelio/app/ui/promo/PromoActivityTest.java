package com.pribelio.app.ui.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.db.TestDatabase;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.editvideo.EditVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ProChecker;
import unnamed.SessionManager;

/**
 * Going Pro from the editor's Pro button: the offer screen opens and its purchases, with no store
 * to buy from, end unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void closeDatabase() throws Exception {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already paused or destroyed by the test.
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        TestDatabase.reset();
    }

    /** J29: each purchase on the offer opened by the Pro button ends unpaid; Pro stays locked. */
    @Test
    public void proButtonOpensOfferWhosePurchasesEndUnpaid() throws Exception {
        EditVideoActivity editor = start(EditVideoActivity.class,
                EditVideoActivity.createIntent(RuntimeEnvironment.getApplication(), saveProjectWithClip().getId(), true));

        editor.findViewById(R.id.btn_pro).performClick();

        assertTrue(SessionManager.getInstance().getEvents().contains("pro_from_edit_screen @EditVideoActivity"));
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), intent.getComponent().getClassName());
        PromoActivity promo = start(PromoActivity.class, intent);
        AppContext appContext = VideoshopApp.from(promo).getAppContext();

        for (int button : new int[]{R.id.promo_month_button, R.id.promo_year_button, R.id.promo_lifetime_button}) {
            promo.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();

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

    private <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static VideoProject saveProjectWithClip() throws Exception {
        VideoProject project = new VideoProject();
        project.setTitle("Pro");
        project.setDate(new Date(1000L));
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).videoProjectDao().getDao().create(project);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip0.mp4");
        assertTrue(file.createNewFile() || file.exists());
        VideoClip clip = new VideoClip();
        clip.setProject(project);
        clip.setType(1);
        clip.setDuration(3000);
        clip.setFile(file.getAbsolutePath());
        clip.setOrder(0);
        DatabaseHelper.getInstance().videoClipDao().create(clip);
        project.refresh();
        return project;
    }
}
