/*
 * Static helpers that return strings read from Build, the package manager and the GBGApplication
 * singleton; none of them keeps state.
 */
package com.braranex.nearme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Descriptions of the device and the app, for the server and the about screen.
 */
public class Utilities {
	public static String deviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String osName() {
		return "Android";
	}

	public static String osVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String appVersion() {
		return versionName(GBGApplication.getAppContext());
	}

	public static String versionName(Context context) {
		try {
			// Reads the running package's version name. If the package is not found, an empty
			// string is returned instead of an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String dataVersionName() {
		return GBGApplication.getInstance().getDataVersionName();
	}
}
