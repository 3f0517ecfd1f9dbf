package com.ixdenix.bracelet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.RingtoneManager;
import android.os.Looper;

import com.samsung.android.sdk.bt.gatt.Peripheral;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does for the tests what Android does for the app and Robolectric leaves out: creates the
 * service that startService and bindService name, and hands its binder to bindService.
 */
public final class AppHost {
	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** An empty air, then the real ImuManagerService, created and bindable. */
	public static ImuManagerService startService() {
		Peripheral.reset();
		// the phone's alarm sound, which the service rings
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ImuManagerService service = Robolectric.buildService(ImuManagerService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), ImuManagerService.class), service.onBind(null));
		idle();
		return service;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper in short sleeps until done holds or maxMillis have passed, for work that
	 * other threads post to it; whether done holds.
	 */
	public static boolean await(long maxMillis, BooleanSupplier done) {
		try {
			for (long waited = 0; waited < maxMillis && !done.getAsBoolean(); waited += 25) {
				Thread.sleep(25);
				idle();
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return done.getAsBoolean();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
