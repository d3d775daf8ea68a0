/*
 * Tests the Settings screen reached through the editor's settings button. openSettings opens the
 * editor on a saved project, clicks the button, and builds SettingsActivity from the intent
 * started for a result. The tests click rows, dialogs and buttons, idling the main looper between
 * steps, and read the outcomes from the app context's preferences, the started intents and the
 * session events. Saved bug reports are found through their "Bug report saved: " events and read
 * from disk as UTF-8. The toolbar test also sends the settings result back into the editor,
 * pausing and resuming the editor around receiveResult.
 */
package com.pribelio.app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;
import com.pribelio.app.TestApp;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.TermsAndConditionsActivity;
import com.pribelio.app.ui.editvideo.EditVideoActivity;
import com.pribelio.app.ui.promo.PromoActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.SessionManager;

/**
 * The app-wide parts of the Settings screen, opened from the editor's settings button as the app
 * opens it: the toolbar setup, the bug report, rating the app and the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends TestApp {

    /**
     * Switching Sound off and dragging Trim below Speed is stored on Done, and the editor's
     * toolbar follows it when the settings result comes back.
     */
    @Test
    public void toolbarSwitchAndMoveAreStoredAndEditorToolbarFollows() throws Exception {
        VideoProject project = saveProjectWithClips("Toolbar", 1);
        ActivityController<EditVideoActivity> controller = openEditor(project.getId());
        EditVideoActivity editor = controller.get();
        // Before any change, the editor's first block shows Trim, Speed, Text, Sound and Voice in
        // that order.
        assertEquals(labels(editor, R.string.edit_toolbar_item_trim, R.string.edit_toolbar_item_speed,
                R.string.edit_toolbar_item_text, R.string.edit_toolbar_item_sound, R.string.edit_toolbar_item_voice),
                editorToolbarLabels(editor));

        editor.findViewById(R.id.ivSettings).performClick();
        // The request is kept so that the same intent can be answered when the result is delivered
        // back.
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
        SettingsActivity settings = open(SettingsActivity.class, opened.intent).get();
        RecyclerView rows = settings.findViewById(R.id.settings_toolbar_recycler_view);
        // The recycler needs a layout pass before findViewHolderForAdapterPosition can return
        // holders.
        layout(rows);

        // In the default order Trim, Speed, Text, Sound, position 3 is Sound; the third child of
        // its row is the on/off checkbox.
        CheckBox soundSwitch = (CheckBox) ((ViewGroup) rows.findViewHolderForAdapterPosition(3).itemView).getChildAt(2);
        assertTrue(soundSwitch.isChecked());
        soundSwitch.performClick();
        // Dragging row 0 (Trim) down past row 1 swaps it with Speed, giving Speed, Trim, Text,
        // Sound.
        dragDownOneRow(rows, 0);
        settings.findViewById(R.id.top_bar_done_button).performClick();
        // Waits until Done has finished the screen, so the stored values read below are final.
        waitWithClock(settings::isFinishing);

        AppContext appContext = VideoshopApp.from(settings).getAppContext();
        // The order is stored as comma-joined keys; only the prefix is checked because the string
        // continues past these four.
        assertTrue(appContext.getToolbarOrder().startsWith("toolbar_speed,toolbar_trim,toolbar_text,toolbar_sound,"));
        // Each tool has its own boolean preference: Sound is now off and Trim stays on.
        assertFalse(appContext.getPreference("toolbar_sound"));
        assertTrue(appContext.getPreference("toolbar_trim"));

        // The result is delivered between pause and resume, the same lifecycle the editor goes
        // through when it returns from settings.
        controller.pause();
        shadowOf(editor).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.resume();
        idle();
        // With Sound hidden, the block reads Speed, Trim, Text and Voice, and Transitions moves up
        // into the fifth slot.
        assertEquals(labels(editor, R.string.edit_toolbar_item_speed, R.string.edit_toolbar_item_trim,
                R.string.edit_toolbar_item_text, R.string.edit_toolbar_item_voice, R.string.edit_toolbar_item_transitions),
                editorToolbarLabels(editor));
    }

    /**
     * A one-word report is refused with the minimum message; a four-word report sent without
     * the project is saved as a report file naming the project and no attachment.
     */
    @Test
    public void bugReportBelowMinimumIsRefusedThenSavedWithoutAttachment() throws Exception {
        VideoProject project = saveProjectWithClips("Report", 1);
        SettingsActivity settings = openSettings(project);
        // Counting before the action keeps the check independent of reports saved earlier in the
        // same session.
        int reportsBefore = savedReports().size();

        settings.findViewById(R.id.settings_report_bug_field_layout).performClick();
        idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The EditText is found by a depth-first walk of the dialog's decor view.
        findEditText(input.getWindow().getDecorView()).setText("crash");
        // "crash" is a single word, below the minimum, so a refusal opens over the input while the
        // input stays open for another try.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.crash_report_dialog_minimum),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertTrue(input.isShowing());
        refused.dismiss();

        // Four words pass the minimum, so the input closes and a question about attaching the
        // project follows.
        findEditText(input.getWindow().getDecorView()).setText("it crashes on export");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(input.isShowing());
        AlertDialog attach = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button declines the attachment, so the report is written without an
        // Attachment line.
        attach.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        List<String> reports = savedReports();
        assertEquals(reportsBefore + 1, reports.size());
        String report = read(reports.get(reports.size() - 1));
        assertTrue(report.startsWith("Report: it crashes on export\n"));
        // The project is named by its id followed by an opening parenthesis.
        assertTrue(report.contains("Project: " + project.getId() + " ("));
        assertFalse(report.contains("Attachment:"));
    }

    /**
     * A report sent with the project first writes the project attachment (settings and clip
     * files), then the report file that names it.
     */
    @Test
    public void bugReportWithProjectWritesAttachmentThenReport() throws Exception {
        VideoProject project = saveProjectWithClips("Attach", 1);
        // The clip row is loaded so that its id and file path can be compared with the
        // attachment's lines.
        VideoClip clip = DatabaseHelper.getInstance().videoClipDao().queryForEq("project_id", project.getId()).get(0);
        SettingsActivity settings = openSettings(project);
        int reportsBefore = savedReports().size();

        settings.findViewById(R.id.settings_report_bug_field_layout).performClick();
        idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(input.getWindow().getDecorView()).setText("the export stops halfway");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog attach = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button attaches the project; the report is saved later, so the test waits
        // for the new report event.
        attach.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(() -> savedReports().size() == reportsBefore + 1);

        List<String> reports = savedReports();
        String report = read(reports.get(reports.size() - 1));
        assertTrue(report.startsWith("Report: the export stops halfway\n"));
        // Cuts out the Attachment line, from "Attachment: " up to the next newline; if the line is
        // missing, indexOf returns -1 and substring throws, which fails the test.
        String attachmentLine = report.substring(report.indexOf("Attachment: "), report.indexOf('\n', report.indexOf("Attachment: ")));
        String attachment = read(attachmentLine.substring("Attachment: ".length()));
        assertTrue(attachment.startsWith("Report: the export stops halfway\n"));
        assertTrue(attachment.contains("Photo duration: " + project.getPhotoDuration() + "\n"));
        // The empty clip file is listed with its path and a size of 0 bytes.
        assertTrue(attachment.contains("Clip " + clip.getId() + ": " + clip.getFile() + " (0 bytes)\n"));
    }

    /** "check for update" opens the app's store page. */
    @Test
    public void rateAppOpensStorePage() throws Exception {
        SettingsActivity settings = openSettings(saveProjectWithClips("Rate", 1));

        // The row with this id is the one that opens the store page.
        settings.findViewById(R.id.settings_check_for_update_text_view).performClick();

        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI is built from this build's package name.
        assertEquals(Uri.parse("market://details?id=" + settings.getPackageName()), store.getData());
    }

    /** The terms row opens the terms screen, which loads the bundled terms page. */
    @Test
    public void termsRowOpensTermsScreenWithBundledPage() throws Exception {
        SettingsActivity settings = openSettings(saveProjectWithClips("Terms", 1));

        settings.findViewById(R.id.settings_terms_of_use_field_layout).performClick();

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), intent.getComponent().getClassName());
        TermsAndConditionsActivity terms = open(TermsAndConditionsActivity.class, intent).get();
        assertEquals(settings.getString(R.string.terms_and_conditions_title),
                ((TextView) terms.findViewById(R.id.tvTitleBarTitle)).getText().toString());
        WebView page = terms.findViewById(R.id.web_page_web_view);
        // The WebView must have loaded the URL held in the promo_terms_file string resource.
        assertEquals(settings.getString(R.string.promo_terms_file), shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Unlock Pro and, back on settings, Remove watermark each open the Pro offer; a purchase
     * there ends unpaid and Pro stays locked.
     */
    @Test
    public void unlockProAndRemoveWatermarkRowsOpenTheProOffer() throws Exception {
        SettingsActivity settings = openSettings(saveProjectWithClips("Pro rows", 1));
        Intent offer = null;

        // Both rows are clicked on the same settings screen, and each must start the promo screen;
        // only the last intent is kept to open it.
        for (int row : new int[]{R.id.settings_unlock_pro_field_layout, R.id.settings_remove_watermark_field_layout}) {
            View field = settings.findViewById(row);
            assertTrue(field.isShown());
            field.performClick();
            idle();
            offer = shadowOf(settings).getNextStartedActivity();
            assertEquals(PromoActivity.class.getName(), offer.getComponent().getClassName());
        }

        PromoActivity promo = open(PromoActivity.class, offer).get();
        // Only the yearly purchase is tried here.
        promo.findViewById(R.id.promo_year_button).performClick();
        idle();
        assertEquals(promo.getString(R.string.billing_msg_failed), message(ShadowDialog.getLatestDialog()));
        assertFalse(VideoshopApp.from(promo).getAppContext().isProUnlocked());
    }

    // ---- helpers ----

    private SettingsActivity openSettings(VideoProject project) {
        // Checks that the settings button is visible before clicking it, so a hidden button fails
        // here instead of showing up as a missing intent.
        EditVideoActivity editor = openEditor(project.getId()).get();
        assertTrue(editor.findViewById(R.id.ivSettings).isShown());
        editor.findViewById(R.id.ivSettings).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        return open(SettingsActivity.class, opened.intent).get();
    }

    /**
     * Presses the row at the position until its long press starts the drag, moves it down past the
     * next row and lets go, as a finger does.
     */
    private static void dragDownOneRow(RecyclerView rows, int position) {
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper past the long-press timeout starts the drag before any move is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        layout(rows);
        // Four moves of 0.4 row heights each take the finger 1.6 rows below its start, past the
        // next row's middle; a 100 px row moves 40, 80, 120 and then 160 px.
        float step = row.getHeight() * 0.4f;
        for (int i = 1; i <= 4; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * i, 0));
            // Idling and a fresh layout after each move let the list apply a swap before the next
            // move arrives.
            idle();
            layout(rows);
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + step * 4, 0));
        // One second of looper time lets the drop settle before the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The labels of the editor toolbar's first block of tools. */
    private static List<String> editorToolbarLabels(EditVideoActivity editor) {
        // Only toolbar position 0 is read; its item view holds one child per tool, each with a
        // label view.
        RecyclerView toolbar = editor.findViewById(R.id.toolbar);
        layout(toolbar);
        ViewGroup block = (ViewGroup) toolbar.findViewHolderForAdapterPosition(0).itemView;
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < block.getChildCount(); i++) {
            labels.add(((TextView) block.getChildAt(i).findViewById(R.id.edit_item_text_view)).getText().toString());
        }
        return labels;
    }

    private static List<String> labels(Activity activity, int... resIds) {
        List<String> labels = new ArrayList<>();
        for (int resId : resIds) {
            labels.add(activity.getString(resId));
        }
        return labels;
    }

    /**
     * Returns the first EditText in depth-first view order, or null when the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The paths of the reports saved so far, oldest first, as the session events name them. */
    private static List<String> savedReports() {
        List<String> paths = new ArrayList<>();
        for (String event : SessionManager.getInstance().getEvents()) {
            // Events without the prefix are skipped, and the path is everything after it.
            if (event.startsWith("Bug report saved: ")) {
                paths.add(event.substring("Bug report saved: ".length()));
            }
        }
        return paths;
    }

    private static String read(String path) throws Exception {
        // Reads the whole file at once; a missing path throws an exception.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static void layout(RecyclerView list) {
        // Lays the recycler out at a fixed 1080 by 1200, so view holders exist for the positions
        // the tests read.
        TestApp.layout(list, 1080, 1200);
    }
}
