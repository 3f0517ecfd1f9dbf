package com.ixdenix.imu.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ExerciseLogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Local midnight of a June day (no daylight-saving change in June), plus days. */
    private static Calendar day(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JUNE, 10 + plusDays);
        return c;
    }

    private static long at(int hour, int minute) {
        Calendar c = day(0);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    private static int[] samples(int n, int base) {
        int[] d = new int[n];
        for (int i = 0; i < n; i++) d[i] = base + i;
        return d;
    }

    @Test
    public void samplesLandInTheirFiveMinuteSlotsOfTheDay() {
        // 10:37 is slot 7 of hour 10: 5 samples finish that hour, two full hours follow, 1 more.
        int[] run = samples(30, 100);
        ExerciseLog.addPedometerData(context, at(10, 37), run);
        // A later sync of 10:05-10:14 fills slots 1 and 2 of the same hour's row.
        ExerciseLog.addPedometerData(context, at(10, 5), new int[] {7, 8});
        // A run starting at minute 0-4 starts at slot 0 and crosses midnight: 12 today, 2 tomorrow.
        int[] late = samples(14, 500);
        ExerciseLog.addPedometerData(context, at(23, 2), late);

        assertEquals("hour rows today", 5, ExerciseLog.querySportData(context, day(0), day(1)).size());

        int[] expected = new int[288];
        expected[121] = 7;
        expected[122] = 8;
        System.arraycopy(run, 0, expected, 10 * 12 + 7, run.length);
        System.arraycopy(late, 0, expected, 23 * 12, 12);
        assertArrayEquals(expected, ExerciseLog.querySportDataForUI(context, day(0)));

        int[] tomorrow = new int[288];
        tomorrow[0] = 512;
        tomorrow[1] = 513;
        assertArrayEquals(tomorrow, ExerciseLog.querySportDataForUI(context, day(1)));
    }

    @Test
    public void aSleepWithinOneHourReadsOnlyItsSlots() {
        // Bed at 10:00, up at 10:45: the first nine slots of the 10:00 row.
        ExerciseLog.addPedometerData(context, at(10, 0), samples(12, 1));
        SleepData sd = new SleepData();
        sd.sleepHour = 10;
        sd.wakeHour = 10;
        sd.wakeMinute = 45;
        assertArrayEquals(samples(9, 1), ExerciseLog.querySleepByday(context, day(0), sd));
    }
}
