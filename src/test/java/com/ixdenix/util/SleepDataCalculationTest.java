package com.ixdenix.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepDataCalculationTest {

    /** {offset_start_sleep, offset_end_sleep, shallow, deep, wakeups} of a night. */
    private static int[] night(int... samples) {
        SleepDataCalculation.OutputData o = new SleepDataCalculation().calcuSleepData(samples);
        return new int[] {o.offset_start_sleep, o.offset_end_sleep, o.num_shllow_sleep_time,
                o.num_deep_sleep_time, o.num_wakeup_times};
    }

    @Test
    public void nightStartingAwakeCountsOneWakeAndNotTheGettingUp() {
        // >=60 wake, 10-59 shallow, <10 deep. Starts awake; a sleep level needs two samples in a
        // row (index 3 is pending, 4 switches), wake takes over at once (8 and 12); the pending
        // sample is counted under the old level (5 shallow, 11 shallow).
        assertArrayEquals(new int[] {4, 12, 4, 2, 1},
                night(70, 80, 65, 30, 30, 5, 5, 5, 70, 20, 20, 5, 80, 90));
    }

    @Test
    public void nightStartingAsleepIgnoresOneSampleBlipsAndEndsAsleep() {
        // First three vote deep (2 of 3) and count as deep; single shallow samples at 4 and 6 stay
        // deep; 7 switches to shallow. No wake at the end: end offset -1.
        assertArrayEquals(new int[] {0, -1, 2, 7, 0}, night(5, 30, 5, 5, 30, 5, 30, 30, 30));
        // Three different opening levels tie and count as wake: sleep starts at the second deep.
        assertArrayEquals(new int[] {4, -1, 0, 1, 0}, night(20, 5, 70, 5, 5));
    }
}
