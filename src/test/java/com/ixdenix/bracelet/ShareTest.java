/*
 * For the sport page (tab 0) and the sleep page (tab 1), opens the main screen, taps the title
 * bar's right button and builds the ShareActivity it starts. It then checks the saved PNG and the
 * preview's size. It also checks the send intent that the share button wraps in a chooser,
 * including its readable content Uri, subject and body.
 */
package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing the sport or sleep page's screenshot. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void pageSnapshotIsShownAndSentAsAnImage() throws Exception {
		AppHost.startService();
		int[] subjects = {R.string.share_title_string_sport, R.string.share_title_string_sleep};
		for (int page = 0; page < 2; page++) {
			MainActivity main = MainScreen.open(page);
			View content = main.findViewById(android.R.id.content);
			ShareActivity share = (ShareActivity) Pages.open(main, page, R.id.nav_right, ShareActivity.class);
			Intent intent = share.getIntent();
			// The share type extra carries the page index, 0 or 1.
			assertEquals(page, intent.getIntExtra(app().getString(R.string.share_type), -1));
			// The image extra holds a file name that is resolved under the app's files directory.
			File png = new File(app().getFilesDir(), intent.getStringExtra(app().getString(R.string.share_image_uri_key)));
			assertTrue(png.length() > 0);

			ScrollView scroll = (ScrollView) share.findViewById(R.id.share_scroll);
			Bitmap shown = ((BitmapDrawable) ((ImageView) scroll.getChildAt(0)).getDrawable()).getBitmap();
			// A preview the size of the content view shows that the whole content area was
			// captured.
			assertEquals(content.getWidth(), shown.getWidth());
			assertEquals(content.getHeight(), shown.getHeight());

			share.findViewById(R.id.share_to).performClick();
			Intent chooser = shadowOf(share).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("image/png", send.getType());
			// the private file reaches the receiving app through a content Uri that grants reading it
			Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("content", stream.getScheme());
			assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			// Bytes read through the content resolver must match the saved file exactly.
			try (InputStream in = share.getContentResolver().openInputStream(stream)) {
				assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
			}
			// The subject string depends on the page, while the body text is the same for both.
			assertEquals(app().getString(subjects[page]), send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(app().getString(R.string.share_body_string), send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
