/*
 * Edits the subtitles of one video project around a single current subtitle. Creating or
 * duplicating a subtitle first saves the previous current one in the background, then makes the
 * new one current. updateCurrentSubtitle edits the current subtitle and saves it again off the
 * calling thread. Styling for new and edited subtitles comes from a stored last-use row, which
 * getLastUse reads newest first and saveLastUse replaces. Static helpers save a subtitle, remove
 * subtitles still flagged empty and pull start times back inside the project's duration.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.SubtitleDataLastUse;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class SubtitleEditor {

    private Context context;

    private VideoProject project;

    private SubtitleData currentSubtitle;

    private SubtitleDataLastUse lastUsedSubtitle;
    private DatabaseHelper databaseHelper;

    public SubtitleEditor(Context context, VideoProject project) {
        // Only the application context is kept, so the editor does not hold on to the caller's
        // context; it is used for the default subtitle text.
        this.context = context.getApplicationContext();
        this.project = project;
        databaseHelper = DatabaseHelper.getInstance(context);
    }

    public static void saveSubtitleAsync(SubtitleData subtitle) {
        // Runs saveSubtitle through TaskRunner. saveSubtitle reports its own errors, and the task
        // always returns true.
        TaskRunner.execute(new Task<Boolean>() {

            @Override
            public Boolean doInBackground() throws Exception {
                saveSubtitle(subtitle);
                return true;
            }
        });
    }

    public void setProject(VideoProject project) {
        this.project = project;
    }

    public void setCurrentSubtitle(SubtitleData subtitle) {
        currentSubtitle = subtitle;
    }

    public boolean hasCurrentSubtitle() {
        return currentSubtitle != null;
    }

    public void deleteCurrentSubtitle() throws SQLException {
        if (currentSubtitle != null) {
            // The field is cleared only after the delete succeeds, so a thrown SQLException leaves
            // the subtitle current.
            currentSubtitle.delete();
            currentSubtitle = null;
        }
    }

    public void persistCurrentSubtitle() {
        if (currentSubtitle != null) {
            saveSubtitleAsync(currentSubtitle);
        }
    }

    public void duplicateSubtitle(SubtitleData subtitle) {

        // the copy starts one second later, but not past the end of the project
        long newTime = subtitle.getStartTime() - VideoSettings.getInstance().getIntroDuration() + 1000;
        // For example, start 5000, intro 2000 and duration 10000 give 4000. Start 11500 with intro
        // 0 gives 12500, which is past 10000, so the copy starts at 9950.
        newTime = newTime > project.getDuration() ? project.getDuration() - 50 : newTime;

        SubtitleData duplicated = new SubtitleData(subtitle);
        duplicated.setStartTime(newTime);

        try {
            duplicated.create();
            project.update();
        }
        catch (SQLException e) {
            ErrorReporter.getInstance().report(e, SubtitleEditor.class.getSimpleName());
            e.printStackTrace();
        }

        // The previous current subtitle is saved before the copy replaces it, even if creating the
        // copy failed.
        persistCurrentSubtitle();
        currentSubtitle = duplicated;
    }

    public SubtitleDataLastUse getLastUse() {
        try {
            // Ordering by id descending puts the newest row first. An empty table makes get(0)
            // throw, which is reported and turned into null.
            final List<SubtitleDataLastUse> list = databaseHelper.textLastUseDao().queryBuilder().orderBy("id",
                    false).query();
            return list.get(0);
        }
        catch (Exception e) {

            ErrorReporter.getInstance().report(e, SubtitleEditor.class.getSimpleName());
            e.printStackTrace();

            return null;
        }
    }

    public void saveLastUse(SubtitleData lastUse) {

        try {
            List<SubtitleDataLastUse> lastUseList = databaseHelper.textLastUseDao()
                    .queryBuilder()
                    .orderBy("id", false)
                    .query();

            // Every existing row is deleted before the new one is created, so after success the
            // table holds only this row. Any exception stops the remaining steps and is only
            // reported.
            for (SubtitleDataLastUse textLastUse : lastUseList) {
                textLastUse.delete();
            }

            lastUsedSubtitle = new SubtitleDataLastUse();
            lastUsedSubtitle.setDataFromCurrentSubtitle(lastUse);
            lastUsedSubtitle.setDao(databaseHelper.textLastUseDao());
            Logger.debug("try create: " + lastUsedSubtitle.create());
        }
        catch (Exception ex) {
            ErrorReporter.getInstance().report(ex, SubtitleEditor.class.getSimpleName());
            Logger.debug("not exist last item: " + ex.getMessage());
        }
    }

    public static void saveSubtitle(SubtitleData subtitle) {
        try {
            // Errors are reported and logged rather than thrown, so callers, including the
            // background task, never see a failure.
            subtitle.update();
        }
        catch (SQLException e) {
            ErrorReporter.getInstance().report(e, SubtitleEditor.class.getSimpleName());
            Logger.error(e);
        }
    }

    public void updateSubtitle(SubtitleData subtitle) {
        saveSubtitle(subtitle);
    }

    public static void deleteEmptySubtitles(VideoProject project) {
        if (project.hasSubtitleList()) {
            for (SubtitleData subtitleData : project.getSubtitleList()) {
                // Subtitles are flagged empty when created and unflagged when their text is first
                // set through updateCurrentSubtitle, so this removes those that were never edited.
                if (subtitleData.isEmpty()) {

                    try {
                        subtitleData.delete();
                    }
                    catch (SQLException e) {
                        ErrorReporter.getInstance().report(e, SubtitleEditor.class.getSimpleName());
                        Logger.error(e);
                    }
                }
            }
        }
    }

    public Observable<SubtitleData> createSubtitleAt(long startTime, float x, float y) {

        persistCurrentSubtitle();

        // The last-use row is read when this method is called, not when the emitter runs.
        final SubtitleDataLastUse lastUse = getLastUse();

        return Observable.create((Emitter<SubtitleData>) emitter -> {

            SubtitleData subtitle = new SubtitleData();

            subtitle.setText(context.getString(R.string.subtitle_default_text));
            subtitle.setStartTime(startTime);
            // New subtitles last two seconds and have size 0.024. Color, font and angle come from
            // the last-use row, or default to white, 0 and 0 when there is none.
            subtitle.setDuration(2000);
            subtitle.setSize(0.024F);
            subtitle.setColor(lastUse != null ? lastUse.getColor() : Color.WHITE);
            subtitle.setFont(lastUse != null ? lastUse.getFont() : 0);
            subtitle.setAngle(lastUse != null ? lastUse.getAngle() : 0);
            subtitle.setPosX(x);
            subtitle.setPosY(y);
            subtitle.setFadeFlag(false);
            subtitle.setEmpty(true);

            try {
                subtitle.setDao(databaseHelper.textDao());
                subtitle.setProject(project);

                subtitle.create();
                project.update();
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ex, SubtitleEditor.class.getSimpleName());
                ex.printStackTrace();
            }

            // The subtitle becomes current and is emitted even when creating it in the database
            // threw.
            currentSubtitle = subtitle;

            emitter.onSuccess(subtitle);
        });
    }

    public SubtitleData getCurrentSubtitle() {
        return currentSubtitle;
    }

    public void updateCurrentSubtitle(String text, int color, int font) {

        final SubtitleDataLastUse lastUse = getLastUse();

        if (currentSubtitle != null) {
            currentSubtitle.setText(text);
            // The placeholder text is replaced, so the subtitle is no longer purged as empty.
            currentSubtitle.setEmpty(false);
            currentSubtitle.setColor(color);
            currentSubtitle.setFont(font);
            // Position and size follow the last-use row when one exists, and each getLastUse call
            // runs its own query.
            currentSubtitle.setPosX(lastUse != null ? lastUse.getPosX() : currentSubtitle.getPosX());
            currentSubtitle.setPosY(lastUse != null ? lastUse.getPosY() : currentSubtitle.getPosY());

            if (getLastUse() != null) {
                currentSubtitle.setSize(getLastUse().getSize());
            }

            saveSubtitleAsync(currentSubtitle);
        }
    }

    public static void clampSubtitleStartTimes(Collection<SubtitleData> subtitles, VideoProject project) {

        for (SubtitleData subtitle : subtitles) {

            // For example, with a duration of 10000, a subtitle at 10000 or later gets
            // project.adjustBubbleStartTime(10000), cast to int, and is saved; earlier subtitles
            // stay unchanged.
            if (subtitle.getStartTime() >= project.getDuration()) {
                try {
                    subtitle.setStartTime((int) project.adjustBubbleStartTime(
                            project.getDuration()));
                    subtitle.update();
                }
                catch (SQLException ex) {
                    ErrorReporter.getInstance().report(ex, SubtitleEditor.class.getSimpleName());
                    ex.printStackTrace();
                }
            }
        }
    }
}
