/*
 * Static helpers: a hex dump of bytes to the verbose log, the app's version code, and opening the
 * image gallery.
 */
package com.ixdenix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.MediaStore;
import android.util.Log;

public class Helper {

	public static void logBytes(String tag, String label, byte[] data) {
		StringBuilder sb = new StringBuilder(label).append(':');
		if (data != null) {
			for (byte b : data) {
				// Masking with 0xFF prints a negative byte as two hex digits, e.g. -1 as FF.
				sb.append(String.format(" %02X", b & 0xFF));
			}
		}
		Log.v(tag, sb.toString());
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// 0 when the package info can't be found.
			return 0;
		}
	}

	public static void openPictures(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// NEW_TASK lets a context that is not an activity start it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
