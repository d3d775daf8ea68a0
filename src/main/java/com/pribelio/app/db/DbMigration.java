/*
 * Upgrades an existing database one version step at a time with CREATE TABLE and ALTER TABLE ADD
 * COLUMN statements. A file at version 1 runs every block in order; a file at version 4 runs only
 * the blocks for versions 5 and 6. Each block has its own try, so a failure is logged and
 * reported, the rest of that block is skipped, and later blocks still run.
 */
package com.pribelio.app.db;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pribelio.app.entity.SubtitleDataLastUse;
import com.pribelio.app.models.data.db.VideoProjectInfo;

import unnamed.ErrorReporter;
import unnamed.Logger;

public class DbMigration {
  /**
   * Tests are "<" rather than "==", so one call can replay several steps; a new schema version
   * needs a new block at the end with the next number.
   */
  public static void migrate(final DatabaseHelper helper, final ConnectionSource connectionSource, long oldVersion, long newVersion) {
    if (oldVersion < 2) {
      try {
        TableUtils.createTable(connectionSource, VideoProjectInfo.class);
        // executeRaw runs arbitrary SQL on the shared connection, so the DAO it is called on need
        // not match the table being altered.
        helper.videoClipDao().executeRaw("ALTER TABLE `video_clips` ADD COLUMN `original_file` TEXT;");
      }
      catch (Exception ex) {
        Logger.log(ex);
        ErrorReporter.getInstance().report(ex, DbMigration.class.getSimpleName());
      }
    }

    if (oldVersion < 3) {
      try {
        helper.videoClipDao().executeRaw("ALTER TABLE `video_projects` ADD COLUMN `output_date` TEXT;");
        // The DEFAULT clause fills the new column for rows that already exist; rows inserted later
        // get their values from the entity mapping.
        helper.videoClipDao().executeRaw("ALTER TABLE `video_projects` ADD COLUMN `bg_color` INTEGER DEFAULT -16777216;");
        helper.videoClipDao().executeRaw("ALTER TABLE `video_clips` ADD COLUMN `flipped` SMALLINT DEFAULT 0;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `color_int` INTEGER DEFAULT -1;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `outline` SMALLINT DEFAULT 0;");
        helper.videoClipDao().executeRaw("ALTER TABLE `video_project_info` ADD COLUMN `error_data` TEXT;");
      }
      catch (Exception ex) {
        Logger.log(ex);
        ErrorReporter.getInstance().report(ex, DbMigration.class.getSimpleName());
      }
    }

    if (oldVersion < 4) {
      try {
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `filled` SMALLINT DEFAULT 0;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `glow` SMALLINT DEFAULT 0;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `shadow` SMALLINT DEFAULT 0;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `alignment` SMALLINT DEFAULT 0;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `style` SMALLINT DEFAULT 0;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `effect_strength` FLOAT DEFAULT 0.5;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `effect_color` INTEGER DEFAULT -16777216;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `effect_color_pos` FLOAT DEFAULT 0;");
        helper.textDao().executeRaw("ALTER TABLE `subtitle_data` ADD COLUMN `animation` SMALLINT DEFAULT 0;");
      }
      catch (Exception ex) {
        Logger.log(ex);
        ErrorReporter.getInstance().report(ex, DbMigration.class.getSimpleName());
      }
    }

    if (oldVersion < 5) {
      try {
        // SubtitleDataLastUse gets its whole table here instead of columns, matching the table
        // list in DatabaseHelper.onCreate.
        TableUtils.createTable(connectionSource, SubtitleDataLastUse.class);
      }
      catch (Exception ex) {
        Logger.log(ex);
        ErrorReporter.getInstance().report(ex, DbMigration.class.getSimpleName());
      }
    }

    if (oldVersion < 6) {
      try {
        // Existing project info rows get 0 in modified_at, since the ALTER adds the column with
        // that default.
        helper.videoClipDao().executeRaw("ALTER TABLE `video_project_info` ADD COLUMN `modified_at` BIGINT DEFAULT 0;");
      }
      catch (Exception ex) {
        Logger.log(ex);
        ErrorReporter.getInstance().report(ex, DbMigration.class.getSimpleName());
      }
    }
  }
}
