/*
 * Checks the personal-data screen that settings row 0 opens. Its form is filled from the Person
 * stored in preferences. Saving sends the form to the account server, and it is stored locally
 * only when the server accepts it. open() starts the service, signs in, and stores a Person with a
 * name, email and age. It then builds the activity from the intent ServerRule.settingsRow(0)
 * returns, after checking that intent targets PersonalActivity.
 */
package com.ixdenix.bracelet.settings;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.ixdenix.bracelet.AppHost;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.ServerRule;
import com.ixdenix.util.Person;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Personal data, opened from the settings list, saved to the account server and kept locally. */
@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {
	private static final String EMAIL = "ann@example.com";
	/**
	 * Each test instance gets its own rule; the tests read the saved account back through
	 * rule.server.
	 */
	@Rule
	public ServerRule rule = new ServerRule();
	private PersonalActivity screen;

	@Before
	public void open() throws Exception {
		AppHost.startService();
		// Signing in comes before the screen is built, so the save has an account on the server to
		// update.
		rule.signIn(EMAIL, "secret");
		Person person = new Person();
		person.name = "Ann";
		person.email = EMAIL;
		person.age = 31;
		person.saveToPreference(app());
		Intent intent = ServerRule.settingsRow(0);
		assertEquals(PersonalActivity.class.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	@Test
	public void formShowsTheStoredPersonAndSaveSendsAndStoresIt() throws Exception {
		assertEquals("Ann", text(R.id.person_name_et));
		assertEquals("31", text(R.id.person_age_et));
		// Height was never set, so its field is empty rather than showing -1.
		assertEquals("", text(R.id.person_height_et));
		assertEquals(EMAIL, text(R.id.person_email_et));

		type(R.id.person_height_et, "170");
		type(R.id.person_where_et, "Lyon");
		screen.findViewById(R.id.female).performClick();
		screen.findViewById(R.id.nav_right).performClick();
		// The screen finishes only after a successful save, as the next test confirms, so this
		// wait ends once the upload has been accepted.
		await(screen::isFinishing);

		Map<String, String> user = rule.server.user(EMAIL);
		assertEquals("Ann", user.get("name"));
		assertEquals("31", user.get("age"));
		assertEquals("170", user.get("height"));
		// Tapping female gives gender 1 on both sides. The server holds every value as a string,
		// while the stored Person keeps height and gender as ints.
		assertEquals("1", user.get("gender"));
		assertEquals("Lyon", user.get("city"));
		Person stored = Person.getPersonFromPreference(app());
		assertEquals(170, stored.height);
		assertEquals(1, stored.gender);
		assertEquals("Lyon", stored.city);
	}

	@Test
	public void dataTheServerRejectsIsNotStored() throws Exception {
		// An invalid email makes the server reject the whole update, so the height typed with it
		// may reach neither the server nor preferences.
		type(R.id.person_email_et, "not an address");
		type(R.id.person_height_et, "170");
		int shown = ShadowToast.shownToastCount();
		screen.findViewById(R.id.nav_right).performClick();
		await(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(app().getString(R.string.data_upload_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// -1 is the stored Person's height when none was ever set; the server keeps an empty
		// string for it.
		assertEquals(-1, Person.getPersonFromPreference(app()).height);
		assertEquals("", rule.server.user(EMAIL).get("height"));
	}
}
