package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.idleFor;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The main screen's sport and sleep pages, the screens their buttons open, and their bar charts. */
public final class Pages {
	private Pages() {
	}

	/** Taps a button of the page's title bar and starts the screen it asks for. */
	public static Activity open(MainActivity main, int tab, int button, Class<? extends Activity> expected) {
		main.getFragmentManager().findFragmentByTag(tab == 0 ? "sport" : "sleep").getView().findViewById(button)
				.performClick();
		Activity screen = MainScreen.next(expected);
		settle();
		return screen;
	}

	/** Until the query dialog has gone (the worker thread posted its result), then the animations. */
	public static void settle() {
		AppHost.idle();
		AppHost.await(30000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing();
		});
		idleFor(1000);
	}

	/** The values of the bars the chart draws. */
	public static float[] bars(Activity screen) {
		List<?> points = ReflectionHelpers.getField(screen.findViewById(R.id.bar_view), "pointDataList");
		float[] b = new float[points.size()];
		for (int i = 0; i < b.length; i++) {
			b[i] = ReflectionHelpers.<Float>getField(points.get(i), "count");
		}
		return b;
	}

	/** The figure of one of the three total blocks (step, kilometer, calories). */
	public static String total(Activity screen, int block) {
		return ((TextView) screen.findViewById(block).findViewById(R.id.data)).getText().toString();
	}

	/** A finger across the chart: to the right shows earlier, to the left later. */
	public static void swipe(Activity screen, boolean toRight) {
		View v = screen.findViewById(R.id.bar_view);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, toRight ? 20 : 300, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toRight ? 300 : 20, 50, 0));
		settle();
	}

	/**
	 * Taps the tab next, which swaps out the shown fragment, then runs that fragment's query as its
	 * thread would when the user has left the tab before it ran; the fragment left.
	 */
	public static Fragment queryAfterLeaving(Activity screen, int next) throws Exception {
		Fragment left = screen.getFragmentManager().findFragmentById(R.id.cuntom_fragment);
		screen.findViewById(next).performClick();
		settle();
		Class<? extends Thread> query = Class.forName(left.getClass().getName() + "$QueryThread").asSubclass(Thread.class);
		ReflectionHelpers.callConstructor(query, ClassParameter.from(left.getClass(), left)).run();
		settle();
		return left;
	}
}
