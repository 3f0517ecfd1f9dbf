/*
 * Drives MainActivity's three pages as a user would. Data is seeded into ExerciseLog, SleepLog,
 * Person and Config before open() builds the activity, so each page's query thread finds it.
 * waitFor polls while those threads post back, then lets the animations finish. Tabs change by
 * dragging the ring. Alerts rows are reached through the list adapter. Results are read from page
 * texts, bracelet commands, AlarmManager and the alarm overlay.
 */
package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static com.ixdenix.bracelet.AppHost.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;
import com.lannevel.pripheral.AnywayEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The main screen's sport, sleep and alerts pages, as a user reaches them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
	private static final long HOUR = 60 * 60 * 1000L;
	/**
	 * Set by open() in each test that calls it.
	 */
	private ImuManagerService service;
	private MainActivity main;

	/**
	 * Help is marked as seen and a session is stored before the activity is built, as a signed-in
	 * start would have them.
	 */
	private void open() {
		service = AppHost.startService();
		new Config(app()).setLastVersion();
		new Config(app()).saveTokenAndId("token", "1");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	/**
	 * Local time with seconds and millis cleared, so the result compares exactly with alarm
	 * trigger times.
	 */
	private static Calendar today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Short sleeps until the pages' query threads have posted back, then the animations' second. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// await gives up after 4000 ms without failing; a later assert catches that. The 1100 ms
		// of looper time then runs the animations.
		AppHost.await(4000, done);
		idleFor(1100);
	}

	private View page(int tab) {
		// Tab 0 is sport, 1 sleep, 2 the preferences page.
		return main.getFragmentManager().findFragmentByTag(new String[] {"sport", "sleep", "pref"}[tab]).getView();
	}

	private static String data(View page, int block) {
		// Each block holds its own R.id.data view, so the lookup goes through the block first.
		return ((TextView) page.findViewById(block).findViewById(R.id.data)).getText().toString();
	}

	/** Drags the ring leftwards, once per tab. */
	private void toTab(int tab) {
		View ring = main.findViewById(R.id.ring);
		float w = ring.getWidth();
		for (int i = 0; i < tab; i++) {
			long t = SystemClock.uptimeMillis();
			// One swipe goes from 80 % to 20 % of the ring's width in 20 ms; each swipe moves one
			// tab on from tab 0.
			ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, 40, 0));
			ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * 0.5f, 40, 0));
			ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.2f, 40, 0));
			idle();
		}
		assertTrue(page(tab).isShown());
	}

	/** The row of the preference on the alerts page, bound as the list shows it. */
	private View row(String key, boolean click) {
		ListView list = (ListView) page(2).findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A fresh row from the adapter is returned, so callers can reach its widgets, such
				// as the seek bar, as well as click it.
				View row = list.getAdapter().getView(i, null, list);
				if (click) {
					list.performItemClick(row, i, i);
					idle();
				}
				return row;
			}
		}
		fail(key + " is not on the page");
		// Never reached; fail throws first.
		return null;
	}

	private void connect(Bracelet bracelet) {
		service.connectBleDevice(bracelet.peripheral.getDevice());
		idle();
	}

	@Test
	public void sportPageShowsTodaysStepsDistanceCaloriesAndGoal() throws Exception {
		Calendar day = today(0, 0);
		// Two values from 23:50 yesterday, which today's total must leave out; today's sum is 300
		// + 650 + 950 + 1000 = 2900.
		ExerciseLog.addPedometerData(app(), day.getTimeInMillis() - 10 * 60 * 1000L, new int[] {700, 800});
		ExerciseLog.addPedometerData(app(), day.getTimeInMillis() + 8 * HOUR, new int[] {300, 650, 950});
		ExerciseLog.addPedometerData(app(), day.getTimeInMillis() + 20 * HOUR, new int[] {1000});
		Person person = new Person();
		person.height = 160;
		person.weight = 50;
		person.age = 40;
		person.gender = 1;
		person.saveToPreference(app());
		new Config(app()).setGoal(5000);
		open();

		View sport = page(0);
		waitFor(() -> "2900".equals(data(sport, R.id.step)));
		assertEquals("2900", data(sport, R.id.step)); // yesterday's 23:50 values are not today's
		// cm per step = height * 0.37 (below 600 a 5 minutes), 0.444 (600-899), 0.629 (900 on):
		// 160 * (0.37*300 + 0.444*650 + 0.629*1950) = 260184 cm; kcal = 50 kg * km * 1.036
		assertEquals("2.602", data(sport, R.id.kilometer));
		// 50 × 2.60184 × 1.036 = 134.78, shown as 134.8.
		assertEquals("134.8", data(sport, R.id.calories));
		// A page-wide lookup finds the first R.id.data, which shows the goal.
		assertEquals("5000", ((TextView) sport.findViewById(R.id.data)).getText().toString());
		// The track sits at steps over goal, 2900 / 5000 = 0.58.
		assertEquals(2900 / 5000f, (Float) ReflectionHelpers.getField(sport.findViewById(R.id.track), "mPos"), 1e-4f);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.US).format(day.getTime()),
				((TextView) sport.findViewById(R.id.today)).getText().toString());
	}

	@Test
	public void sleepPageShowsLastNightBetweenTheSetBedAndWakeTimes() throws Exception {
		Calendar bed = today(22, 30);
		bed.add(Calendar.DATE, -1);
		Calendar yesterday = today(0, 0);
		yesterday.add(Calendar.DATE, -1);
		// The sleep setting belongs to yesterday's date: bed at 22:30 yesterday, wake at 06:30
		// today.
		SleepLog.saveSleep(app(), bed.getTimeInMillis(), today(6, 30).getTimeInMillis(), yesterday.getTimeInMillis());
		// 22:00 to 07:00 in five minutes; the window 22:30-06:30 is slots 6 to 101, deep outside it.
		int[] night = new int[108];
		int[][] spans = { {0, 6, 5}, {6, 12, 80}, {12, 36, 30}, {36, 66, 5}, {66, 68, 90}, {68, 96, 20},
				{96, 102, 100}, {102, 108, 5} };
		for (int[] s : spans) {
			java.util.Arrays.fill(night, s[0], s[1], s[2]);
		}
		// Samples begin 30 minutes before bed, at 22:00, and 108 five-minute slots run to 07:00.
		ExerciseLog.addPedometerData(app(), bed.getTimeInMillis() - 30 * 60 * 1000L, night);
		open();
		toTab(1);

		View sleep = page(1);
		waitFor(() -> !"--".equals(data(sleep, R.id.fallsleep_time)));
		// >=60 awake, 10-59 shallow, <10 deep; a sleep level needs two samples in a row, so sleep
		// starts at window slot 7 (23:05); awake at once at 60 and 90; the last wake (06:00) is
		// getting up and not counted. Shallow 24 + 27 slots, deep 29, in hours of 12 slots.
		assertEquals("23:05", data(sleep, R.id.fallsleep_time));
		assertEquals("06:00", data(sleep, R.id.wake_time));
		assertEquals("1", data(sleep, R.id.awaken_time));
		assertEquals("4.25", data(sleep, R.id.shallow_time));
		assertEquals("2.42", data(sleep, R.id.deep_time));
		assertEquals("6.67", data(sleep, R.id.sleep_time));
	}

	@Test
	public void syncButtonBringsTheBraceletsStepsToTheSportPage() throws Exception {
		new Config(app()).setGoal(1000);
		open();
		View sync = page(0).findViewById(R.id.nav_center_right);
		sync.performClick();
		// With no bracelet connected, the sync only toasts ring_lost.
		assertEquals(app().getString(R.string.ring_lost), ShadowToast.getTextOfLatestToast());

		Bracelet bracelet = new Bracelet();
		// Seven values from 09:00 today sum to 2800, past the goal of 1000.
		bracelet.rangeStart = today(0, 0).getTimeInMillis() + 9 * HOUR;
		bracelet.steps = new int[] {100, 200, 300, 400, 500, 600, 700};
		connect(bracelet);
		sync.performClick();
		idle();
		waitFor(() -> "2800".equals(data(page(0), R.id.step)));
		assertEquals("2800", data(page(0), R.id.step));
		assertTrue(ShadowToast.showedToast(app().getString(R.string.data_syn)));
		// past the goal the track stops at its end
		assertEquals(1f, (Float) ReflectionHelpers.getField(page(0).findViewById(R.id.track), "mPos"), 1e-6f);
	}

	@Test
	public void antiThiefSwitchSendsItsCommandNowOrAtTheNextConnection() {
		open();
		Bracelet bracelet = new Bracelet();
		toTab(2);
		// With no bracelet connected, the switch only stores the setting and sends nothing.
		row("pref_alarm_anti_thief", true);
		assertTrue(new Config(app()).needAlarmWhenThief());
		assertTrue(bracelet.sent(AnywayEvent.CMD_ANTI_THIEF).isEmpty());

		connect(bracelet);
		row("pref_alarm_anti_thief", true);
		assertFalse(new Config(app()).needAlarmWhenThief());
		List<byte[]> sent = bracelet.sent(AnywayEvent.CMD_ANTI_THIEF);
		// The connection sends the stored on state (1), then the switch turns it off (0).
		assertEquals(2, sent.size());
		assertArrayEquals(new byte[] {AnywayEvent.CMD_ANTI_THIEF, 1}, sent.get(0));
		assertArrayEquals(new byte[] {AnywayEvent.CMD_ANTI_THIEF, 0}, sent.get(1));
	}

	private static byte[] clock(Bracelet bracelet) {
		List<byte[]> sent = bracelet.sent(AnywayEvent.CMD_CLOCK);
		return sent.get(sent.size() - 1);
	}

	@Test
	public void alarmClockGoesToTheBraceletArmsTheNextAlarmAndShowsItsTimeWhenItRings() {
		open();
		Bracelet bracelet = new Bracelet();
		connect(bracelet);
		toTab(2);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		Calendar now = Calendar.getInstance();
		// The phone's current day, Sunday as 0, goes into byte 5 of each clock command.
		byte weekday = (byte) (now.get(Calendar.DAY_OF_WEEK) - 1);

		// switched on at the default 07:00 with no weekday: once, on the next 07:00
		row("pref_alarm_clock", true);
		idleFor(300);
		Calendar next = today(7, 0);
		// If 07:00 has passed today, the one-shot alarm is tomorrow's.
		if (!next.after(now)) {
			next.add(Calendar.DATE, 1);
		}
		// With no weekday chosen, the mask holds only the bit of the day it fires. Byte 4 is 0
		// here and 1 once weekdays are chosen. Byte 6 drops to 0 when the alarm is switched off.
		assertArrayEquals(new byte[] {AnywayEvent.CMD_CLOCK, (byte) (1 << next.get(Calendar.DAY_OF_WEEK) - 1), 7, 0, 0,
				weekday, 1}, clock(bracelet));
		assertEquals(next.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

		// 07:30 (30 quarters) on Mondays and Thursdays
		SeekBar bar = (SeekBar) row("pref_alarm_clock_time", false).findViewById(R.id.SeekBarPreference_SeekBar);
		// 30 quarter hours is 7.5 h, i.e. 07:30. The stop-tracking call is made by hand, as the
		// end of a drag would make it.
		bar.setProgress(30);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		row("pref_alarm_clock_monday", true);
		row("pref_alarm_clock_thursday", true);
		idleFor(300);
		// Sunday is bit 0, so Monday and Thursday give 2 | 16 = 18.
		assertArrayEquals(new byte[] {AnywayEvent.CMD_CLOCK, 1 << 1 | 1 << 4, 7, 30, 1, weekday, 1}, clock(bracelet));
		next = today(7, 30);
		// Finds the first Monday or Thursday 07:30 after now.
		while (!next.after(now) || next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY
				&& next.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY) {
			next.add(Calendar.DATE, 1);
		}
		// Only one alarm stays armed, the next one; the later days are not queued ahead.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(next.getTimeInMillis(), alarm.triggerAtTime);

		// it rings: the alarm overlay shows its time
		alarms.fireAlarm(alarm);
		idle();
		Intent notify = shadowOf(app()).getNextStartedActivity();
		assertEquals(NotifyActivity.class.getName(), notify.getComponent().getClassName());
		assertEquals(1, notify.getIntExtra("type", -1));
		Robolectric.buildActivity(NotifyActivity.class, notify).create();
		idle();
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
		View overlay = views.get(views.size() - 1);
		assertEquals(app().getString(R.string.alarm_title), ((TextView) overlay.findViewById(R.id.title)).getText().toString());
		assertEquals("07:30", ((TextView) overlay.findViewById(R.id.summary)).getText().toString());

		// switched off: the bracelet is told and no alarm stays armed
		row("pref_alarm_clock", true);
		idleFor(300);
		assertEquals(0, clock(bracelet)[6]);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void sosDialogStoresANumberAndAnEmptyOneKeepsIt() {
		open();
		toTab(2);
		row("pref_sos", true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.number)).setText("5551234");
		dialog.findViewById(R.id.save_btn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("5551234", new Config(app()).getSOS());

		row("pref_sos", true);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText number = (EditText) dialog.findViewById(R.id.number);
		assertEquals("5551234", number.getText().toString());
		number.setText("");
		dialog.findViewById(R.id.save_btn).performClick();
		// An empty number leaves the stored one unchanged.
		assertEquals("5551234", new Config(app()).getSOS());
	}

	@Test
	public void pageQueriesStartedBeforeTheMainScreenIsLeftStillEnd() throws Exception {
		AppHost.startService();
		ActivityController<MainActivity> screen = MainScreen.start(0);
		Thread[] queries = new Thread[2];
		for (int i = 0; i < 2; i++) {
			Fragment page = screen.get().getFragmentManager().findFragmentByTag(new String[] {"sport", "sleep"}[i]);
			Class<? extends Thread> query = Class.forName(page.getClass().getName() + "$QueryThread").asSubclass(Thread.class);
			// Each page's QueryThread is built through reflection with the page as its outer
			// instance, before the screen goes away.
			queries[i] = ReflectionHelpers.callConstructor(query, ClassParameter.from(page.getClass(), page));
		}
		screen.pause().stop().destroy();
		for (Thread query : queries) {
			// run() executes the threads on the test thread after destroy; with the idle that
			// follows, the test passes only if their posted results do not throw against the ended
			// screen.
			query.run();
		}
		idle();
	}
}
