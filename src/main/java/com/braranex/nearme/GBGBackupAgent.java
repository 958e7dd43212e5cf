/*
 * Registers three helpers with Android's backup service: the listed files, the MyGuide database
 * and the listed preference groups. The database path starts with ../databases/ because file
 * helper paths are relative to the app's files directory.
 */
package com.braranex.nearme;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class GBGBackupAgent extends BackupAgentHelper
{
	@Override
	public void onCreate()
	{
		addHelper("files", new FileBackupHelper(this, GBGApplication.getBackupFileList()));
		addHelper("myguide", new FileBackupHelper(this, "../databases/" + GBGApplication.getMyGuideDBName()));
		addHelper("prefs", new SharedPreferencesBackupHelper(this, GBGApplication.getSharedPreferenceKeys()));
	}
}
