/*
 * Drives the tool screens behind the alerts page and the settings list with a bracelet connected
 * through the app's service: battery, about, reset, mall links, help and camera. Each test opens
 * the main screen on a page, taps a preference or settings row, and takes the started activity
 * from MainScreen.next. It then checks views, started intents, bracelet commands or stored data.
 * The camera tests seed Robolectric's camera shadow with camera infos and a max zoom, call the
 * surface callbacks by hand, and read the activity's private camera field by reflection;
 * PlainCamera replaces that shadow for one test.
 */
package com.ixdenix.bracelet.settings;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static com.ixdenix.bracelet.AppHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdenix.bracelet.AppHost;
import com.ixdenix.bracelet.Bracelet;
import com.ixdenix.bracelet.ImuManagerService;
import com.ixdenix.bracelet.MainActivity;
import com.ixdenix.bracelet.MainScreen;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.register.RegisterAndLoginActivity;
import com.ixdenix.imu.database.CallLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;
import com.lannevel.pripheral.AnywayEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** The tool screens reached from the alerts page and the settings list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Kept so tests can set the level the bracelet reports and read the commands the app sent.
	 */
	private Bracelet bracelet;

	@Before
	public void connectedBracelet() {
		ImuManagerService service = AppHost.startService();
		bracelet = new Bracelet();
		service.connectBleDevice(bracelet.peripheral.getDevice());
		idle();
	}

	@Test
	public void batteryScreenShowsTheBraceletsLevel() {
		// Set before the page opens, so the battery screen reads 45.
		bracelet.battery = 45;
		MainActivity main = MainScreen.open(2);
		MainScreen.tap(main, "pref_battery");
		Activity battery = MainScreen.next(BatteryActivity.class);
		idle();
		assertEquals("45%", ((TextView) battery.findViewById(R.id.battery_tv)).getText().toString());
		ImageView icon = (ImageView) battery.findViewById(R.id.battery_iv);
		assertEquals(R.drawable.battery_60, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutScreenShowsTheFirmwareVersion() {
		// Row 4 of the settings page opens the about screen, which must append the bracelet's
		// firmware version to the about text.
		MainScreen.tapSetting(MainScreen.open(3), 4);
		Activity about = MainScreen.next(AboutImuActivity.class);
		idle();
		assertEquals(app().getString(R.string.about_imu) + "\nFirmware version: V1.2",
				((TextView) about.findViewById(R.id.about)).getText().toString());
	}

	@Test
	public void resetClearsTheBraceletAndEverythingStoredThenStartsOver() {
		// Data is seeded in two of the stores the reset must clear: a call filter number and a
		// named Person.
		CallLog.addContact(app(), "5550");
		Person person = new Person();
		person.name = "Ann";
		person.saveToPreference(app());
		MainScreen.tapSetting(MainScreen.open(3), 3);
		Activity reset = MainScreen.next(ResetBraceletActivity.class);
		idle();
		reset.findViewById(R.id.reset_btn).performClick();
		// The reset runs only after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The reset must send one clear command, drop the connection, empty the device detail,
		// token, person and call filter, and finish. It then starts a screen with a reset extra
		// that leads from MainActivity on to RegisterAndLoginActivity.
		assertEquals(1, bracelet.sent(AnywayEvent.CMD_CLEAR).size());
		assertFalse(bracelet.peripheral.isConnected());
		assertEquals("", new Config(app()).getDeviceDetail());
		assertEquals("", new Config(app()).getToken());
		assertEquals("", Person.getPersonFromPreference(app()).name);
		assertFalse(CallLog.hasNumber(app(), "5550"));
		assertTrue(reset.isFinishing());
		assertTrue(shadowOf(app()).peekNextStartedActivity().getBooleanExtra("reset", false));
		MainScreen.next(MainActivity.class);
		MainScreen.next(RegisterAndLoginActivity.class);
	}

	@Test
	public void mallRowsOpenTheirShops() {
		MainScreen.tapSetting(MainScreen.open(3), 1);
		Activity mall = MainScreen.next(ImuMallActivity.class);
		String[] opened = new String[4];
		int[] rows = {R.id.mall_ly_tm, R.id.mall_ly_jd, R.id.mall_ly_hx, R.id.mall_ly_diy};
		for (int i = 0; i < 4; i++) {
			mall.findViewById(rows[i]).performClick();
			// getNextStartedActivity consumes each intent, so every row is checked against the
			// intent its own click started.
			Intent view = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			opened[i] = view.getDataString();
		}
		assertEquals(Arrays.asList("http://tmall-store.example/", "http://jd-store.example/shop/index.html",
				"http://www.brand-site.example/", "http://www.diy-site.example/"), Arrays.asList(opened));
	}

	@Test
	public void helpFromSettingsTurnsPagesAndBackCloses() {
		MainScreen.tapSetting(MainScreen.open(3), 2);
		Activity help = MainScreen.next(HelpActivity.class);
		// Three touch events swipe from x 280 to x 80; 600 ms of looper time lets the page change
		// settle before the second page's image is checked.
		long t = SystemClock.uptimeMillis();
		help.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
		help.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 200, 0));
		help.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 200, 0));
		idleFor(600);
		ImageView page = (ImageView) help.findViewById(R.id.help_img_2);
		assertEquals(R.drawable.help8_2, shadowOf(page.getDrawable()).getCreatedFromResId());

		// Back must close help without starting another screen.
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/**
	 * The field holds the activity's current camera, which changes on a switch, so callers fetch
	 * it again after each switch.
	 */
	private static Camera camera(CameraActivity screen) throws Exception {
		Field field = CameraActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(screen);
	}

	/** Focuses as the camera would, then waits for the picture's file to be saved and scanned. */
	private static File shoot(CameraActivity screen, int shots) throws Exception {
		Camera camera = camera(screen);
		// Calls the pending autofocus callback as if focus succeeded, which lets the activity go
		// on to take the picture.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// The broadcast list is read live, so the wait sees scans added while it runs.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		View shutter = screen.findViewById(R.id.shutter);
		// Waits up to 5 s for the shots-th scan broadcast and a re-enabled shutter; with shots 2,
		// the second picture must have been scanned.
		AppHost.await(5000, () -> scans(sent) >= shots && shutter.isEnabled());
		assertEquals(shots, scans(sent));
		assertTrue("ready for the next picture", shutter.isEnabled());
		// The last broadcast's data path names the saved picture's file.
		return new File(sent.get(sent.size() - 1).getData().getPath());
	}

	private static int scans(List<Intent> sent) {
		int n = 0;
		// Iterates over a copy, so broadcasts added while counting cannot disturb the loop.
		for (Intent i : new ArrayList<Intent>(sent)) {
			n += Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void cameraShootsFromItsShutterAndTheBraceletKeySwitchesAndZooms() throws Exception {
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		CameraInfo front = new CameraInfo();
		front.facing = CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// Each camera's parameters get a max zoom of 4 before the activity opens it.
		for (int id = 0; id < 2; id++) {
			Camera camera = Camera.open(id);
			camera.getParameters().set("max-zoom", 4);
			camera.release();
		}
		MainScreen.tap(MainScreen.open(2), "pref_camera");
		CameraActivity screen = MainScreen.next(CameraActivity.class);
		idle();
		SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surface);
		SurfaceHolder holder = surface.getHolder();
		// The fake holder makes no surface itself; each registered callback is told the surface
		// was created and then sized 480 by 800.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		}
		assertTrue(shadowOf(camera(screen)).isPreviewing());

		screen.findViewById(R.id.shutter).performClick();
		File picture = shoot(screen, 1);
		assertTrue(picture.getName().endsWith(".jpg") && picture.exists());
		// This bracelet event must take a second picture, as the shutter button did.
		bracelet.send(2, 1);
		idle();
		shoot(screen, 2);

		// The position button switches to camera 1 and must restart the preview on it.
		screen.findViewById(R.id.position).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera(screen)).isPreviewing());
		int zoom = camera(screen).getParameters().getZoom();
		// zoomout raises the zoom by one step and zoomin takes it back.
		screen.findViewById(R.id.zoomout).performClick();
		assertEquals(zoom + 1, camera(screen).getParameters().getZoom());
		screen.findViewById(R.id.zoomin).performClick();
		assertEquals(zoom, camera(screen).getParameters().getZoom());

		screen.findViewById(R.id.gallery).performClick();
		Intent gallery = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
	}

	/** A camera as many devices have it: no smooth zoom, and no preview size change while previewing. */
	@Implements(Camera.class)
	public static class PlainCamera extends ShadowCamera {
		/**
		 * The preview size from the last accepted setParameters; null until the first call.
		 */
		private String size;

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			// Setting the same size passes even while previewing, so other parameters may still
			// change then.
			if (isPreviewing() && !params.get("preview-size").equals(size)) {
				throw new RuntimeException("setParameters failed");
			}
			size = params.get("preview-size");
			super.setParameters(params);
		}

		@Implementation
		protected void startSmoothZoom(int value) {
			throw new RuntimeException("start smooth zoom failed");
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = PlainCamera.class)
	public void cameraWithoutSmoothZoomPreviewsAtTheSurfacesSizeAndZooms() throws Exception {
		ShadowCamera.addCameraInfo(0, new CameraInfo());
		Camera device = Camera.open(0);
		device.getParameters().set("max-zoom", 4);
		device.release();
		CameraActivity screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
		SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surface);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 240, 320);
		}
		assertTrue(shadowOf(camera(screen)).isPreviewing());
		assertEquals(320, camera(screen).getParameters().getPreviewSize().width);
		screen.findViewById(R.id.zoomout).performClick();
		assertEquals(2, camera(screen).getParameters().getZoom());
	}
}
