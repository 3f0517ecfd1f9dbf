/*
 * Turns a series of per-sample sleep values into a night summary. sleepcheck_status maps each
 * value to wake, shallow or deep by two thresholds. calcuSleepData takes a majority vote over the
 * first FIRST_DATA_CNT samples to set the starting state. It then passes each later sample to
 * sleepcheck_next_status, which updates a shared status and stable pair and the output counters. A
 * move into wake takes effect at once, while a move between other states waits for a second
 * differing sample. The result holds sample counts for shallow and deep sleep, the number of
 * wake-ups, and the first-sleep and last-wake offsets.
 */
package com.ixdenix.util;

public class SleepDataCalculation {
    public static final int THREASHOLD_WAKE_SLEEP = 60;     // < THREASHOLD_WAKE_SLEEP ，deep or shllow sleep
    public static final int THREASHOLD_SHLLOW_DEEP = 10;     // >= THREASHOLD_SHLLOW_DEEP ,shllow sleep
    public static final int FIRST_DATA_CNT = 3;                     // number of leading samples used to determine the start status
    private static final int SLEEPSTATUS_WAKE = 0;
    private static final int SLEEPSTATUS_SHLLOW_SLEEP = 1;
    private static final int SLEEPSTATUS_DEEP_SLEEP = 2;

    /**
     * Value an offset keeps when no matching sample was found.
     */
    public static int INVALID_DATA = -1;

    /**
     * An inner, non-static class, so each instance is tied to an enclosing SleepDataCalculation;
     * its counts are numbers of samples.
     */
    public class OutputData {
        public int offset_start_sleep;
        public int offset_end_sleep;
        public int num_shllow_sleep_time;
        public int num_deep_sleep_time;
        public int num_wakeup_times;

        public OutputData() {
            offset_start_sleep = INVALID_DATA;
            offset_end_sleep = INVALID_DATA;
            num_deep_sleep_time = 0;
            num_shllow_sleep_time = 0;
            num_wakeup_times = 0;

        }
    };

    private class sleepstatus_data {

        public int status;
        public boolean stable;         // if stable, means in a status for a while
    }

    /**
     * Example: 75 gives wake, 30 gives shallow, and 5 gives deep; any value below 10, negatives
     * included, counts as deep.
     */
    private int sleepcheck_status(int sleepvalue) {
        if (sleepvalue >= THREASHOLD_WAKE_SLEEP) {
            return SLEEPSTATUS_WAKE;
        } else if (sleepvalue >= THREASHOLD_SHLLOW_DEEP) {
            return SLEEPSTATUS_SHLLOW_SLEEP;
        } else {
            return SLEEPSTATUS_DEEP_SLEEP;
        }
    }

    /**
     * Needs at least FIRST_DATA_CNT samples, or the first loop throws
     * ArrayIndexOutOfBoundsException. Only a strictly larger count replaces the leader, so ties go
     * to the lower status: 70, 20, 5 gives one vote each and returns wake.
     */
    private int sleepcheck_start_status(int sleep_data[]) {
        int status[] = new int[FIRST_DATA_CNT];
        int statuscnt[] = new int[SLEEPSTATUS_DEEP_SLEEP + 1];
        for (int i = 0; i < FIRST_DATA_CNT; i++) {
            status[i] = sleepcheck_status(sleep_data[i]);
        }

        for (int temp : status) {
            statuscnt[temp]++;
        }

        int max_idx = 0;
        int max_value = statuscnt[0];

        for (int i = 1; i <= SLEEPSTATUS_DEEP_SLEEP; i++) {
            if (max_value < statuscnt[i]) {
                max_idx = i;
                max_value = statuscnt[i];
            }
        }

        return max_idx;
    }

    /**
     * When the status is unchanged, the state is marked stable. A sample that leaves a stable
     * sleep state for a different sleep state only clears stable and keeps the old status. If the
     * next sample also differs, the status switches to that next sample's value. Example: deep,
     * deep, shallow, shallow switches on the fourth sample, and the third is still counted as
     * deep. Wake switches at once and records its index and one more wake-up.
     */
    private void sleepcheck_next_status(int sleepdata[], int Idx, sleepstatus_data status_data, OutputData output) {

        int status = sleepcheck_status(sleepdata[Idx]);

        if (status == status_data.status) {
            status_data.stable = true;
        } else {
            if ((!status_data.stable) || (status == SLEEPSTATUS_WAKE)) {
                status_data.stable = true;
                status_data.status = status;
                if (status == SLEEPSTATUS_WAKE) {
                    output.offset_end_sleep = Idx;
                    output.num_wakeup_times++;
                }
            } else {
                // try to change status, if next status change ,cancel
                status_data.stable = false;
            }
        }

        if (status_data.status == SLEEPSTATUS_SHLLOW_SLEEP) {
            output.num_shllow_sleep_time++;
        } else if (status_data.status == SLEEPSTATUS_DEEP_SLEEP) {
            output.num_deep_sleep_time++;
        }
    }


    /**
     * Throws when given fewer than FIRST_DATA_CNT samples. offset_start_sleep becomes the first
     * index whose settled status is not wake.
     */
    public OutputData calcuSleepData(int sleepdata[]) {
        OutputData output = new OutputData();
        sleepstatus_data status_data = new sleepstatus_data();
        status_data.status = sleepcheck_start_status(sleepdata);
        status_data.stable = true;
        if (status_data.status != SLEEPSTATUS_WAKE) {
            // The leading samples are all counted as the voted status, even if one of them
            // differed.
            output.offset_start_sleep = 0;
            if (status_data.status == SLEEPSTATUS_SHLLOW_SLEEP) {
                output.num_shllow_sleep_time = FIRST_DATA_CNT;
            } else {
                output.num_deep_sleep_time = FIRST_DATA_CNT;
            }
        }
        for (int i = FIRST_DATA_CNT; i < sleepdata.length; i++) {
            sleepcheck_next_status(sleepdata, i, status_data, output);
            if ((output.offset_start_sleep == INVALID_DATA) &&
                    (status_data.status != SLEEPSTATUS_WAKE)) {
                output.offset_start_sleep = i;
            }
        }

        // A series that ends awake ends with getting up, so the last wake is not counted and
        // offset_end_sleep keeps its index. Otherwise, or if no switch to wake ever happened, the
        // end offset is INVALID_DATA.
        if ((status_data.status == SLEEPSTATUS_WAKE)
                && output.num_wakeup_times > 0) {
            output.num_wakeup_times -= 1; // don't count last wake in
        } else {
            output.offset_end_sleep = INVALID_DATA;
        }
        return output;
    }

}
