package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.ixdenix.util.Config;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen of a signed-in user, and taps on its alerts page (tab 2) and settings list (tab 3). */
public final class MainScreen {
	private MainScreen() {
	}

	/** Main screen on the given tab (after AppHost.startService()), with its controller. */
	public static ActivityController<MainActivity> start(int tab) {
		new Config(app()).setLastVersion();
		new Config(app()).saveTokenAndId("token", "1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		main.get().onTabChange(tab);
		idle();
		return main;
	}

	public static MainActivity open(int tab) {
		return start(tab).get();
	}

	public static PreferenceFragment prefs(MainActivity main) {
		return (PreferenceFragment) main.getFragmentManager().findFragmentByTag("pref");
	}

	/** Taps the row of a preference on the alerts page. */
	public static void tap(MainActivity main, String key) {
		PreferenceFragment prefs = prefs(main);
		ListView list = (ListView) prefs.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == prefs.findPreference(key)) {
				click(list, i);
				return;
			}
		}
		throw new AssertionError(key + " not shown");
	}

	/** Taps a row of the settings list. */
	public static void tapSetting(MainActivity main, int row) {
		click((ListView) main.getFragmentManager().findFragmentByTag("setting").getView(), row);
	}

	private static void click(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** Builds the screen the app asked for last, checking its class. */
	public static <T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
