/*
 * Drives a signed-in ImuManagerService against ServerRule's account server and checks what reaches
 * it: a logout from the settings list, the steps and sleep times uploaded after a bracelet sync,
 * and an upload that a reconnect or a second sync interrupts. Each test starts the service with
 * AppHost and signs in first. Server answers arrive on other threads, so the checks poll with
 * await instead of asserting at once.
 */
package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static com.ixdenix.bracelet.ServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixdenix.bracelet.register.RegisterAndLoginActivity;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.Config;
import com.lannevel.pripheral.AnywayBracelet;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the signed-in app sends to the account server: logout, and the synced steps and sleep times. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Every server lookup below (signedIn, steps, sleepSettings) is keyed by this address, so
	 * sign-in and checks must use the same one.
	 */
	private static final String EMAIL = "ann@example.com";
	@Rule
	public ServerRule rule = new ServerRule();

	@Test
	public void logoutFromTheSettingsListEndsTheSessionAndOpensLogin() throws Exception {
		AppHost.startService();
		rule.signIn(EMAIL, "secret");
		Intent next = ServerRule.settingsRow(5);
		assertEquals(RegisterAndLoginActivity.class.getName(), next.getComponent().getClassName());
		// The local token is already empty when the login screen is returned, while the server
		// side is only checked afterwards by polling.
		assertEquals("", new Config(app()).getToken());
		await(() -> !rule.server.signedIn(EMAIL));
	}

	@Test
	public void syncedStepsAndSleepTimesReachTheServer() throws Exception {
		ImuManagerService service = AppHost.startService();
		rule.signIn(EMAIL, "secret");
		Bracelet bracelet = new Bracelet();
		service.connectBleDevice(bracelet.peripheral.getDevice());
		idle();
		// GMT matches the zone Bracelet encodes its range in, so the server key comes out as 10:00
		// with an unpadded month.
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		start.set(2024, Calendar.MARCH, 5, 10, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		bracelet.rangeStart = start.getTimeInMillis();
		// Eight values fill one pack of six and part of a second, yet the server must hold exactly
		// these eight under the single range-start key.
		bracelet.steps = new int[] {5, 0, 120, 300, 44, 7, 9, 1000};
		assertTrue(service.SyncExerciseDate());
		// Runs the exchange posted to the main looper before the server is polled.
		idle();
		await(() -> rule.server.steps(EMAIL).size() == 1);
		assertArrayEquals(bracelet.steps, rule.server.steps(EMAIL).get("2024-3-5 10:00:00.000000"));

		// what the sleep setting screen does on confirm
		Calendar day = Calendar.getInstance();
		// Local time here, unlike the steps; the server keys sleep by day alone.
		day.set(2024, Calendar.MARCH, 6, 0, 0, 0);
		Calendar bed = (Calendar) day.clone();
		bed.set(Calendar.HOUR_OF_DAY, 22);
		bed.set(Calendar.MINUTE, 45);
		Calendar wake = (Calendar) day.clone();
		wake.set(Calendar.HOUR_OF_DAY, 6);
		// The wake minute is never set, and the server is expected to receive it as 00.
		SleepLog.saveSleep(app(), bed.getTimeInMillis(), wake.getTimeInMillis(), day.getTimeInMillis());
		SleepData sd = new SleepData();
		sd.sleepHour = 22;
		sd.sleepMinute = 45;
		sd.wakeHour = 6;
		sd.date = day.getTimeInMillis();
		service.uploadSleepData(sd);
		await(() -> rule.server.sleepSettings(EMAIL).size() == 1);
		assertArrayEquals(new String[] {"22:45:00", "06:00:00"}, rule.server.sleepSettings(EMAIL).get("2024-3-6"));
	}

	@Test
	public void aReconnectOrSyncDuringAnUploadLetsItFinish() throws Exception {
		ImuManagerService service = AppHost.startService();
		rule.signIn(EMAIL, "secret");
		SleepData sd = new SleepData();
		sd.sleepHour = 23;
		sd.wakeHour = 7;
		sd.date = 1709683200000L;
		service.uploadSleepData(sd);
		// The null upload must not cancel the one still in flight, so lastSetSleep ends up as
		// sd.date.
		service.uploadSleepData(null);	// what a reconnect does
		await(() -> new Config(app()).getLastSetSleep() == sd.date);

		long start = 1709632800000L;	// 2024-03-05 10:00 GMT
		service.onPedometerData(AnywayBracelet.DATA_SYNC_FINISHED, start, new int[] {5, 7});
		service.onPedometerData(AnywayBracelet.DATA_SYNC_EMPTY, start, new int[] {-1});
		// Two five-minute values after start: 10:00 + 2 × 5 min, i.e. start + 600000 ms.
		await(() -> new Config(app()).getNetworkLastSync() == start + 10 * 60 * 1000L);
		int shown = ShadowToast.shownToastCount();
		// Only runs the looper for 500 ms; the check after it is that the empty sync adds no
		// toast.
		AppHost.await(500, () -> false);
		assertEquals(shown, ShadowToast.shownToastCount());
	}
}
