package com.ixdenix.bracelet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the app a snapshot is shared with read it, though SendViewSnapShot keeps the file private:
 * the provider is not exported, so only a Uri that ShareActivity grants can be read, read-only.
 * The Uri's one path segment is the file's name in getFilesDir().
 */
public class ShareProvider extends ContentProvider {
	private static final String AUTHORITY = "com.ixdenix.bracelet.share";

	public static Uri getUri(String fileName) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(fileName).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// the name alone, so the file stays in getFilesDir()
		File file = new File(getContext().getFilesDir(), new File(uri.getLastPathSegment()).getName());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
