/*
 * Runs ImuManagerService against a Bracelet that records the commands it receives and answers
 * them. The test registers itself as the service callback and collects found addresses, sync
 * results and battery levels in lists for later assertions. connect() gives every test a linked
 * bracelet. The tests cover the handshake, a pedometer sync with one pack withheld, the
 * out-of-range alarm and reconnect, key events from the bracelet, a user disconnect, scanning
 * while linked, and what onDestroy unregisters.
 */
package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static com.ixdenix.bracelet.AppHost.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixdenix.imu.database.ExerciseData;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.imu.database.ReminderLog;
import com.ixdenix.util.Config;
import com.lannevel.pripheral.AnywayEvent;
import com.samsung.android.sdk.bt.gatt.Peripheral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The bracelet link as the service runs it, with the bracelet played through the BLE stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLinkTest implements ImuManagerService.ServiceCallBack {
	private ImuManagerService service;
	private Bracelet bracelet;
	private final List<Integer> battery = new ArrayList<Integer>();
	private final List<Boolean> synced = new ArrayList<Boolean>();
	private final List<String> found = new ArrayList<String>();

	@Before
	public void connect() {
		service = AppHost.startService();
		// Registers before connecting so that no callback from the handshake is missed.
		service.registerServiceCallBack(this);
		bracelet = new Bracelet();
		service.connectBleDevice(bracelet.peripheral.getDevice());
		idle();
	}

	@Test
	public void handshakeStoresTheBraceletAndReadsItsVersion() {
		assertTrue(service.isDeviceConnected());
		// The command types of the handshake, in the order the bracelet received them.
		assertEquals(Arrays.asList(2, 3, 4, 18), types(bracelet.commands));
		// The stored device detail joins the bracelet id and address with an underscore.
		assertEquals(bracelet.id + "_" + Bracelet.ADDRESS, new Config(app()).getDeviceDetail());
		assertEquals("V1.2", service.getHardWare());

		bracelet.battery = 37;
		// queryBattery only sends the request; the level arrives through onBatteryQuery once the
		// looper runs.
		assertTrue(service.queryBattery());
		idle();
		assertEquals(Arrays.asList(37), battery);
	}

	@Test
	public void syncStoresEveryPackAndAsksAgainForAMissingOne() {
		// A GMT calendar fixes the range at 10:00 whatever the default zone; 15 values five
		// minutes apart cover 10:00 to 11:10.
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		start.set(2024, Calendar.MARCH, 5, 10, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		bracelet.rangeStart = start.getTimeInMillis();
		bracelet.steps = new int[15];
		for (int i = 0; i < 15; i++) {
			bracelet.steps[i] = 100 + i;
		}
		// The bracelet holds back pack 1 on the first send, so the service has to request it again
		// with exactly one CMD_QUERY_MISSED command, which is checked byte for byte.
		bracelet.withheld.add(1);
		assertTrue(service.SyncExerciseDate());
		idle();

		List<byte[]> missed = bracelet.sent(AnywayEvent.CMD_QUERY_MISSED);
		assertEquals(1, missed.size());
		assertArrayEquals(new byte[] {AnywayEvent.CMD_QUERY_MISSED, 1, 1}, missed.get(0));
		assertEquals(Arrays.asList(true), synced);
		assertArrayEquals(bracelet.steps, stored(start, 15));
		// The last sync time ends after the final value: 15 × 5 min = 75 min past 10:00, which is
		// 11:15.
		assertEquals(bracelet.rangeStart + 15 * 5 * 60 * 1000L, new Config(app()).getLastSync());

		// a range of exactly one pack keeps all its values
		bracelet.rangeStart += 75 * 60 * 1000L;
		// The range now starts at 11:15, so these six values fill 11:15 to 11:40.
		bracelet.steps = new int[] {1, 2, 3, 4, 5, 6};
		bracelet.withheld.clear();
		assertTrue(service.SyncExerciseDate());
		idle();
		Calendar next = (Calendar) start.clone();
		next.setTimeInMillis(bracelet.rangeStart);
		assertArrayEquals(bracelet.steps, stored(next, 6));
	}

	@Test
	public void lostBraceletRingsAfterFiveSecondsAndReconnectingClearsIt() {
		// Turns on the anti-thief preference; without it, leaving range raises no alarm.
		app().getSharedPreferences("com.ixdenix.bracelet_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("pref_alarm_anti_thief", true).commit();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);

		bracelet.peripheral.leaveRange();
		// 4900 ms is still under the five-second limit, and 200 ms more passes it.
		idleFor(4900);
		assertNull(shadowOf(nm).getNotification(2));
		idleFor(200);
		assertNotNull(shadowOf(nm).getNotification(2));
		Intent notify = shadowOf(app()).getNextStartedActivity();
		assertEquals(NotifyActivity.class.getName(), notify.getComponent().getClassName());
		assertEquals(2, notify.getIntExtra("type", -1));
		NotifyActivity overlayHost = Robolectric.buildActivity(NotifyActivity.class, notify).create().get();
		idle();
		// The disconnect overlay is a window view added through WindowManager, read here through
		// its shadow.
		TextView title = (TextView) ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0).findViewById(R.id.title);
		assertEquals(app().getString(R.string.disconnect_title), title.getText().toString());

		bracelet.peripheral.putInRange();
		// After reconnecting, the notification is cancelled, the overlay view is removed and its
		// host activity is finishing.
		idleFor(4000);
		assertTrue(service.isDeviceConnected());
		assertNull(shadowOf(nm).getNotification(2));
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
		assertTrue(overlayHost.isFinishing());
	}

	@Test
	public void braceletKeysTakeAPictureRingAndCallSos() {
		// While the camera-on broadcast is in effect, key event (2, 1) broadcasts a take; after
		// camera-off, the same key vibrates instead.
		app().sendBroadcast(new Intent("com.ixdenix.camrea.on"));
		idle();
		bracelet.send(2, 1);
		idle();
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals("com.ixdenix.camrea.take", sent.get(sent.size() - 1).getAction());

		app().sendBroadcast(new Intent("com.ixdenix.camrea.off"));
		idle();
		bracelet.send(2, 1);
		idle();
		assertTrue(shadowOf((android.os.Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		new Config(app()).setSOS("112233");
		bracelet.send(2, 12);
		idle();
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://112233", call.getDataString());

		// key 13 during a call: this platform's telephony interface offers no endCall, so the
		// call goes on and the link stays up
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550");
		bracelet.send(2, 13);
		idle();
		assertTrue(service.isDeviceConnected());
		// One ACK for each of the four key events sent in this test.
		assertEquals(4, bracelet.sent(AnywayEvent.CMD_ACK).size());
	}

	@Test
	public void userDisconnectForgetsTheBraceletForTheNextStart() {
		// The true argument makes the service forget the bracelet, which empties the stored device
		// detail, so a restarted service has no device to reconnect.
		service.disconnectBleDevice(true);
		idle();
		assertFalse(service.isDeviceConnected());
		assertFalse(bracelet.peripheral.isConnected());
		assertEquals("", new Config(app()).getDeviceDetail());

		ImuManagerService restarted = AppHost.startService();
		assertFalse(restarted.hasConnectedDevice());

		// an id kept without an address (the link came up after the user let go of it)
		new Config(app()).setDeviceDetail("12_");
		assertFalse(AppHost.startService().hasConnectedDevice());
	}

	@Test
	public void aSearchWhileLinkedListsEveryBraceletInRange() {
		// A second peripheral at another address; the search still reports it while the first link
		// is up.
		new Peripheral("00:11:22:33:44:66", -70).putInRange();
		assertTrue(service.startScan());
		idle();
		assertTrue(found.contains("00:11:22:33:44:66"));
	}

	@Test
	public void destroyedServiceLetsGoOfWhatItListensTo() {
		Intent reminder = new Intent("com.ixdenix.broadcast.reminder");
		assertTrue(shadowOf(app()).hasReceiverForIntent(reminder));
		// onDestroy is called directly; the receivers and both content observers must be gone
		// afterwards.
		service.onDestroy();
		assertFalse(shadowOf(app()).hasReceiverForIntent(reminder));
		assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("com.ixdenix.notificationchanged")));
		assertTrue(shadowOf(app().getContentResolver()).getContentObservers(ReminderLog.Reminder.CONTENT_URI).isEmpty());
		assertTrue(shadowOf(app().getContentResolver()).getContentObservers(android.provider.CallLog.Calls.CONTENT_URI).isEmpty());
	}

	private static List<Integer> types(List<byte[]> commands) {
		List<Integer> list = new ArrayList<Integer>();
		for (byte[] c : commands) {
			// Masking makes byte values above 127 read as 128–255 instead of negative numbers.
			list.add(c[0] & 0xFF);
		}
		return list;
	}

	/** The n stored five-minute values from start on. */
	private int[] stored(Calendar start, int n) {
		// Queries from the start of start's hour to three hours after start. Each row holds 12
		// five-minute step values beginning at row.date. Values before start are skipped, and
		// collection stops at n. Example: for a 10:00 start and n = 15, the 10:00 row gives 12
		// values and the 11:00 row gives 3.
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, 3);
		Calendar hour = (Calendar) start.clone();
		hour.set(Calendar.MINUTE, 0);
		int[] values = new int[n];
		int k = 0;
		for (ExerciseData row : ExerciseLog.querySportData(app(), hour, end)) {
			for (int i = 0; i < 12; i++) {
				long t = row.date + i * 5 * 60 * 1000L;
				if (t >= start.getTimeInMillis() && k < n) {
					values[k++] = row.steps[i];
				}
			}
		}
		return values;
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		found.add(device.getAddress());
	}

	@Override
	public void onDeviceStatusChanged(boolean isConnected) {
	}

	@Override
	public void onPedometerData(boolean result) {
		synced.add(result);
	}

	@Override
	public void onBatteryQuery(int level) {
		battery.add(level);
	}
}
