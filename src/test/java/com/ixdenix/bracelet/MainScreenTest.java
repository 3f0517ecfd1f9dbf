/*
 * Tests a signed-in main screen under Robolectric. The setup stores the last-version mark and a
 * token before MainActivity is built, so it shows its own pages instead of starting another
 * screen. The tests check that leftward drags on the TabRing step through the four page fragments
 * and wrap around, that the ring's indicator still draws once its background is removed, and that
 * settings rows start their screens. shownPage finds the one tagged fragment that is not hidden.
 */
package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static com.ixdenix.bracelet.AppHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixdenix.bracelet.settings.AboutImuActivity;
import com.ixdenix.bracelet.settings.HelpActivity;
import com.ixdenix.bracelet.settings.ImuMallActivity;
import com.ixdenix.bracelet.settings.PersonalActivity;
import com.ixdenix.bracelet.settings.ResetBraceletActivity;
import com.ixdenix.util.Config;
import com.ixdenix.widget.TabRing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main screen: a later run with a token lands on it; the ring switches its four pages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity main;

	@Before
	public void signedIn() {
		AppHost.startService();
		// StartTest shows that without this mark and a stored token, a start opens the help pages
		// or the login screen; ringSwitchesTheFourPagesInTurn asserts that no activity was
		// started.
		new Config(app()).setLastVersion();
		new Config(app()).saveTokenAndId("token", "7");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the main looper so that work posted during setup has finished before any view is
		// read.
		idle();
	}

	/**
	 * Drags from x 250 to x 50 over 100 ms at half the ring's height; the one second of idle time
	 * lets the page switch finish.
	 */
	private void dragRingLeft(TabRing ring) {
		long t = SystemClock.uptimeMillis();
		float y = ring.getHeight() / 2f;
		ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y, 0));
		idleFor(1000);
	}

	private String shownPage() {
		String shown = null;
		for (String tag : new String[] { "sport", "sleep", "pref", "setting" }) {
			Fragment page = main.getFragmentManager().findFragmentByTag(tag);
			// All four tags must have a fragment, because a null lookup throws
			// NullPointerException here.
			if (!page.isHidden()) {
				// Fails if an earlier tag was already visible; if no page is visible, null is
				// returned.
				assertNull("one page at a time", shown);
				shown = tag;
			}
		}
		return shown;
	}

	@Test
	public void ringSwitchesTheFourPagesInTurn() {
		assertFalse(main.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		TabRing ring = (TabRing) main.findViewById(R.id.ring);
		assertEquals(View.VISIBLE, ring.getChildAt(0).getVisibility());
		// A positive width shows that layout has run and the first child was actually measured.
		assertTrue(ring.getChildAt(0).getWidth() > 0);
		assertEquals("sport", shownPage());

		// The sequence starts after sport, so the fourth drag returns to it; at i = 3 the expected
		// tab is (3 + 1) % 4 = 0.
		String[] order = { "sleep", "pref", "setting", "sport" };
		for (int i = 0; i < order.length; i++) {
			dragRingLeft(ring);
			assertEquals(order[i], shownPage());
			assertEquals((i + 1) % 4, ring.getCurrentTab());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ringWithoutBackgroundDrawsItsIndicator() {
		TabRing ring = (TabRing) main.findViewById(R.id.ring);
		ring.setBackground(null);
		View root = ring.getRootView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// the indicator's mark sits at the bottom centre, where the screen's own colour shows without it
		int[] at = new int[2];
		ring.getLocationInWindow(at);
		// Samples the ring's horizontal centre, four pixels above its bottom edge, in window
		// coordinates.
		int pixel = shot.getPixel(at[0] + ring.getWidth() / 2, at[1] + ring.getHeight() - 4);
		assertNotEquals(app().getColor(R.color.title_background), pixel);
	}

	@Test
	public void settingsListOpensEachOfItsScreens() {
		main.onTabChange(3);
		idle();
		ListView list = (ListView) main.findViewById(R.id.setting_listview);
		// The adapter has six rows, but only the first five are tapped and checked against a
		// screen class.
		assertEquals(6, list.getAdapter().getCount());
		Class<?>[] screens = { PersonalActivity.class, ImuMallActivity.class, HelpActivity.class,
				ResetBraceletActivity.class, AboutImuActivity.class };
		for (int i = 0; i < screens.length; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			// Reads the intent the activity itself started, in tap order.
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
		}
	}
}
