/*
 * Seeds a sleep window and pedometer samples, opens the sleep history from the sleep page, and
 * checks the bars and totals of the day, week and year tabs. The expected values are recomputed
 * here from the current date. Samples are 5-minute slots, 12 to the hour, and the window saved in
 * SleepLog decides which samples count as sleep. The Pages helpers read bar values and total texts
 * and move between pages and tabs.
 */
package com.ixdenix.bracelet.sleep;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.Pages.bars;
import static com.ixdenix.bracelet.Pages.total;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.ixdenix.bracelet.AppHost;
import com.ixdenix.bracelet.MainScreen;
import com.ixdenix.bracelet.Pages;
import com.ixdenix.bracelet.R;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.util;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sleep history screen (day, week, year), opened from the sleep page. */
@RunWith(RobolectricTestRunner.class)
public class SleepHistoryTest {
	/**
	 * SLOT is one sample's 5 minutes in milliseconds; HOUR is twelve slots, 3,600,000 ms.
	 */
	private static final long SLOT = 5 * 60 * 1000L, HOUR = 12 * SLOT;

	private static Calendar day(Calendar c, int add) {
		// Moves the calendar getCustomCalendar returns for c by add days.
		Calendar d = util.getCustomCalendar(c);
		d.add(Calendar.DATE, add);
		return d;
	}

	private static String hours(float h) {
		// Two decimals, as the totals show them; 8 nights of 3 h gives 24.00, with the decimal
		// mark of the default locale.
		return String.format("%.2f", h);
	}

	@Test
	public void nightsShowAsHourlyDailyAndMonthlyBarsWithTheirTotals() throws Exception {
		AppHost.startService();
		Calendar now = Calendar.getInstance();
		// bed at 22:00, up at 6:00, set long ago
		Calendar set = day(now, -400);
		// 22 * HOUR and 6 * HOUR offset one day's start to bedtime 22:00 and rising 6:00.
		SleepLog.saveSleep(app(), set.getTimeInMillis() + 22 * HOUR, set.getTimeInMillis() + 6 * HOUR,
				set.getTimeInMillis());
		// the last eight nights: 2 h shallow (30), 5 h deep (5), 1 h shallow (20); counted 3 h shallow, 5 h deep
		int[] night = new int[96];
		for (int i = 0; i < 96; i++) {
			// 96 samples make eight hours: index 24 is 2 h in and index 84 is 7 h in.
			night[i] = i < 24 ? 30 : i < 84 ? 5 : 20;
		}
		for (int d = -7; d <= 0; d++) {
			// Each night's samples start two hours before that day's start, at 22:00 the evening
			// before, so they open the sleep window.
			ExerciseLog.addPedometerData(app(), day(now, d).getTimeInMillis() - 2 * HOUR, night);
		}

		Activity screen = Pages.open(MainScreen.open(1), 1, R.id.nav_left, SleepActivity.class);
		// last night: 22, 23, 0, 1, 2, 3 o'clock
		assertArrayEquals(new float[] {360, 360, 60, 60, 60, 60}, bars(screen), 0f);
		assertEquals("8.00", total(screen, R.id.step));
		assertEquals("3.00", total(screen, R.id.kilometer));
		assertEquals("5.00", total(screen, R.id.calories));
		// the rest of the night: 4 and 5 o'clock
		Pages.swipe(screen, false);
		// The next page goes on from 4 o'clock: still deep, 60, then 12 × 20 = 240 at 5 o'clock,
		// and nothing after.
		assertArrayEquals(new float[] {60, 240, 0, 0, 0, 0}, bars(screen), 0f);

		// the week from Sunday (or the 1st) to Saturday (or the month's end): a bar a day, 8 h a night till today
		screen.findViewById(R.id.tab_week).performClick();
		Pages.settle();
		// d starts on this week's Sunday, or on the 1st if that Sunday lies in the previous month,
		// and n runs to Saturday or the month's end, whichever is first. On Wednesday the 2nd, d
		// is the 1st, a Tuesday, so n = min(8 - 3, days left in the month) = 5.
		Calendar d = day(now, 1 - now.get(Calendar.DAY_OF_WEEK));
		if (d.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
			d = day(now, 1 - now.get(Calendar.DAY_OF_MONTH));
		}
		int n = Math.min(8 - d.get(Calendar.DAY_OF_WEEK),
				d.getActualMaximum(Calendar.DAY_OF_MONTH) - d.get(Calendar.DAY_OF_MONTH) + 1);
		float[] week = new float[n];
		int nights = 0;
		for (int i = 0; i < n; i++, d.add(Calendar.DATE, 1)) {
			// Days up to today get 8 h, since every such day lies within the seven seeded days
			// before today; later days get 0, and nights counts the 8-hour ones.
			week[i] = d.after(now) ? 0 : 8;
			nights += week[i] / 8;
		}
		assertArrayEquals(week, bars(screen), 0f);
		assertEquals(hours(8 * nights), total(screen, R.id.step));
		assertEquals(hours(3 * nights), total(screen, R.id.kilometer));

		// the six months up to this one, of this year
		screen.findViewById(R.id.tab_year).performClick();
		Pages.settle();
		float[] months = new float[6];
		nights = 0;
		for (int i = -7; i <= 0; i++) {
			Calendar c = day(now, i);
			// slot puts a night's month among the six bars, this month last at 5. The year check
			// drops last year's nights and so keeps the subtraction within one year: on 3 January
			// a night on 30 December would give slot 5 - (0 - 11) = 16.
			int slot = 5 - (now.get(Calendar.MONTH) - c.get(Calendar.MONTH));
			if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
				months[slot] += 8;
				nights++;
			}
		}
		assertArrayEquals(months, bars(screen), 0f);
		assertEquals(hours(8 * nights), total(screen, R.id.step));
		// Deep sleep adds 5 h per counted night.
		assertEquals(hours(5 * nights), total(screen, R.id.calories));
	}

	@Test
	public void aNapWithinOneHourIsOneBar() throws Exception {
		AppHost.startService();
		Calendar today = day(Calendar.getInstance(), 0);
		// bed at 10:00, up at 10:45: nine of the hour's twelve samples
		Calendar set = day(today, -400);
		SleepLog.saveSleep(app(), set.getTimeInMillis() + 10 * HOUR, set.getTimeInMillis() + 10 * HOUR + 9 * SLOT,
				set.getTimeInMillis());
		int[] hour = new int[12];
		Arrays.fill(hour, 5);
		// Twelve samples starting at 10:00 today fill exactly that hour.
		ExerciseLog.addPedometerData(app(), today.getTimeInMillis() + 10 * HOUR, hour);
		Activity screen = Pages.open(MainScreen.open(1), 1, R.id.nav_left, SleepActivity.class);
		assertArrayEquals(new float[] {45, 0, 0, 0, 0, 0}, bars(screen), 0f);
	}

	@Test
	public void aTabLeftBeforeItsQueryRanEndsThatQueryQuietly() throws Exception {
		AppHost.startService();
		Activity screen = Pages.open(MainScreen.open(1), 1, R.id.nav_left, SleepActivity.class);
		for (int next : new int[] {R.id.tab_week, R.id.tab_year, R.id.tab_day}) {
			// Leaving the current tab for week, then year, then day, the query left behind must
			// hold no activity.
			assertNull(Pages.queryAfterLeaving(screen, next).getActivity());
		}
	}
}
