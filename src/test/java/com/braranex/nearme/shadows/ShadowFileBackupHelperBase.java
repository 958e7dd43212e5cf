package com.braranex.nearme.shadows;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Java in place of FileBackupHelperBase's native file copying, which Robolectric leaves empty. */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {
	/**
	 * oldState and newState are ignored, so each call backs up every existing file; keys[i] names
	 * files[i].
	 */
	@Implementation
	protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
		for (int i = 0; i < files.length; i++) {
			File f = new File(files[i]);
			// A missing file is skipped, writing no entity.
			if (f.exists()) {
				byte[] bytes = Files.readAllBytes(f.toPath());
				data.writeEntityHeader(keys[i], bytes.length);
				data.writeEntityData(bytes, bytes.length);
			}
		}
	}

	@Implementation
	protected boolean writeFile(File f, BackupDataInputStream in) throws IOException {
		f.getParentFile().mkdirs();
		byte[] bytes = new byte[in.size()];
		int n = 0;
		// read may return fewer bytes than asked, so loop until all in.size() bytes arrive.
		while (n < bytes.length)
			n += in.read(bytes, n, bytes.length - n);
		Files.write(f.toPath(), bytes);
		return true;
	}
}
