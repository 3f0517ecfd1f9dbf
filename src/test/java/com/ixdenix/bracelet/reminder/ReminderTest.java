/*
 * Exercises the alerts page with a bracelet connected through the app's service: the call and SMS
 * number filter screens, the reminder list and the alarm it arms, and the memo overlay.
 * alertsPage() starts the service, connects a Bracelet peripheral, lets the looper run, and opens
 * main screen page 2. The tests then tap preferences and take each started activity from
 * MainScreen.next. Reminder changes go through save() and commit(): save fills the edit dialog
 * through the date and time pickers, and commit sleeps just over a second of real time before each
 * tap, because the service takes one change a second. The filter helpers always rebuild row views
 * from the adapter, so they read the current data.
 */
package com.ixdenix.bracelet.reminder;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenix.bracelet.AppHost;
import com.ixdenix.bracelet.Bracelet;
import com.ixdenix.bracelet.ImuManagerService;
import com.ixdenix.bracelet.MainActivity;
import com.ixdenix.bracelet.MainScreen;
import com.ixdenix.bracelet.NotifyActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.ReminderReceiver;
import com.ixdenix.bracelet.widget.ImuEditText;
import com.ixdenix.imu.database.CallLog;
import com.ixdenix.imu.database.ReminderLog;
import com.ixdenix.imu.database.SMSLog;
import com.lannevel.pripheral.AnywayEvent;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The alerts page's lists: call and SMS filter numbers, and reminders (the soonest armed, its alert). */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * Kept so tests can read the commands the app sent to the bracelet, such as the SMS command
	 * when a reminder fires.
	 */
	private Bracelet bracelet;
	private MainActivity main;

	/** Fills the open edit dialog: title, then date and time through their pickers, and saves. */
	private static void save(String title, Calendar when) throws InterruptedException {
		// The edit dialog is held before the pickers open, because each picker then becomes the
		// latest dialog.
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.title)).setText(title);
		((EditText) edit.findViewById(R.id.content)).setText("memo " + title);
		edit.findViewById(R.id.date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are 0-based, as DatePickerDialog expects, so the value passes through
		// unchanged.
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the date confirm lets the edit dialog take the date before the time picker
		// opens.
		idle();
		edit.findViewById(R.id.time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// left_btn saves, and goes through commit so consecutive saves stay more than a second
		// apart.
		commit(edit.findViewById(R.id.left_btn));
	}

	/** Taps a button that changes a reminder; the service takes one change a second (wall clock). */
	private static void commit(View button) throws InterruptedException {
		// 1100 ms leaves a margin over the one-second spacing; a real sleep is used because that
		// limit is on wall-clock time, which idling the looper does not advance.
		Thread.sleep(1100);
		button.performClick();
		idle();
	}

	/**
	 * Seconds and milliseconds are zeroed to match the minute precision of the time picker. For
	 * example, tomorrowAt(9, 15) is tomorrow at 09:15:00.000, which equals the alarm's trigger
	 * time exactly.
	 */
	private static Calendar tomorrowAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static ShadowAlarmManager.ScheduledAlarm armed() {
		// Peeking leaves the alarm in the shadow's list; the result is null when nothing is
		// scheduled.
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	private static TextView rowTitle(ListView list, int i) {
		// Builds the row view anew from the adapter, so it reflects the current data rather than
		// what the ListView last laid out.
		return (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
	}

	@Before
	public void alertsPage() {
		ImuManagerService service = AppHost.startService();
		bracelet = new Bracelet();
		service.connectBleDevice(bracelet.peripheral.getDevice());
		idle();
		// Page 2 of the main screen holds the alert preferences the tests tap by key.
		main = MainScreen.open(2);
	}

	/** Types a number into the filter screen's first row and saves it. */
	public static Activity saveNumber(Class<? extends Activity> screen, String number) {
		// The filter screen is the activity MainScreen.next finds started by the preceding tap;
		// its first row is filled and its button pressed.
		Activity filter = MainScreen.next(screen);
		check(filter, 0, number);
		return filter;
	}

	/** Types a number into a row of a filter screen (null: leaves it) and taps the row's button. */
	static void check(Activity filter, int index, String number) {
		// The button is found through the field's parent, so the field and its check_btn must
		// share a parent in the row layout.
		EditText field = row(filter, index);
		if (number != null) {
			field.setText(number);
		}
		((View) field.getParent()).findViewById(R.id.check_btn).performClick();
		idle();
	}

	/** The number field of a row as the list shows it now. */
	static EditText row(Activity filter, int index) {
		ListView list = (ListView) filter.findViewById(R.id.list_numbers);
		return (EditText) list.getAdapter().getView(index, null, list).findViewById(R.id.number_et);
	}

	@Test
	public void filterListsAddSaveAndDeleteUpToFiveNumbers() {
		MainScreen.tap(main, "pref_alarm_phone");
		MainScreen.tap(main, "pref_alarm_phone_specify");
		Activity calls = saveNumber(FilterCallActivity.class, "5550");
		View add = calls.findViewById(R.id.add_btn);
		// Rows 1 to 4 each need a tap on add first; together with row 0 that makes five, after
		// which the add button is hidden.
		for (int i = 1; i < 5; i++) {
			assertEquals(View.VISIBLE, add.getVisibility());
			add.performClick();
			check(calls, i, "555" + i);
		}
		assertEquals(View.GONE, add.getVisibility());
		// Pressing row 0's button without new text deletes its number: 5550 leaves the call log
		// and add shows again with four rows.
		check(calls, 0, null);
		assertEquals(View.VISIBLE, add.getVisibility());
		assertFalse(CallLog.hasNumber(app(), "5550"));
		assertTrue(CallLog.hasNumber(app(), "5551"));
		// After the deletion four rows remain, so the new row is at index 4 and the list is full
		// again.
		add.performClick();
		check(calls, 4, "5555");
		// opened again, the list shows the five stored numbers and no add button
		Activity again = Robolectric.buildActivity(FilterCallActivity.class).setup().get();
		assertEquals(5, ((ListView) again.findViewById(R.id.list_numbers)).getAdapter().getCount());
		assertEquals("5555", row(again, 4).getText().toString());
		assertEquals(View.GONE, again.findViewById(R.id.add_btn).getVisibility());

		MainScreen.tap(main, "pref_alarm_sms");
		MainScreen.tap(main, "pref_alarm_sms_specify");
		Activity sms = saveNumber(FilterSmsActivity.class, "5559");
		assertEquals(app().getString(R.string.remind_sms_hint_en),
				((TextView) sms.findViewById(R.id.hint_en)).getText().toString());
		// On the SMS screen the same tap on the saved row deletes 5559, and the emptied field
		// shows the hint.
		check(sms, 0, null);
		assertFalse(SMSLog.hasNumber(app(), "5559"));
		assertEquals(app().getString(R.string.remind_sms_hint_ch), row(sms, 0).getHint().toString());
		// Pressing again with the field empty only asks for a number and leaves the field
		// editable.
		check(sms, 0, null);
		assertEquals(app().getString(R.string.remind_please_input_number), ShadowToast.getTextOfLatestToast());
		assertTrue(row(sms, 0).isEnabled());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void numberFieldTakesItsTextSizeFromXmlOnce() {
		// Whether the attribute is in sp or dp, the size must equal 20 sp at xxhdpi. At density 3
		// and the default font scale, both give 60 px, within 0.5.
		for (String size : new String[] { "20sp", "20dp" }) {
			ImuEditText field = new ImuEditText(main, Robolectric.buildAttributeSet().addAttribute(R.attr.textsize, size).build());
			assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, main.getResources().getDisplayMetrics()),
					field.getEditHandler().getTextSize(), 0.5f);
		}
	}

	@Test
	public void soonestReminderIsArmedAndItsAlertReachesTheBracelet() throws Exception {
		MainScreen.tap(main, "pref_alarm_memo");
		ReminderActivity screen = MainScreen.next(ReminderActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list_calendar);

		// nothing is stored without a date and time
		screen.findViewById(R.id.nav_right).performClick();
		// Saving the untouched dialog shows the integrity toast and stores nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
		assertEquals(app().getString(R.string.integrity), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());

		Calendar later = tomorrowAt(10, 30);
		Calendar sooner = tomorrowAt(9, 15);
		screen.findViewById(R.id.nav_right).performClick();
		save("dentist", later);
		screen.findViewById(R.id.nav_right).performClick();
		save("call mum", sooner);
		// The list keeps the reminders in the order they were saved, dentist first, while the
		// alarm is armed for the sooner one.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("dentist", rowTitle(list, 0).getText().toString());
		// The trigger time can match to the millisecond only because tomorrowAt zeroed seconds and
		// milliseconds.
		assertEquals(sooner.getTimeInMillis(), armed().triggerAtTime);

		// modify the sooner one, then delete it: the later one is armed
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// A row click opens a choice dialog; its left button opens the edit dialog, which then
		// becomes the latest.
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.title)).setText("call dad");
		commit(edit.findViewById(R.id.left_btn));
		assertEquals("call dad", rowTitle(list, 1).getText().toString());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The choice dialog's middle button deletes the reminder, paced by commit like any other
		// change.
		commit(ShadowDialog.getLatestDialog().findViewById(R.id.middle_btn));
		assertEquals(1, list.getAdapter().getCount());
		ShadowAlarmManager.ScheduledAlarm alarm = armed();
		assertEquals(later.getTimeInMillis(), alarm.triggerAtTime);

		// it fires: the bracelet is alerted and the memo overlay shows its title
		assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		alarm.operation.send();
		idle();
		// Exactly one SMS command reaches the bracelet for the reminder.
		assertEquals(1, bracelet.sent(AnywayEvent.CMD_SMS).size());
		MainScreen.next(NotifyActivity.class);
		idle();
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		// The overlay is the last view added to the window manager, and its summary shows the
		// fired reminder's title.
		TextView summary = (TextView) windows.get(windows.size() - 1).findViewById(R.id.summary);
		assertEquals("dentist", summary.getText().toString());
	}

	@Test
	public void reminderScreenLeftClosesItsCursor() {
		ActivityController<ReminderActivity> screen = Robolectric.buildActivity(ReminderActivity.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.list_calendar);
		// The cursor is fetched while the screen is alive so it can still be checked after
		// destroy.
		Cursor cursor = ((CursorAdapter) list.getAdapter()).getCursor();
		screen.pause().stop().destroy();
		assertTrue(cursor.isClosed());
	}

	@Test
	public void aSecondMemoAlertTakesThePlaceOfTheFirstOverlay() {
		long time = tomorrowAt(8, 0).getTimeInMillis();
		// The reminder is stored with the same time the broadcast carries.
		ReminderLog.addReminder(app(), "pills", "", time);
		Intent notify = new Intent("com.ixdenix.broadcast.notify").putExtra("type", 0).putExtra("time", time);
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadow.extract(wm);
		// Views already present are counted first, so only the overlay's own view is measured.
		int before = windows.getViews().size();
		app().sendBroadcast(notify);
		// Twenty seconds pass between the two alerts; the second must replace the first overlay,
		// so the count rises by one only.
		AppHost.idleFor(20000);
		app().sendBroadcast(notify);
		idle();
		assertEquals(before + 1, windows.getViews().size());
		// The overlay is still there 20 s after the second alert and is gone within 30 s of it.
		AppHost.idleFor(20000);
		assertEquals(before + 1, windows.getViews().size());
		AppHost.idleFor(10000);
		assertEquals(before, windows.getViews().size());
	}
}
