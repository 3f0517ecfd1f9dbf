/*
 * Stores one sleep schedule per date key, with the sleep and wake times as epoch milliseconds, and
 * turns stored rows into SleepData clock times. saveSleep upserts by exact date. querySleep finds
 * the newest schedule dated at or before a time, with a fixed default when none exists.
 * querySleepForUpload lists every schedule dated after a time, oldest first. Hours and minutes are
 * taken in the device's default time zone.
 */
package com.ixdenix.imu.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Defines table and column names for the sleep database.
 */
public final class SleepLog {
    // For providers
    public static final String AUTHORITY =ExerciseLog.AUTHORITY;
       
    
    /**
     * SLEEP and WAKE are epoch milliseconds; DATE is the key that saveSleep matches on.
     */
    public static final class Sleep implements BaseColumns {
        public static final String TABLE_NAME = "sleeplog";
        private static final String PATH_SLEEP = "/sleep";
    	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+PATH_SLEEP);    	

        public static final String SLEEP = "sleep";
        
        public static final String WAKE = "wake";
        
        public static final String DATE = "date";

    }   
    
    /**
     * Column order is relied on: 0 is sleep, 1 is wake, 2 is date and 3 is _ID.
     */
    private static final String [] SLEEP_PROJECTION = new String[] {
        SleepLog.Sleep.SLEEP, SleepLog.Sleep.WAKE, SleepLog.Sleep.DATE,SleepLog.Sleep._ID };    
    
    /**
     * Combined with SLEEP_SORT descending, the first match is the newest schedule not after the
     * given time.
     */
    private static final String SLEEP_ID_SELECTION = SleepLog.Sleep.DATE + " <= ? " ;   
    
    private static final String SLEEP_SORT = SleepLog.Sleep.DATE
            + " DESC";
    
    private static Uri addSleep(Context context, long sleep, long wake, long date)
    {
        ContentResolver resolver = context.getContentResolver();
        
        ContentValues values = new ContentValues(3);
        values.put(SleepLog.Sleep.SLEEP, sleep);
        values.put(SleepLog.Sleep.WAKE, wake);
        values.put(SleepLog.Sleep.DATE, date);
        
        Uri uri = resolver.insert(SleepLog.Sleep.CONTENT_URI, values);
        
    	return uri;
    } 
    
	/**
	 * Changes only sleep and wake; the row keeps its date.
	 */
	private static void updateSleep(Context context, long sleep, long wake, String id)
    {
    	ContentResolver resolver = context.getContentResolver();
        
        ContentValues values = new ContentValues(2);
        
        values.put(SleepLog.Sleep.SLEEP, sleep);        
        values.put(SleepLog.Sleep.WAKE, wake);
        
	    resolver.update(SleepLog.Sleep.CONTENT_URI, values, SleepLog.Sleep._ID + " = ? " , new String[] {id});
    }

	/**
	 * Updates the row whose DATE equals date exactly, taking its _ID from column 3, or inserts a
	 * new row. A repeated save for a date therefore rewrites that row instead of adding another.
	 */
	public static void saveSleep(Context context, long sleep, long wake, long date)
	{
		final Cursor cursor = context.getContentResolver().query(
	               SleepLog.Sleep.CONTENT_URI, SLEEP_PROJECTION, SleepLog.Sleep.DATE + " = ? " ,
	               new String[] {String.valueOf(date)}, null);
	    
		if (cursor != null && cursor.getCount() > 0) {
	       cursor.moveToFirst(); 
	       String id = cursor.getString(3);
	       updateSleep(context, sleep, wake, id);
	    }
	       else
	    {
	       	 	addSleep(context,sleep,wake,date);
	    }		
		
		// 关闭游标
	    if (cursor != null) {
	       cursor.close();
	    }   		
	}
    
	// latest sleep schedule saved at or before time, defaults to 23:30 - 7:30
	public static SleepData querySleep(Context context, long time)  
	{
		SleepData res = null;
    	// A null context gives null, not the default schedule.
    	if(context == null)
    		return res;
    	
        final Cursor cursor = context.getContentResolver().query(
       
                SleepLog.Sleep.CONTENT_URI, SLEEP_PROJECTION, SLEEP_ID_SELECTION,
                new String[] {String.valueOf(time)}, SLEEP_SORT); 
        
    	// The default leaves date at 0, since only a stored row supplies one.
    	res = new SleepData();
        if (cursor != null && cursor.getCount() > 0) {
        	cursor.moveToFirst(); 
        	Calendar tmp = Calendar.getInstance();       	
            tmp.setTimeInMillis(cursor.getLong(0));                   //0位置是睡眠
            res.sleepHour = tmp.get(Calendar.HOUR_OF_DAY);
            res.sleepMinute = tmp.get(Calendar.MINUTE);
           
            tmp.setTimeInMillis(cursor.getLong(1));                    //1位置是醒来
            res.wakeHour = tmp.get(Calendar.HOUR_OF_DAY);
            res.wakeMinute = tmp.get(Calendar.MINUTE);        	
            res.date = cursor.getLong(2);    //2位置是date
        }
        else        //默认值
        {
        	res.sleepHour = 23;
        	res.sleepMinute = 30;
        	
        	res.wakeHour = 7;
        	res.wakeMinute = 30;
        }
        
        // 关闭游标
        if (cursor != null) {
            cursor.close();
        }
        
        return res;		
	}
	
	
	public static ArrayList<SleepData> querySleepForUpload(Context context, long date)
	{
        // Converts every row with DATE strictly after date, in ascending order, to SleepData. The
        // list is empty when none match or the cursor is null.
        ArrayList<SleepData> list = new ArrayList<SleepData>();
       
        final Cursor cursor = context.getContentResolver().query(
                SleepLog.Sleep.CONTENT_URI, SLEEP_PROJECTION, SleepLog.Sleep.DATE + " > ? ",
                new String[] {String.valueOf(date)}, SleepLog.Sleep.DATE + " ASC"); 
        
        if (cursor != null && cursor.getCount() > 0) {
        	while( cursor.moveToNext())
        	{
        		SleepData ss = new SleepData();
        		// Only the time of day is read from this Calendar, in the default time zone.
        		Calendar tmp = Calendar.getInstance();
        		
        		tmp.setTimeInMillis(cursor.getLong(0));                   //0位置是睡眠
                ss.sleepHour = tmp.get(Calendar.HOUR_OF_DAY);
                ss.sleepMinute = tmp.get(Calendar.MINUTE);
               
                tmp.setTimeInMillis(cursor.getLong(1));                    //1位置是醒来
                ss.wakeHour = tmp.get(Calendar.HOUR_OF_DAY);
                ss.wakeMinute = tmp.get(Calendar.MINUTE);         
                
                ss.date = cursor.getLong(2);    //2位置是date	        		
                list.add(ss);
        	}
        }

        
        // 关闭游标
        if (cursor != null) {
            cursor.close();
        }      
        
        return list;
	}
}
