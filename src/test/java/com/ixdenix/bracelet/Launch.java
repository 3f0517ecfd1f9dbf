package com.ixdenix.bracelet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn test -Dtest=Launch): starts the launcher activity as Android would,
 * follows the screens it opens, prints the texts of the one that stays and saves it as a PNG under
 * target/. With -Demail and -Dpassword it signs in on the login screen and follows on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		AppHost.startService();
		Intent intent = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
		Activity screen = follow(intent);
		show(screen);
	}

	/** Starts each screen the last one asked for, until one stays. */
	static Activity follow(Intent intent) throws Exception {
		Activity screen = null;
		while (intent != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			screen = Robolectric.buildActivity(cls, intent).setup().get();
			AppHost.idle();
			intent = shadowOf(AppHost.app()).getNextStartedActivity();
		}
		return screen;
	}

	static void show(Activity screen) throws Exception {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "screen-" + screen.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + png.getPath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
