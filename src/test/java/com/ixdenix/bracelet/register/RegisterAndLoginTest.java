/*
 * Drives the register-and-login activity under Robolectric. It types into the fields, clicks the
 * buttons, then checks the toasts, the next started activity, and what the account server and
 * Config hold afterward. Each test gets a new ServerRule from its own instance and a freshly built
 * activity from open(), which starts the app's service first. The helpers build on each other:
 * register() only fills the three register fields, click() presses and then advances the looper
 * two seconds, message() wraps click() and returns the toast that appeared after it, and
 * awaitStarted() checks that the screen handed over to another activity and finished.
 */
package com.ixdenix.bracelet.register;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idleFor;
import static com.ixdenix.bracelet.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixdenix.bracelet.AppHost;
import com.ixdenix.bracelet.MainActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.ServerRule;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The register, login and forgotten-password panels against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndLoginTest {
	private static final String EMAIL = "ann@example.com";
	/**
	 * JUnit creates one test instance per test method, so each test builds its own ServerRule;
	 * accounts are seeded and inspected through rule.server.
	 */
	@Rule
	public ServerRule rule = new ServerRule();
	private Activity screen;

	@Before
	public void open() {
		// The service is started before the activity is built, so the activity is created and
		// resumed with the service already running.
		AppHost.startService();
		screen = Robolectric.buildActivity(RegisterAndLoginActivity.class).setup().get();
	}

	/**
	 * Sets the text directly on the view found by id; the id must belong to a TextView or a
	 * subclass, or the cast fails.
	 */
	private void type(int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Two seconds of looper time let work the click posted with a delay of up to that long run
		// before the next step.
		idleFor(2000);
	}

	/** Presses confirm and waits for the message it shows (a toast). */
	private String message(int confirm) throws InterruptedException {
		// The count is read before the click, so a toast already shown in the same test, even with
		// the same text, cannot satisfy the wait; with two toasts already shown, the wait needs a
		// third.
		int shown = ShadowToast.shownToastCount();
		click(confirm);
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Leaves the press to the caller, so a test can fill the form and then choose between click()
	 * and message().
	 */
	private void register(String email, String password, String again) {
		type(R.id.email_et, email);
		type(R.id.password_one_et, password);
		type(R.id.password_two_et, again);
	}

	private void awaitStarted(Class<? extends Activity> next) throws InterruptedException {
		// Peeking leaves the intent queued so the next line can consume it with
		// getNextStartedActivity; the start may come only after a server reply, hence the wait.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(next.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Finishing as well as starting means the new screen replaces this one rather than opening
		// on top of it.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void registerCreatesTheAccountLogsInAndOpensTheConnectionScreen() throws Exception {
		register(EMAIL, "secret", "secret");
		click(R.id.confirm_btn_password);
		awaitStarted(ConnectionActivity.class);
		assertNotNull(rule.server.user(EMAIL));
		assertTrue(rule.server.signedIn(EMAIL));
		// Only the length of the token Config holds after login is fixed here, 32 characters, not
		// its value.
		assertEquals(32, new Config(app()).getToken().length());
	}

	@Test
	public void anEmailWithAHyphenInItsDomainRegisters() throws Exception {
		// A hyphen in the domain part must pass the address check that rejects the dotless domain
		// in the next test.
		register("ann@mail-box.example.com", "secret", "secret");
		click(R.id.confirm_btn_password);
		awaitStarted(ConnectionActivity.class);
		assertTrue(rule.server.signedIn("ann@mail-box.example.com"));
	}

	@Test
	public void registerShowsEachInputErrorAndATakenEmail() throws Exception {
		// Each case overwrites the previous one and must produce exactly its own message: an empty
		// confirmation, passwords differing only in case, a domain with no dot, then an address
		// the server already holds.
		register(EMAIL, "secret", "");
		assertEquals(app().getString(R.string.err_empty_field), message(R.id.confirm_btn_password));
		register(EMAIL, "secret", "secreT");
		assertEquals(app().getString(R.string.err_identify_password), message(R.id.confirm_btn_password));
		register("ann@example", "secret", "secret");
		assertEquals(app().getString(R.string.err_email_addr), message(R.id.confirm_btn_password));
		// The account is added only now, so none of the earlier cases could have failed for a
		// taken email.
		rule.server.addUser(EMAIL, "other");
		register(EMAIL, "secret", "secret");
		assertEquals(app().getString(R.string.err_email_exist), message(R.id.confirm_btn_password));
		// No failed attempt may have started another screen.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void loginStoresTokenIdAndPersonFromTheReply() throws Exception {
		// addUser returns the account's server id, which login must store in Config as its decimal
		// string.
		int id = rule.server.addUser(EMAIL, "secret");
		// login_ly switches the screen from the register panel to the login panel.
		click(R.id.login_ly);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_login).getVisibility());
		type(R.id.email_login_et, EMAIL);
		type(R.id.password_login_et, "secret");
		click(R.id.confirm_btn_login);
		awaitStarted(ConnectionActivity.class);
		assertEquals(String.valueOf(id), new Config(app()).getUserId());
		assertTrue(rule.server.signedIn(EMAIL));
		Person person = Person.getPersonFromPreference(app());
		assertEquals(EMAIL, person.email);
		// The stored Person has an age of -1, since the account was created without one.
		assertEquals(-1, person.age);
	}

	@Test
	public void loginShowsBadPasswordAndUnknownEmail() throws Exception {
		rule.server.addUser(EMAIL, "secret");
		click(R.id.login_ly);
		type(R.id.email_login_et, EMAIL);
		type(R.id.password_login_et, "wrong");
		// A wrong password for a known address and an unknown address give different messages; the
		// password field still holds the wrong password for the second try.
		assertEquals(app().getString(R.string.err_invalid_login), message(R.id.confirm_btn_login));
		type(R.id.email_login_et, "bob@example.com");
		assertEquals(app().getString(R.string.err_email_not_exist), message(R.id.confirm_btn_login));
		// Neither failure may leave a token; an empty string means none is stored.
		assertEquals("", new Config(app()).getToken());
	}

	@Test
	public void forgottenPasswordAsksTheServerAndReturnsToLogin() throws Exception {
		rule.server.addUser(EMAIL, "secret");
		click(R.id.login_ly);
		click(R.id.forget_btn);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_forgetpw).getVisibility());
		type(R.id.email_forget_et, EMAIL);
		click(R.id.confirm_btn_forgotpw);
		// The server must receive exactly one reset request. Then the forgotten-password panel
		// hides and, after two more seconds, the login panel is visible again.
		await(() -> rule.server.resetRequests(EMAIL) == 1);
		await(() -> screen.findViewById(R.id.panel_forgetpw).getVisibility() == View.GONE);
		idleFor(2000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_login).getVisibility());
	}

	@Test
	public void noPairGoesToTheMainScreenWithoutABracelet() {
		// The connection screen is built directly here, without going through register or login.
		Activity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
		AppHost.idle();
		connection.findViewById(R.id.nopair_btn).performClick();
		Intent main = shadowOf(connection).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(connection.isFinishing());
		// Skipping pairing leaves no device detail stored.
		assertEquals("", new Config(app()).getDeviceDetail());
	}
}
