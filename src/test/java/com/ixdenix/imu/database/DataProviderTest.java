/*
 * Exercises the imu database content provider through the application's ContentResolver using one
 * URI per table. It inserts, updates, queries and deletes rows, checks that numeric columns left
 * out of an insert read -1, and checks that deleting through the "all" URI empties every table.
 * values() builds a one-entry ContentValues, and count() returns a whole table's row count.
 */
package com.ixdenix.imu.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    private static final String BASE = "content://com.ixdenix.imu.database/";
    private static final String[] TABLES = {"call", "sms", "sleep", "exercise", "reminder", "analysis"};
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues values(String key, Object value) {
        ContentValues v = new ContentValues();
        // Every value is put as a string, ids and dates included; inserting "7" as _id still
        // yields a row URI ending in /7.
        v.put(key, String.valueOf(value));
        return v;
    }

    private int count(String table) {
        // try-with-resources closes the cursor after its count is read.
        try (Cursor c = resolver.query(Uri.parse(BASE + table), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDeleteThroughTableUri() {
        Uri call = Uri.parse(BASE + "call");
        Uri row = resolver.insert(call, values("number", "5551234"));
        // The first row inserted into the empty call table gets _id 1, returned as the table URI
        // plus /1.
        assertEquals(BASE + "call/1", row.toString());
        assertEquals(1, resolver.update(call, values("number", "5559999"), "_id = ?", new String[] {"1"}));
        try (Cursor c = resolver.query(call, new String[] {"_id", "number"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("5559999", c.getString(1));
        }
        // Deleting by the old number matches 0 rows, since the update replaced it.
        assertEquals(0, resolver.delete(call, "number = ?", new String[] {"5551234"}));
        assertEquals(1, resolver.delete(call, "number = ?", new String[] {"5559999"}));
        assertEquals(0, count("call"));

        // Numeric columns left out of an insert read back as -1 (no data).
        resolver.insert(Uri.parse(BASE + "exercise"), values("date", 1000L));
        resolver.insert(Uri.parse(BASE + "analysis"), values("date", 1000L));
        try (Cursor c = resolver.query(Uri.parse(BASE + "exercise"), new String[] {"data0", "data11"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(-1, c.getInt(0));
            assertEquals(-1, c.getInt(1));
        }
        try (Cursor c = resolver.query(Uri.parse(BASE + "analysis"), new String[] {"STEP", "deep"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(-1, c.getInt(0));
            assertEquals(-1f, c.getFloat(1), 0f);
        }
    }

    @Test
    public void eachTableAnswersItsOwnUriAndAllWipesThemAll() {
        for (String t : TABLES) {
            // Each table is given an explicit _id of 7, and count's message names the table if one
            // fails.
            assertEquals(BASE + t + "/7", resolver.insert(Uri.parse(BASE + t), values("_id", 7)).toString());
            assertEquals(t, 1, count(t));
        }
        resolver.delete(Uri.parse(BASE + "all"), null, null);
        for (String t : TABLES) {
            assertEquals(t, 0, count(t));
        }
        // "all" works for delete, but querying it throws IllegalArgumentException, as does
        // querying a single-row URI such as call/7.
        assertThrows(IllegalArgumentException.class, () -> count("all"));
        assertThrows(IllegalArgumentException.class, () -> count("call/7"));
    }
}
