/*
 * Static helpers over this app's own provider table of phone numbers, which is separate from the
 * platform call log that PhoneEventListener reads. Numbers can be added, then changed or deleted
 * by row id, and checked for presence.
 */
package com.ixdenix.imu.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public final class CallLog {
    public static final String AUTHORITY = "com.ixdenix.imu.database";
    public static final class Call implements BaseColumns {

        private static final String PATH_CONTACTS =  "/call";
        public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + PATH_CONTACTS);
        public static final String TABLE_NAME = "calllog";
        public static final String NUMBER= "number";
    }
	private static final String NUMBER_SELECTION = Call.NUMBER + " = ? ";
	private static final String [] CALL_PROJECTION = {
    	Call.NUMBER
	};

	/**
	 * Duplicates are not checked here; callers wanting a unique entry should test hasNumber first.
	 * Returns the provider's Uri for the new row.
	 */
	public static Uri addContact(Context context, String number){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put(Call.NUMBER, number);
		Uri id = resolver.insert(Call.CONTENT_URI, values);
		return id;
	}	

	public static void updateContact(Context context, String number, String id){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put(Call.NUMBER, number);
		resolver.update(Call.CONTENT_URI, values, Call._ID + " = ? ", new String[]{id});
	}
	
	public static void removeContact(Context context,String id){
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(Call.CONTENT_URI, Call._ID + " = ? ", new String[]{id});
	}
	
	/**
	 * Exact string match on the number, so differently formatted forms of the same number count as
	 * different. A failed query (null cursor) reads as not found.
	 */
	public static boolean hasNumber(Context context,String number){
		Cursor callCursor = context.getContentResolver().
			                    query(Call.CONTENT_URI, CALL_PROJECTION,
			                    NUMBER_SELECTION, new String[]{number}, null);
		if (callCursor == null){
			return false;
		}
		boolean found = callCursor.getCount() != 0;
		callCursor.close();
		return found;
	}
}
