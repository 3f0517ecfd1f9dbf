/*
 * Checks SleepLog.querySleep before and after a row is saved. With no row, it returns 23:30 to
 * 07:30. After saveSleep(bed, wake, saved), it returns that row's times for any query at or after
 * the saved time, but still the default for an earlier one. at() builds local June 2024 times with
 * all fields cleared first, so seconds and milliseconds are 0.
 */
package com.ixdenix.imu.database;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SleepLogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JUNE, day, hour, minute);
        return c.getTimeInMillis();
    }

    private int[] querySleep(long time) {
        SleepData s = SleepLog.querySleep(context, time);
        return new int[] {s.sleepHour, s.sleepMinute, s.wakeHour, s.wakeMinute};
    }

    @Test
    public void defaultsTo2330And0730UntilARowIsSavedAtOrBeforeTheTime() {
        long saved = at(10, 12, 0);
        assertArrayEquals(new int[] {23, 30, 7, 30}, querySleep(saved));

        // The third argument is the row's save time; queries at that exact time and ten days later
        // both return 22:15 to 06:45.
        SleepLog.saveSleep(context, at(10, 22, 15), at(11, 6, 45), saved);
        assertArrayEquals(new int[] {22, 15, 6, 45}, querySleep(saved));
        assertArrayEquals(new int[] {22, 15, 6, 45}, querySleep(at(20, 0, 0)));
        // A row saved after the asked time does not count: the default again.
        assertArrayEquals(new int[] {23, 30, 7, 30}, querySleep(saved - 1));
    }
}
