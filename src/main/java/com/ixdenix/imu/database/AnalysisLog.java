/*
 * Static helpers over one content-provider table that holds a single row per date, with sport
 * columns and sleep columns side by side. addSport and addSleep look up the row by its exact date
 * value. They update that row's own columns if it exists, or insert a new row otherwise. Sport and
 * sleep data for the same date therefore merge into one row. querySport and querySleep read that
 * row back into an AnalysisData, using -1 to mark a missing row.
 */
package com.ixdenix.imu.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public final class AnalysisLog {
    public static final String AUTHORITY = "com.ixdenix.imu.database";
    public static final class Analysis implements BaseColumns {

        private static final String PATH_ANALYSIS =  "/analysis";
        public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + PATH_ANALYSIS);
        public static final String TABLE_NAME = "analysislog";
        public static final String STEP = "STEP";
        public static final String KILOMETER= "kilometer";
        public static final String CALORIES= "calories";
        public static final String SHALLOW= "shallow";
        public static final String DEEP = "deep";
        public static final String DATE = "date";
    }
    /**
     * Column order matters: the query methods read STEP at 0, KILOMETER at 1, CALORIES at 2,
     * SHALLOW at 3 and DEEP at 4.
     */
    private static final String [] ANALYSIS_PROJECTION = {
    	Analysis.STEP,
        Analysis.KILOMETER,
        Analysis.CALORIES,
        Analysis.SHALLOW,
        Analysis.DEEP
    };
	/**
	 * Inserts a row with only the sport columns and the date; the sleep columns are left to the
	 * provider's defaults.
	 */
	private static Uri insertSport(Context context, int step, float kilometer,float calories, long date){
       	 ContentResolver resolver = context.getContentResolver();
       	 ContentValues values = new ContentValues(4);
       	 values.put(Analysis.STEP, step);
       	 values.put(Analysis.KILOMETER, kilometer);
       	 values.put(Analysis.CALORIES, calories);
       	 values.put(Analysis.DATE, date);
       	 Uri id =   resolver.insert(Analysis.CONTENT_URI, values);
	     return id;	 
	}
	
	private static void updateSport(Context context, int step, float kilometer,float calories, String id){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues(3);
		values.put(Analysis.STEP, step);
       	values.put(Analysis.KILOMETER, kilometer);
       	values.put(Analysis.CALORIES, calories);
		resolver.update(Analysis.CONTENT_URI, values, Analysis._ID + " = ? ", new String[]{id});
	}
	
	/**
	 * Dates match by exact string equality of the long value, so callers must pass the identical
	 * key each time. Only the first matching row is updated.
	 */
	public static void addSport(Context context, int step, float kilometer,float calories, long date){
		 Cursor cursor = context.getContentResolver().query(Analysis.CONTENT_URI,
       			 new String[]{Analysis._ID}, Analysis.DATE + " = ?", 
       			 new String[]{String.valueOf(date)}, null);
		 if(cursor != null && cursor.getCount() > 0){
			 cursor.moveToFirst();
			 updateSport(context, step, kilometer, calories, cursor.getString(0));
		 }else{
			 insertSport(context, step, kilometer, calories, date);
		 }
		 if(cursor != null)
			 cursor.close();
	}
	
	private static Uri insertSleep(Context context, float shallow, float deep, long date){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues(3);
		values.put(Analysis.SHALLOW, shallow);
		values.put(Analysis.DEEP, deep);
		values.put(Analysis.DATE,date);
		Uri id = resolver.insert(Analysis.CONTENT_URI, values);
		return id;
	}	

	private static void updateSleep(Context context, float shallow, float deep, String id){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues(2);
		values.put(Analysis.SHALLOW, shallow);
		values.put(Analysis.DEEP, deep);
		resolver.update(Analysis.CONTENT_URI, values, Analysis._ID + " = ? ", new String[]{id});		
	}

	/**
	 * Same upsert as addSport, touching only the shallow and deep columns, so an existing day's
	 * sport values are kept.
	 */
	public static void addSleep(Context context, float shallow, float deep, long date){
		Cursor cursor = context.getContentResolver().query(Analysis.CONTENT_URI,
					new String[]{Analysis._ID}, Analysis.DATE + " = ?",
					 new String[]{String.valueOf(date)}, null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			updateSleep(context, shallow, deep, cursor.getString(0));
		}else{
			insertSleep(context, shallow, deep, date);
		}
		if(cursor != null)
			cursor.close();	
		}

	/**
	 * Returns null for a null context. When no row exists for the date, step is -1 and the other
	 * fields stay 0, which lets callers tell "no record" from "zero steps".
	 */
	public static AnalysisData querySport(Context context, long date){
		AnalysisData data = null;
		if(context != null){
			data = new AnalysisData();
			Cursor cursor =  context.getContentResolver().query(Analysis.CONTENT_URI, 
					ANALYSIS_PROJECTION, Analysis.DATE + " = ?", new String[]{String.valueOf(date)}, null);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				data.step = cursor.getInt(0);
				data.kilometer = cursor.getFloat(1);
				data.calories = cursor.getFloat(2);
			}else{
				data.step = -1;
			}
			if(cursor != null)
				cursor.close();
		}
		return data;
		
	}
	
	/**
	 * As querySport, but the missing-row marker is shallow = -1.
	 */
	public static AnalysisData querySleep(Context context, long date){
		AnalysisData data = null;
		if(context != null){
			data = new AnalysisData();
			Cursor cursor = context.getContentResolver().query(Analysis.CONTENT_URI,
					ANALYSIS_PROJECTION, Analysis.DATE + " = ?", new String[]{String.valueOf(date)}, null);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				data.shallow = cursor.getFloat(3);
				data.deep = cursor.getFloat(4);
			}else{
				data.shallow = -1;
			}
			if(cursor != null)
				cursor.close();
			
		}
		return data;
		
	}

}
