/*
 * Keeps a list of phone numbers in its own table under the exercise provider's authority. It
 * offers insert, plus update and delete by _ID, and a check for whether a given number is stored.
 */
package com.ixdenix.imu.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/* 快速短信呼叫联系人表*/
public final class SMSLog {

    public static final class SMS implements BaseColumns {
    	public static final String AUTHORITY =ExerciseLog.AUTHORITY;
    	
    	public static final String TABLE_NAME = "smslog";
    	private static final String PATH_CONTACTS = "/sms";
    	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+PATH_CONTACTS);
           
        public static final String NUMBER = "number";    	
    }   
    
    /**
     * Returns the URI the provider gives for the new row.
     */
    public static Uri addContact(Context context, String number)
    {
        ContentResolver resolver = context.getContentResolver();
        
        ContentValues values = new ContentValues(1);
        values.put(SMSLog.SMS.NUMBER, number);
        
        Uri uri = resolver.insert(SMSLog.SMS.CONTENT_URI, values);
    	return uri;
    }
    
    public static void updateContact(Context context, String number, String id)
    {
    	ContentResolver resolver = context.getContentResolver();
        
        ContentValues values = new ContentValues(1);
        values.put(SMSLog.SMS.NUMBER, number);     
        
	    // Replaces the number of the row whose _ID equals id.
	    resolver.update(SMSLog.SMS.CONTENT_URI, values, SMSLog.SMS._ID + " = ? " , new String[] {id});
    }
    
    public static void removeContact(Context context, String  id)
    {
       ContentResolver resolver = context.getContentResolver();
       resolver.delete(SMSLog.SMS.CONTENT_URI, SMSLog.SMS._ID + " = ? " , new String[] {id});
    }
   
    private static final String NUMBER_SELECTION = SMSLog.SMS.NUMBER + " = ? " ;
   
	private static final String [] SMS_PROJECTION = new String[] {
		SMSLog.SMS.NUMBER };    
    
    /**
     * True when at least one row stores exactly this number. A null cursor counts as not found,
     * and the cursor is closed before returning.
     */
    public static boolean hasNumber(Context context, String number)
    {
        final Cursor cursor = context.getContentResolver().query(
                SMSLog.SMS.CONTENT_URI, SMS_PROJECTION, NUMBER_SELECTION,
                new String[] {number}, null);       
        
        if (cursor == null) {
           return false;
        }
        
        boolean found = cursor.getCount() != 0;
        cursor.close();
        return found;
    }     
}
