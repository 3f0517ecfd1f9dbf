/*
 * Checks the sport history screen's day, week and year views against expected values the test
 * works out from the steps it stores itself. store() writes five-minute values into ExerciseLog
 * and mirrors every one in the slots map. sum() adds the mirrored values over a time range, and
 * hours() builds the six expected hourly bars ending at a given hour. The main test stores about
 * eight days up to now plus two older single days, then compares bars and totals on each tab.
 * Other tests cover a tab query run before resume, a ruler built in code, a week containing the
 * spring clock change, and tab queries after their tab is left.
 */
package com.ixdenix.bracelet.sport;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.Pages.bars;
import static com.ixdenix.bracelet.Pages.total;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import com.ixdenix.bracelet.AppHost;
import com.ixdenix.bracelet.MainScreen;
import com.ixdenix.bracelet.Pages;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.widget.ImuRulerView;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;
import com.ixdenix.util.SportDataCalculation;
import com.ixdenix.util.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The sport history screen (day, week, year), opened from the sport page. */
@RunWith(RobolectricTestRunner.class)
public class SportHistoryTest {
	/**
	 * In milliseconds a slot is 300000, an hour 3600000 and a day 86400000; slots are keyed by
	 * these fixed steps from each start.
	 */
	private static final long SLOT = 5 * 60 * 1000L, HOUR = 12 * SLOT, DAY = 24 * HOUR;
	/** Every five-minute value stored, by its start time. */
	private final TreeMap<Long, Integer> slots = new TreeMap<Long, Integer>();

	/** n five-minute values from start, as a sync stores them: every other one walked, more later in the day. */
	private void store(long start, int n, int base) {
		// Odd indexes stay 0. Even indexes get base plus 5 for each whole hour into the run,
		// wrapping every 24 hours: with base 20, index 0 is 20, index 12 is 25, and index 288 is
		// 20 again.
		int[] v = new int[n];
		for (int i = 0; i < n; i += 2) {
			v[i] = base + (i / 12 % 24) * 5;
		}
		// Zeros are mirrored too, so sum() sees exactly the array handed to the log.
		for (int i = 0; i < n; i++) {
			slots.put(start + i * SLOT, v[i]);
		}
		ExerciseLog.addPedometerData(app(), start, v);
	}

	private int sum(long from, long to) {
		int s = 0;
		// subMap excludes its upper key, so a range covers slots from from up to but not including
		// to.
		for (int v : slots.subMap(from, to).values()) {
			s += v;
		}
		return s;
	}

	private static Calendar day(Calendar c, int add) {
		// Builds the calendar util.getCustomCalendar gives for c, then moves it by add days;
		// negative values go back.
		Calendar d = util.getCustomCalendar(c);
		d.add(Calendar.DATE, add);
		return d;
	}

	/** The six hourly bars of the window that ends with the hour end, hours of the day before left 0. */
	private float[] hours(Calendar end) {
		float[] b = new float[6];
		Calendar h = (Calendar) end.clone();
		// The bars fill from the right, one hour per step, and stop at the first hour on an
		// earlier date. With end at 02:00, bars 5, 4 and 3 take 02:00, 01:00 and 00:00, and bars 0
		// to 2 stay 0.
		for (int i = 5; i >= 0 && h.get(Calendar.DATE) == end.get(Calendar.DATE); i--) {
			b[i] = sum(h.getTimeInMillis(), h.getTimeInMillis() + HOUR);
			h.add(Calendar.HOUR_OF_DAY, -1);
		}
		return b;
	}

	@Test
	public void dayWeekAndYearBarsAndTotalsComeFromTheStoredSteps() throws Exception {
		AppHost.startService();
		new Config(app()).setGoal(12000);
		Calendar now = Calendar.getInstance();
		long first = day(now, -8).getTimeInMillis();
		// Integer division counts the whole slots from eight days back to now, so the stored run
		// stops at the last complete slot.
		store(first, (int) ((now.getTimeInMillis() - first) / SLOT), 20);
		// Single full days, 288 slots each, 40 and 100 days back; they lie outside the eight-day
		// run, so only the year view's month bars can include them.
		store(day(now, -40).getTimeInMillis(), 288, 7);
		store(day(now, -100).getTimeInMillis(), 288, 3);

		Activity screen = Pages.open(MainScreen.open(0), 0, R.id.nav_left, SportActivity.class);
		// The fragment's private currentCalendar is cloned, so the later add() calls on end leave
		// the fragment's own value unchanged.
		Calendar end = (Calendar) ReflectionHelpers.<Calendar>getField(
				screen.getFragmentManager().findFragmentById(R.id.cuntom_fragment), "currentCalendar").clone();
		assertArrayEquals(hours(end), bars(screen), 0f);
		long today = day(now, 0).getTimeInMillis();
		int[] todays = new int[288];
		// Today's 288 slots in order, with missing ones as 0, go through the same
		// SportDataCalculation and stored person to give the expected kilometres and calories.
		for (int i = 0; i < 288; i++) {
			Integer v = slots.get(today + i * SLOT);
			todays[i] = v == null ? 0 : v;
		}
		Person p = Person.getPersonFromPreference(app());
		SportDataCalculation.OutputData out = new SportDataCalculation(p.height, p.weight, p.age, p.gender)
				.calcuRunningData(todays);
		assertEquals(String.valueOf(sum(today, today + DAY)), total(screen, R.id.step));
		assertEquals(util.formatFloat(out.total_distance, 3), total(screen, R.id.kilometer));
		assertEquals(util.formatFloat(out.total_calories, 1), total(screen, R.id.calories));

		// a swipe to the right shows the six hours before (at night: the last six of the day before)
		Pages.swipe(screen, true);
		// Steps back six hours, or fewer if that would pass midnight. At 03:00 the step is min(6,
		// 4) = 4, giving 23:00 of the day before, so the expected bars are that day's last six
		// hours.
		end.add(Calendar.HOUR_OF_DAY, -Math.min(6, end.get(Calendar.HOUR_OF_DAY) + 1));
		assertArrayEquals(hours(end), bars(screen), 0f);

		// the week from Sunday (or the 1st), a bar a weekday
		screen.findViewById(R.id.tab_week).performClick();
		Pages.settle();
		float[] week = new float[7];
		int steps = 0;
		// DAY_OF_WEEK is 1 on Sunday, so 1 - DAY_OF_WEEK days back reaches the week's Sunday. Days
		// of an earlier month are skipped and keep a 0 bar, which makes the 1st the effective
		// start.
		for (Calendar d = day(now, 1 - now.get(Calendar.DAY_OF_WEEK)); !d.after(now); d.add(Calendar.DATE, 1)) {
			if (d.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
				week[d.get(Calendar.DAY_OF_WEEK) - 1] = sum(d.getTimeInMillis(), d.getTimeInMillis() + DAY);
				steps += week[d.get(Calendar.DAY_OF_WEEK) - 1];
			}
		}
		assertArrayEquals(week, bars(screen), 0f);
		assertEquals(String.valueOf(steps), total(screen, R.id.step));
		// The bar view's private goal must match the 12000 set through Config at the start.
		assertEquals(12000f, ReflectionHelpers.<Float>getField(screen.findViewById(R.id.bar_view), "goal"), 0f);

		// the six months up to this one, of this year
		screen.findViewById(R.id.tab_year).performClick();
		Pages.settle();
		float[] months = new float[6];
		// m starts on the first of this month and next on the first of the following month. Each
		// step sums one month, then moves both back a month, stopping at a month of an earlier
		// year.
		Calendar m = day(now, 1 - now.get(Calendar.DAY_OF_MONTH));
		Calendar next = (Calendar) m.clone();
		next.add(Calendar.MONTH, 1);
		for (int i = 5; i >= 0 && m.get(Calendar.YEAR) == now.get(Calendar.YEAR); i--) {
			months[i] = sum(m.getTimeInMillis(), next.getTimeInMillis());
			next = (Calendar) m.clone();
			m.add(Calendar.MONTH, -1);
		}
		assertArrayEquals(months, bars(screen), 0f);
		m = day(now, 1 - now.get(Calendar.DAY_OF_YEAR));
		// The year total covers the first day of this year up to now.
		assertEquals(String.valueOf(sum(m.getTimeInMillis(), now.getTimeInMillis())), total(screen, R.id.step));
	}

	@Test
	public void weekAndYearAreCountedWhenTheirQueryOutrunsTheResume() {
		// a query thread starts as the tab's view is made: here the screen is held before resuming
		AppHost.startService();
		long today = day(Calendar.getInstance(), 0).getTimeInMillis();
		store(today, 3, 40);
		// The activity is created and started but never resumed, so each tab's query can finish
		// before a resume.
		ActivityController<SportActivity> held = Robolectric.buildActivity(SportActivity.class).create().start();
		Pages.settle();
		for (int tab : new int[] {R.id.tab_week, R.id.tab_year}) {
			held.get().findViewById(tab).performClick();
			Pages.settle();
			// Only today's three slots exist (40, 0 and 40), so both the week and year totals must
			// equal the day's 80.
			assertEquals(String.valueOf(sum(today, today + DAY)), total(held.get(), R.id.step));
		}
	}

	@Test
	public void rulerMadeInCodeIsLaidOutAndDrawn() {
		ImuRulerView ruler = new ImuRulerView(app());
		ruler.setMaxNumber(6);
		ruler.measure(MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		ruler.layout(0, 0, 700, 100);
		// There are no assertions: the test passes when a ruler sized exactly 700 by 100 measures,
		// lays out and draws onto a bitmap without throwing.
		ruler.draw(new Canvas(Bitmap.createBitmap(700, 100, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aWeekWithTheSpringClockChangeCountsItsLastDay() {
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is global, so the original is restored in finally for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			AppHost.startService();
			// the clocks go forward on Sunday 10 March 2024; that week ends on Saturday the 16th
			Calendar saturday = new GregorianCalendar(2024, Calendar.MARCH, 16);
			store(saturday.getTimeInMillis(), 3, 40);
			SportActivity screen = Robolectric.buildActivity(SportActivity.class).setup().get();
			Pages.settle();
			Object week = ReflectionHelpers.getField(screen, "weekFragment");
			// The week fragment's private range is pinned to 10 to 16 March so the week with the
			// clock change is shown instead of the current one.
			ReflectionHelpers.setField(week, "startTime", new GregorianCalendar(2024, Calendar.MARCH, 10));
			ReflectionHelpers.setField(week, "endTime", saturday.clone());
			screen.findViewById(R.id.tab_week).performClick();
			Pages.settle();
			// 80 is the two 40 values stored from the start of Saturday, the week's last day.
			assertEquals("80", total(screen, R.id.step));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aTabLeftBeforeItsQueryRanEndsThatQueryQuietly() throws Exception {
		AppHost.startService();
		Activity screen = Pages.open(MainScreen.open(0), 0, R.id.nav_left, SportActivity.class);
		for (int next : new int[] {R.id.tab_week, R.id.tab_year, R.id.tab_day}) {
			// Each tab is checked in turn: week, year, then back to day. The result
			// Pages.queryAfterLeaving returns must have no activity attached.
			assertNull(Pages.queryAfterLeaving(screen, next).getActivity());
		}
	}
}
