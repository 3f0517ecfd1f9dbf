/*
 * Stores reminders, each with a title, a content text and an alarm time in epoch milliseconds, in
 * a table under the same provider authority as the exercise log. Rows are added, rewritten or
 * deleted through the content resolver by _ID. They are read back either by exact alarm time or as
 * the earliest alarm after a given time.
 */
package com.ixdenix.imu.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the remiders database.
 */
public final class ReminderLog {
    // For providers
    public static final String AUTHORITY =ExerciseLog.AUTHORITY;

    /**
     * DATE is the alarm time; queries compare it against timestamps passed as decimal strings.
     */
    public static final class Reminder implements BaseColumns {
    	public static final String TABLE_NAME = "reminderlog";
    	private static final String PATH_REMINDER = "/reminder";
    	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+PATH_REMINDER);

    	public static final String TILLE = "title";
    	
        // The date column content the content .
        public static final String CONTENT = "content";
        
        //Date of alarm
        public static final String DATE = "date";
    }   
    
    /**
     * This order fixes the cursor columns: 1 is the title and 3 is the date.
     */
    private static final String [] REMINDER_PROJECTION = new String[] {
        ReminderLog.Reminder._ID,ReminderLog.Reminder.TILLE,ReminderLog.Reminder.CONTENT,ReminderLog.Reminder.DATE};    
    
    private static final String REMINDER_ID_SELECTION = ReminderLog.Reminder.DATE + " = ? " ;
    
    private static final String REMINDER_AFTER_DATE_SELECTION = ReminderLog.Reminder.DATE + " > ? " ;

    /**
     * Returns the URI the provider gives for the new row.
     */
    public static Uri addReminder(Context context, String title, String content, long date)
    {
        ContentResolver resolver = context.getContentResolver();
        
        ContentValues values = new ContentValues(3);
        values.put(ReminderLog.Reminder.TILLE, title);
        values.put(ReminderLog.Reminder.CONTENT, content);
        values.put(ReminderLog.Reminder.DATE, date);
        
        Uri uri = resolver.insert(ReminderLog.Reminder.CONTENT_URI, values);
    	return uri;
    }
    
	/**
	 * Overwrites the title, content and date of the row whose _ID equals id.
	 */
	public static void updateReminder(Context context, String title, String content, long date, String id)
    {
    	ContentResolver resolver = context.getContentResolver();
        
        ContentValues values = new ContentValues(3);
        
        values.put(ReminderLog.Reminder.TILLE, title);       
        values.put(ReminderLog.Reminder.CONTENT, content);
        values.put(ReminderLog.Reminder.DATE, date);
        
	    resolver.update(ReminderLog.Reminder.CONTENT_URI, values, ReminderLog.Reminder._ID + " = ? " , new String[] {id});
    }

    
    /**
     * Deletes the row whose _ID equals id.
     */
    public static void removeReminder(Context context, String  id)
    {
       ContentResolver resolver = context.getContentResolver();
       resolver.delete(ReminderLog.Reminder.CONTENT_URI, ReminderLog.Reminder._ID + " = ? " , new String[] {id});
    }
    
    public static class ReminderData
    {
    	public long date;
    	public String title;
    	public String contetnt;
    	public String id;
    }
    
    
    /**
     * Returns the title of the first row whose alarm time equals date exactly, or null when none
     * does or the cursor is null.
     */
    public static String getReminderTitle(Context context, long date)
    {
    	String title = null;
        final Cursor cursor = context.getContentResolver().query(
                ReminderLog.Reminder.CONTENT_URI, REMINDER_PROJECTION, REMINDER_ID_SELECTION,
                new String[] {String.valueOf(date)}, null); 
        
        if (cursor != null && cursor.getCount() > 0) {
        	cursor.moveToFirst(); 
        	title = cursor.getString(1);
        }
        
        // 关闭游标
        if (cursor != null) {
            cursor.close();
        }         
    	return title;
    }     
    
    /**
     * DATE must be strictly after date; rows are sorted by DATE, so the soonest one is returned.
     * Returns 0 when no row matches.
     */
    public static long queryNextReminder(Context context, long date)
    {
    	long next = 0;
        final Cursor cursor = context.getContentResolver().query(
                ReminderLog.Reminder.CONTENT_URI, REMINDER_PROJECTION, REMINDER_AFTER_DATE_SELECTION,
                new String[] {String.valueOf(date)}, ReminderLog.Reminder.DATE + " ASC"); 
        
        if (cursor != null && cursor.getCount() > 0) {
        	cursor.moveToFirst(); 
        	// Column 3 is DATE in REMINDER_PROJECTION.
        	next = cursor.getLong(3);
        }
        
        // 关闭游标
        if (cursor != null) {
            cursor.close();
        }         
    	return next;
    }
}
