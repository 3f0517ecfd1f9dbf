/*
 * Tests the step-goal screen opened from the sport page with the service running. The field first
 * shows 10000. Empty and "0" entries each raise the invalid-goal dialog, keep the screen open, and
 * leave Config at 10000. Entering 8000 stores it and finishes the screen. After the main activity
 * is paused and resumed, the sport page shows the new goal. confirm() types a value, clicks
 * confirm and lets queued work run, so the checks that follow see the result.
 */
package com.ixdenix.bracelet.sport;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdenix.bracelet.AppHost;
import com.ixdenix.bracelet.MainActivity;
import com.ixdenix.bracelet.MainScreen;
import com.ixdenix.bracelet.Pages;
import com.ixdenix.bracelet.R;
import com.ixdenix.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The step goal, set from the sport page. */
@RunWith(RobolectricTestRunner.class)
public class SportSettingTest {

	private static void confirm(Activity screen, String goal) {
		((EditText) screen.findViewById(R.id.data)).setText(goal);
		screen.findViewById(R.id.confirm).performClick();
		idle();
	}

	@Test
	public void goalIsStoredAndShownOnTheSportPageEmptyOrZeroIsRefused() throws Exception {
		AppHost.startService();
		ActivityController<MainActivity> main = MainScreen.start(0);
		Activity screen = Pages.open(main.get(), 0, R.id.nav_center_left, SportSettingActivity.class);
		assertEquals("10000", ((EditText) screen.findViewById(R.id.data)).getText().toString());

		// Both refused entries are checked the same way, so neither may change the stored goal.
		for (String bad : new String[] {"", "0"}) {
			confirm(screen, bad);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(app().getString(R.string.goal_invalid), shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
			assertFalse(screen.isFinishing());
			assertEquals(10000, new Config(app()).getGoal());
		}

		confirm(screen, "8000");
		assertTrue(screen.isFinishing());
		assertEquals(8000, new Config(app()).getGoal());

		// back on the sport page, its goal track shows the new goal
		main.pause().resume();
		TextView goal = (TextView) main.get().getFragmentManager().findFragmentByTag("sport").getView()
				.findViewById(R.id.data);
		AppHost.await(5000, () -> "8000".equals(goal.getText().toString()));
		assertEquals("8000", goal.getText().toString());
	}
}
