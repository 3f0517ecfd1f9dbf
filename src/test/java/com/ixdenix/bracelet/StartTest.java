/*
 * Walks the start-up flow under Robolectric. next() checks the class of the next started activity
 * and builds it with that intent. flingLeft sends a 200-pixel leftward swipe to the help activity.
 * The tests cover the help pages followed by the login screen, a later run without a token, a
 * connection list whose tap connects and opens the main screen, cancelling both a search and a
 * hanging connection, and a connecting page that survives a recreate.
 */
package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static com.ixdenix.bracelet.AppHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenix.bracelet.register.ConnectionActivity;
import com.ixdenix.bracelet.register.RegisterAndLoginActivity;
import com.ixdenix.bracelet.settings.HelpActivity;
import com.ixdenix.util.Config;
import com.lannevel.pripheral.AnywayEvent;
import com.samsung.android.sdk.bt.gatt.Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start-up screens, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static Activity next(Class<? extends Activity> expected) {
		// Each call consumes the next queued intent in order; if no activity was started, the null
		// intent makes getComponent throw.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static void flingLeft(Activity help) {
		long t = SystemClock.uptimeMillis();
		help.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
		help.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 200, 0));
		help.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 200, 0));
		// 600 ms of idle time lets the help page change finish before the next fling.
		idleFor(600);
	}

	@Test
	public void firstRunShowsTheHelpPagesThenTheLoginScreen() {
		AppHost.startService();
		// With no last-version mark stored, MainActivity opens HelpActivity and sets the mark, as
		// the next line asserts.
		Robolectric.buildActivity(MainActivity.class).setup();
		Activity help = next(HelpActivity.class);
		assertTrue(new Config(app()).isLastVersion());

		// Seven flings move through the help pages without starting anything; the eighth leaves
		// for the login screen and finishes help.
		for (int page = 1; page < 8; page++) {
			flingLeft(help);
			assertEquals(null, shadowOf(app()).getNextStartedActivity());
		}
		flingLeft(help);
		next(RegisterAndLoginActivity.class);
		assertTrue(help.isFinishing());

		// a later run without a token goes straight to the login screen
		Robolectric.buildActivity(MainActivity.class).setup();
		next(RegisterAndLoginActivity.class);
	}

	@Test
	public void connectionScreenListsTheBraceletAndTappingItConnects() {
		AppHost.startService();
		Bracelet bracelet = new Bracelet();
		// The device name is set so that the row text can be compared.
		shadowOf(bracelet.peripheral.getDevice()).setName("Band");
		ConnectionActivity screen = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
		idle();

		ListView list = (ListView) screen.findViewById(R.id.search_device_list);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("Band", row.getText().toString());

		list.performItemClick(row, 0, 0);
		idle();
		// The id and address are stored only after the handshake; then MainActivity is started and
		// the connection screen finishes.
		assertEquals(bracelet.id + "_" + Bracelet.ADDRESS, new Config(app()).getDeviceDetail());
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelStopsTheSearchAndAConnectionThatHangs() {
		AppHost.startService();
		// a bracelet that never answers the handshake
		Peripheral silent = new Peripheral(Bracelet.ADDRESS, -70);
		// Offering only this characteristic lets the link come up, but the handshake never
		// completes.
		silent.addCharacteristic(AnywayEvent.BLE_SERVICE_UUID, AnywayEvent.BLE_UUID_20);
		silent.putInRange();
		ConnectionActivity screen = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
		idle();
		TextView button = (TextView) screen.findViewById(R.id.search_btn);
		// Searching starts when the screen opens, so the button offers cancel; the first click
		// stops the search, and the second starts it again.
		assertEquals(screen.getString(R.string.connection_btn_cancelsearch), button.getText().toString());
		button.performClick();
		assertEquals(screen.getString(R.string.connection_btn_startsearch), button.getText().toString());
		button.performClick();
		idle();

		ListView list = (ListView) screen.findViewById(R.id.search_device_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// After 3.5 s the link is up but the handshake is still pending, so the button offers to
		// cancel the connection.
		idleFor(3500);
		assertTrue(silent.isConnected());
		assertEquals(screen.getString(R.string.connection_btn_cancelconnect), button.getText().toString());
		button.performClick();
		// Cancelling drops the link and stores no device, and the screen stays open for another
		// try.
		idleFor(5000);
		assertFalse(silent.isConnected());
		assertEquals(screen.getString(R.string.connection_btn_startsearch), button.getText().toString());
		assertEquals("", new Config(app()).getDeviceDetail());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void connectingPageOutlivesARotation() {
		AppHost.startService();
		// a bracelet that never answers the handshake keeps the connecting page up
		Peripheral silent = new Peripheral(Bracelet.ADDRESS, -70);
		silent.addCharacteristic(AnywayEvent.BLE_SERVICE_UUID, AnywayEvent.BLE_UUID_20);
		silent.putInRange();
		ActivityController<ConnectionActivity> screen = Robolectric.buildActivity(ConnectionActivity.class).setup();
		idle();
		ListView list = (ListView) screen.get().findViewById(R.id.search_device_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		// recreate runs the destroy and create cycle of a configuration change while the
		// connection is still pending.
		screen.recreate();
		idle();
		assertFalse(screen.get().isFinishing());
	}
}
