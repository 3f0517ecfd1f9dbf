/*
 * Exposes one SQLite database of six log tables (call, SMS, sleep, exercise, reminder, analysis)
 * through Android's ContentProvider interface. Each URI path under the com.ixdenix.imu.database
 * authority maps to one table. The static block builds the URI matcher and the per-table
 * projection maps once, when the class loads. Query, insert, delete and update each resolve the
 * URI through that matcher, then act on the database that the nested DatabaseHelper opens lazily.
 * Writes notify the ContentResolver so that cursors registered by query can reload, and the
 * helper's table and column names must stay in step with the projection maps.
 */
package com.ixdenix.imu.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class DataProvider extends ContentProvider {
	// used for the UriMacher
	private static final int CALL = 1;
	private static final int SMS = 2;
	private static final int SLEEP = 4;
	private static final int EXERCISE = 3;
	private static final int REMINDER = 5;
	private static final int ANALYSIS = 6;
	/**
	 * Only delete matches this code; query, insert and update reject it through their default
	 * branches with IllegalArgumentException.
	 */
	private static final int ALL = 100;

	// Database Name
	private static final String DATABASE_NAME = "imu_data.db";
	// Database version
	private static final int DATABASE_VERSION = 1;

	/**
	 * Each map lists the only column names a caller may request in a query projection for that
	 * table, each mapped to itself. SQLiteQueryBuilder throws IllegalArgumentException for a
	 * requested column that is absent from the map, and a null projection selects every mapped
	 * column.
	 */
	private static HashMap<String, String> sCallProjMap;
	private static HashMap<String, String> sSMSProjMap;
	private static HashMap<String, String> sSleepProjMap;
	private static HashMap<String, String> sExerciseProjMap;
	private static HashMap<String, String> sReminderProjMap;
	private static HashMap<String, String> sAnalysisProjMap;

	/**
	 * Paths are matched whole, with no id wildcard, so only the bare table path resolves. A URI
	 * with a row id appended, or any unregistered path, gives NO_MATCH, and every operation turns
	 * that into IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * Assigned in onCreate, so it is null until the framework has called that method; every
	 * operation reads it.
	 */
	private DatabaseHelper mOpenHelper;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.ixdenix.imu.database", "call", CALL);
		sUriMatcher.addURI("com.ixdenix.imu.database", "sms", SMS);
		sUriMatcher.addURI("com.ixdenix.imu.database", "sleep", SLEEP);
		sUriMatcher.addURI("com.ixdenix.imu.database", "exercise", EXERCISE);
		sUriMatcher.addURI("com.ixdenix.imu.database", "reminder", REMINDER);
		sUriMatcher.addURI("com.ixdenix.imu.database", "analysis", ANALYSIS);
		sUriMatcher.addURI("com.ixdenix.imu.database", "all", ALL);

		// call table projection map
		sCallProjMap = new HashMap<String, String>();
		sCallProjMap.put("_id", "_id");
		sCallProjMap.put("number", "number");

		// sms table projection map
		sSMSProjMap = new HashMap<String, String>();
		sSMSProjMap.put("_id", "_id");
		sSMSProjMap.put("number", "number");

		// sleep table projection map
		sSleepProjMap = new HashMap<String, String>();
		sSleepProjMap.put("_id", "_id");
		sSleepProjMap.put("sleep", "sleep");
		sSleepProjMap.put("wake", "wake");
		sSleepProjMap.put("date", "date");

		// exercise table projection map
		sExerciseProjMap = new HashMap<String, String>();
		sExerciseProjMap.put("_id", "_id");
		// These keys must be the same DATAS entries that DatabaseHelper.onCreate uses as
		// exerciselog columns. Indexes 0 to 11 are read here, so DATAS needs at least twelve
		// entries or class initialisation fails.
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[0], ExerciseLog.Exercise.DATAS[0]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[1], ExerciseLog.Exercise.DATAS[1]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[2], ExerciseLog.Exercise.DATAS[2]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[3], ExerciseLog.Exercise.DATAS[3]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[4], ExerciseLog.Exercise.DATAS[4]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[5], ExerciseLog.Exercise.DATAS[5]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[6], ExerciseLog.Exercise.DATAS[6]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[7], ExerciseLog.Exercise.DATAS[7]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[8], ExerciseLog.Exercise.DATAS[8]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[9], ExerciseLog.Exercise.DATAS[9]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[10], ExerciseLog.Exercise.DATAS[10]);
		sExerciseProjMap.put(ExerciseLog.Exercise.DATAS[11], ExerciseLog.Exercise.DATAS[11]);
		sExerciseProjMap.put("date", "date");

		// reminder table projection map
		sReminderProjMap = new HashMap<String, String>();
		sReminderProjMap.put("_id", "_id");
		sReminderProjMap.put("title", "title");
		sReminderProjMap.put("content", "content");
		sReminderProjMap.put("date", "date");

		// analysis table projection map
		sAnalysisProjMap = new HashMap<String, String>();
		sAnalysisProjMap.put("_id", "_id");
		// Written as STEP here and in the analysislog schema. SQLite column names ignore case, but
		// the projection lookup is a case-sensitive HashMap key, so callers must use this exact
		// spelling.
		sAnalysisProjMap.put("STEP", "STEP");
		sAnalysisProjMap.put("kilometer", "kilometer");
		sAnalysisProjMap.put("calories", "calories");
		sAnalysisProjMap.put("shallow", "shallow");
		sAnalysisProjMap.put("deep", "deep");
		sAnalysisProjMap.put("date", "date");
	}


	@Override
	public boolean onCreate() {
		// Constructing the helper does not open the file. The database is created or opened on the
		// first getReadableDatabase or getWritableDatabase call, which keeps provider startup
		// cheap.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Only the six table codes are accepted; ALL and unknown paths throw here, before any
		// database is opened.
		switch (sUriMatcher.match(uri)) {
		case CALL:
			qb.setTables("calllog");
			qb.setProjectionMap(sCallProjMap);
			break;
		case SMS:
			qb.setTables("smslog");
			qb.setProjectionMap(sSMSProjMap);
			break;
		case SLEEP:
			qb.setTables("sleeplog");
			qb.setProjectionMap(sSleepProjMap);
			break;
		case EXERCISE:
			qb.setTables("exerciselog");
			qb.setProjectionMap(sExerciseProjMap);
			break;
		case REMINDER:
			qb.setTables("reminderlog");
			qb.setProjectionMap(sReminderProjMap);
			break;
		case ANALYSIS:
			qb.setTables("analysislog");
			qb.setProjectionMap(sAnalysisProjMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// selection and sortOrder go into the SQL as given, and selectionArgs bind its ?
		// placeholders; groupBy and having are null.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registering the caller's URI lets the notifyChange calls that delete and update make on
		// that same URI reach this cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, so no MIME type is reported for any table.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// A null values set is rejected up front, with the same message as an unmatched URI,
		// before the database is opened.
		if (initialValues == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case CALL:
			// SQLiteDatabase.insert returns -1 when the row cannot be written, so only a positive
			// id counts as success; any other result breaks out to the SQLException at the end.
			// For example, id 7 yields the contract URI with /7 appended.
			long callrowId = db.insert("calllog",null, initialValues);
			if (callrowId > 0) {
			    // The URI that is notified and returned is built from the CallLog contract's
			    // CONTENT_URI plus the new row id, not from the uri argument; the other cases
			    // follow the same pattern with their own contracts.
			    Uri calluri = ContentUris.withAppendedId(CallLog.Call.CONTENT_URI, callrowId);
			    getContext().getContentResolver().notifyChange(calluri, null);
			    return calluri;
			}
			break;
		case SMS:
			long smsrowId = db.insert("smslog",null, initialValues);
			if (smsrowId > 0) {
			    Uri smsuri = ContentUris.withAppendedId(SMSLog.SMS.CONTENT_URI, smsrowId);
			    getContext().getContentResolver().notifyChange(smsuri, null);
			    return smsuri;
			}
			break;
		case EXERCISE:
			long exerciserowId = db.insert("exerciselog", null,initialValues);
			if (exerciserowId > 0) {
			    Uri exerciseuri = ContentUris.withAppendedId(ExerciseLog.Exercise.CONTENT_URI, exerciserowId);
			    getContext().getContentResolver().notifyChange(exerciseuri, null);
			    return exerciseuri;
			}
			break;
		case SLEEP:
			long sleeprowId = db.insert("sleeplog", null,initialValues);
			if (sleeprowId > 0) {
			    Uri sleepuri = ContentUris.withAppendedId(SleepLog.Sleep.CONTENT_URI, sleeprowId);
			    getContext().getContentResolver().notifyChange(sleepuri, null);
			    return sleepuri;
			}
			break;
		case REMINDER:
			long reminderrowId = db.insert("reminderlog", null,initialValues);
			if (reminderrowId > 0) {
			    Uri reminderuri = ContentUris.withAppendedId(ReminderLog.Reminder.CONTENT_URI, reminderrowId);
			    getContext().getContentResolver().notifyChange(reminderuri, null);
			    return reminderuri;
			}
			break;
		case ANALYSIS:
			long analysisrowId = db.insert("analysislog", null,initialValues);
			if (analysisrowId > 0) {
			    Uri analysisuri = ContentUris.withAppendedId(AnalysisLog.Analysis.CONTENT_URI, analysisrowId);
			    getContext().getContentResolver().notifyChange(analysisuri, null);
			    return analysisuri;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Reached only when the insert into a matched table gave a non-positive row id.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count;
		switch (sUriMatcher.match(uri)) {
		case CALL:
			count = db.delete("calllog", where, whereArgs);
			break;
		case SMS:
			count = db.delete("smslog", where, whereArgs);
			break;
		case SLEEP:
			count = db.delete("sleeplog", where, whereArgs);
			break;
		case EXERCISE:
			count = db.delete("exerciselog", where, whereArgs);
			break;
		case REMINDER:
			count = db.delete("reminderlog", where, whereArgs);
			break;
		case ANALYSIS:
			count = db.delete("analysislog", where, whereArgs);
			break;
		// The same where clause and arguments run against all six tables, and a null where empties
		// every table. A column named in where must exist in each table, otherwise the first
		// delete lacking it throws and the tables already processed stay deleted, since no
		// transaction wraps them. The per-table counts are not summed, and the result is 0.
		case ALL:
			db.delete("calllog", where, whereArgs);
			db.delete("smslog", where, whereArgs);
			db.delete("sleeplog", where, whereArgs);
			db.delete("exerciselog", where, whereArgs);
			db.delete("reminderlog", where, whereArgs);
			db.delete("analysislog", where, whereArgs);
			count = 0;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies the requested URI even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case CALL:
			// Returns the number of rows changed; a null where updates every row of the table.
			count = db.update("calllog", values, where,whereArgs);
			break;
		case SMS:
			count = db.update("smslog", values, where,whereArgs);
			break;
		case SLEEP:
			count = db.update("sleeplog", values, where,whereArgs);
			break;
		case EXERCISE:
			count = db.update("exerciselog", values, where,whereArgs);
			break;
		case REMINDER:
			count = db.update("reminderlog", values, where,whereArgs);
			break;
		case ANALYSIS:
			count = db.update("analysislog", values, where,whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

    /**
     * This class helps open, create, and upgrade the database file.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        
    	/**
    	 * The file name and version are fixed. Raising DATABASE_VERSION makes SQLiteOpenHelper
    	 * call onUpgrade on existing databases.
    	 */
    	DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file is first created. Schema changes made here reach
            // existing databases only through onUpgrade.
            db.execSQL("CREATE TABLE calllog ("
                       + "_id INTEGER PRIMARY KEY,"
                       + "number TEXT"
                       + ");");
            db.execSQL("CREATE TABLE smslog ("
                + "_id INTEGER PRIMARY KEY,"
                + "number TEXT"
                + ");");
            db.execSQL("CREATE TABLE sleeplog ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "sleep TEXT,"
                    + "wake TEXT,"
                    + "date TEXT"
                    + ");");
            // Each DATAS column defaults to -1, so an inserted row that omits one of them stores
            // -1 rather than NULL.
            db.execSQL("CREATE TABLE exerciselog ("
                    + "_id INTEGER PRIMARY KEY,"
                    + ExerciseLog.Exercise.DATAS[0] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[1] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[2] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[3] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[4] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[5] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[6] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[7] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[8] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[9] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[10] + " INTEGER DEFAULT (-1),"
                    + ExerciseLog.Exercise.DATAS[11] + " INTEGER DEFAULT (-1),"
                    + "date TEXT"
                    + ");");
            db.execSQL("CREATE TABLE reminderlog ("
	    			+ "_id INTEGER PRIMARY KEY,"
	    			+ "title TEXT,"
	    			+ "content TEXT,"
	    			+ "date TEXT"
	    			+ ");");
            // The numeric columns default to -1 when an insert omits them.
            db.execSQL("CREATE TABLE analysislog ("
	    			+ "_id INTEGER PRIMARY KEY,"
	    			+ "STEP INTEGER DEFAULT (-1),"
	    			+ "kilometer FLOAT DEFAULT (-1),"
	    			+ "calories FLOAT DEFAULT (-1),"
	    			+ "shallow FLOAT DEFAULT (-1),"
	    			+ "deep FLOAT DEFAULT('-1'),"
	    			+ "date TEXT"
	    			+ ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped and rebuilt, so an upgrade discards all stored rows whatever
            // oldVersion and newVersion are.
            db.execSQL("DROP TABLE IF EXISTS calllog");
            db.execSQL("DROP TABLE IF EXISTS smslog");
            db.execSQL("DROP TABLE IF EXISTS sleeplog");
            db.execSQL("DROP TABLE IF EXISTS exerciselog");
            db.execSQL("DROP TABLE IF EXISTS reminderlog");
            db.execSQL("DROP TABLE IF EXISTS analysislog");
            onCreate(db);
        }
    }

	/**
	 * For testing purposes only.
	 *
	 * @return a handle to the database helper object for the provider's data.
	 */
	DatabaseHelper getOpenHelperForTest() {
	    // Returns the same helper instance the provider uses, so tests share its database
	    // connection.
	    return mOpenHelper;
	}

}
