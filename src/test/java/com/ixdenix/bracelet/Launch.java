package com.ixdenix.bracelet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdenix.bracelet.register.RegisterAndLoginActivity;
import com.ixdenix.util.Config;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (mvn test -Dtest=Launch): starts the launcher activity as Android would,
 * follows the screens it opens, prints the texts of the one that stays and saves it as a PNG under
 * target/. -Dhelp.seen=true starts past the help pages (as if they had been seen). With -Demail and
 * -Dpassword it signs in on the login screen (-Dregister=true: registers that account first) and
 * follows on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		AppHost.startService();
		if (Boolean.getBoolean("help.seen")) {
			new Config(AppHost.app()).setLastVersion();
		}
		Intent intent = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
		Activity screen = follow(intent);
		String email = System.getProperty("email");
		String password = System.getProperty("password");
		if (screen instanceof RegisterAndLoginActivity && email != null && password != null) {
			screen = signIn(screen, email, password, Boolean.getBoolean("register"));
		}
		show(screen);
	}

	/** Types the account into the register panel or the login panel, confirms, waits for the server. */
	private static Activity signIn(Activity screen, String email, String password, boolean register) throws Exception {
		if (register) {
			type(screen, R.id.email_et, email);
			type(screen, R.id.password_one_et, password);
			type(screen, R.id.password_two_et, password);
		} else {
			screen.findViewById(R.id.login_ly).performClick();
			AppHost.idleFor(2000);
			type(screen, R.id.email_login_et, email);
			type(screen, R.id.password_login_et, password);
		}
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(register ? R.id.confirm_btn_password : R.id.confirm_btn_login).performClick();
		ServerRule.await(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
		if (ShadowToast.shownToastCount() > toasts) {
			System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
			return screen;
		}
		return follow(shadowOf(AppHost.app()).getNextStartedActivity());
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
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
		// a password field shows dots on screen, so it is not printed either
		if (view instanceof TextView && ((TextView) view).getText().length() > 0
				&& !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod)) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
