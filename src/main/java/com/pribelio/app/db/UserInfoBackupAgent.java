/*
 * Backs up and restores the "user_configs" shared preferences through Android's key/value backup
 * service. onCreate registers a preferences helper, and the backup and restore callbacks let
 * BackupAgentHelper run it before logging a debug line.
 */
package com.pribelio.app.db;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import unnamed.Logger;

public class UserInfoBackupAgent extends BackupAgentHelper {

  private static final String PREFS = "user_configs";
  private static final String PREFS_BACKUP_KEY = "prefs";

  @Override
  public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
    // The base class runs every registered helper; the log line only marks that a backup pass took
    // place.
    super.onBackup(oldState, data, newState);
    Logger.debug("=========== onBackup");
  }

  @Override
  public void onCreate() {
    // The helper copies every entry of the named preferences file; changing PREFS_BACKUP_KEY would
    // stop data stored under the old key from being restored.
    SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, PREFS);
    addHelper(PREFS_BACKUP_KEY, prefs);
  }

  @Override
  public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
    // Restored preferences are written by the registered helper inside super.onRestore, before the
    // log line.
    super.onRestore(data, appVersionCode, newState);
    Logger.debug("=========== onRestore");
  }

}
