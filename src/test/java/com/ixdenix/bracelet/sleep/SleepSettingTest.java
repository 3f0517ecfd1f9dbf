/*
 * Drives the sleep-time settings screen end to end: it starts the service, opens the screen from
 * the main page, moves the bed and wake seek bars, then confirms twice. The first confirm runs
 * with no bracelet connected and must be refused. The second runs after a simulated bracelet
 * connects. The test checks the default and updated times on screen, the refusal dialog, the
 * command bytes the bracelet receives, the single row SleepLog stores with its date, and the
 * network-error toast from the upload. The order matters: nothing may be stored before the
 * bracelet connects.
 */
package com.ixdenix.bracelet.sleep;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdenix.bracelet.AppHost;
import com.ixdenix.bracelet.Bracelet;
import com.ixdenix.bracelet.ImuManagerService;
import com.ixdenix.bracelet.MainScreen;
import com.ixdenix.bracelet.Pages;
import com.ixdenix.bracelet.R;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.util;
import com.lannevel.pripheral.AnywayEvent;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bed and wake times, set from the sleep page. */
@RunWith(RobolectricTestRunner.class)
public class SleepSettingTest {

	@Test
	public void timesAreSavedSentToTheBraceletAndUploadedOnlyWhenConnected() throws Exception {
		ImuManagerService service = AppHost.startService();
		Activity screen = Pages.open(MainScreen.open(1), 1, R.id.nav_center_left, SleepSettingActivity.class);
		TextView bed = (TextView) screen.findViewById(R.id.bed_time);
		// The time fields are filled after the screen opens, so the test waits until the bed time
		// has text before reading it.
		AppHost.await(5000, () -> bed.getText().length() > 0);
		// the times stored so far: none, so 23:30 to 7:30
		assertEquals("23:30", bed.getText().toString());
		assertEquals("07:30", ((TextView) screen.findViewById(R.id.wake_time)).getText().toString());
		((SeekBar) screen.findViewById(R.id.bed_bar)).setProgress(22 * 4);
		((SeekBar) screen.findViewById(R.id.wake_bar)).setProgress(6 * 4 + 2);
		// Seek-bar progress counts quarter hours: 22 * 4 = 88 reads 22:00, and 6 * 4 + 2 = 26
		// reads 06:30.
		assertEquals("22:00", bed.getText().toString());
		assertEquals("06:30", ((TextView) screen.findViewById(R.id.wake_time)).getText().toString());

		// no bracelet: nothing saved
		screen.findViewById(R.id.confirm).performClick();
		// The refusal is the latest dialog shown; dismissing it must leave the screen open.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.ring_lost), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		assertFalse(screen.isFinishing());
		// An empty result shows the refused confirm stored no row.
		assertTrue(SleepLog.querySleepForUpload(app(), 0).isEmpty());

		Bracelet bracelet = new Bracelet();
		service.connectBleDevice(bracelet.peripheral.getDevice());
		// idle() lets the queued connection work run before the second click, so the screen sees
		// the bracelet as connected.
		idle();
		screen.findViewById(R.id.confirm).performClick();
		idle();
		assertTrue(screen.isFinishing());
		// The first CMD_SLEEP message holds the command byte followed by bed hour, bed minute,
		// wake hour and wake minute.
		assertArrayEquals(new byte[] {AnywayEvent.CMD_SLEEP, 22, 0, 6, 30}, bracelet.sent(AnywayEvent.CMD_SLEEP).get(0));
		// dated today, or tomorrow when tonight's bed time has passed or last night's sleep is not over
		Calendar now = Calendar.getInstance();
		Calendar date = util.getCustomCalendar(now);
		// Worked cases: at 23:00 minute is 1380 >= 1320, and at 07:00 it is 420 < 450, so both
		// expect tomorrow; at 12:00 (720) the date stays today.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if (minute < 7 * 60 + 30 || minute >= 22 * 60) {
			date.add(Calendar.DATE, 1);
		}
		List<SleepData> saved = SleepLog.querySleepForUpload(app(), 0);
		assertEquals(1, saved.size());
		SleepData s = saved.get(0);
		// All five fields are compared as one array, so a mismatch shows the whole row.
		assertArrayEquals(new long[] {22, 0, 6, 30, date.getTimeInMillis()},
				new long[] {s.sleepHour, s.sleepMinute, s.wakeHour, s.wakeMinute, s.date});
		// the upload went out; this server answers nothing
		AppHost.await(10000, () -> app().getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()));
		// Repeated after the wait so the test fails if that toast never appeared.
		assertEquals(app().getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
	}
}
