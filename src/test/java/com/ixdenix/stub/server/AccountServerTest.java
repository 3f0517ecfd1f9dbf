package com.ixdenix.stub.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.backend.ImuServiceClient;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.util.Person;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Calendar;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The real ImuServiceClient against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
	private static final String EMAIL = "ann@example.com";
	private AccountServer server;
	private String mServerSetting;

	@Before
	public void start() throws Exception {
		server = AccountServer.start(0);
		mServerSetting = System.getProperty("imu.server");
		System.setProperty("imu.server", "http://127.0.0.1:" + server.getPort() + "/");
	}

	@After
	public void stop() {
		server.stop();
		System.setProperty("imu.server", mServerSetting);
	}

	/** Sends one request and waits (bounded) until its handler has run on the main looper. */
	private static JSONObject call(Consumer<JsonHttpResponseHandler> request) throws Exception {
		Object[] reply = new Object[1];
		request.accept(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, JSONObject json) {
				reply[0] = json;
			}

			@Override
			public void onFailure(int status, Throwable t, JSONObject json) {
				reply[0] = t;
			}
		});
		for (int i = 0; i < 200 && reply[0] == null; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		if (reply[0] instanceof Throwable) {
			throw new AssertionError("request failed", (Throwable) reply[0]);
		}
		assertNotNull("no reply", reply[0]);
		return (JSONObject) reply[0];
	}

	private static int errorOf(JSONObject reply) {
		assertFalse(reply.toString(), ImuServiceClient.analyzeResult(reply));
		return ImuServiceClient.getErrorStringId(reply);
	}

	@Test
	public void registerLoginUpdateUploadLogout() throws Exception {
		assertTrue(ImuServiceClient.analyzeResult(call(h -> ImuServiceClient.register(EMAIL, "secret", h))));
		JSONObject login = call(h -> ImuServiceClient.login(EMAIL, "secret", h));
		assertTrue(ImuServiceClient.analyzeResult(login));
		Person person = ImuServiceClient.getPersonalInfo(login);
		assertEquals(EMAIL, person.email);
		assertEquals(-1, person.age);
		ImuServiceClient.setAuthToken(ImuServiceClient.getAuthToken(login));
		ImuServiceClient.setUserId(ImuServiceClient.getUserId(login));

		person.name = "Ann";
		person.gender = 1;
		person.age = 31;
		person.height = 165;
		person.city = "Lyon";
		Person stored = ImuServiceClient.getPersonalInfo(call(h -> ImuServiceClient.updateUserInformation(person, h)));
		assertEquals("Ann", stored.name);
		assertEquals(31, stored.age);
		assertEquals(-1, stored.weight);
		assertEquals("165", server.user(EMAIL).get("height"));
		assertEquals("1", server.user(EMAIL).get("gender"));

		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.MARCH, 5, 10, 0, 0);
		assertTrue(ImuServiceClient.analyzeResult(call(h -> ImuServiceClient.uploadSportData("1234", cal, new int[] {12, 0, 340}, h))));
		assertArrayEquals(new int[] {12, 0, 340}, server.steps(EMAIL).get("2024-3-5 10:00:00.000000"));

		SleepData sleep = new SleepData();
		sleep.date = cal.getTimeInMillis();
		sleep.sleepHour = 22;
		sleep.sleepMinute = 30;
		sleep.wakeHour = 7;
		assertTrue(ImuServiceClient.analyzeResult(call(h -> ImuServiceClient.uploadSleepSettings(sleep, h))));
		assertArrayEquals(new String[] {"22:30:00", "07:00:00"}, server.sleepSettings(EMAIL).get("2024-3-5"));

		assertTrue(ImuServiceClient.analyzeResult(call(ImuServiceClient::logout)));
		assertEquals(R.string.err_permission, errorOf(call(h -> ImuServiceClient.updateUserInformation(person, h))));
	}

	@Test
	public void errorCodes() throws Exception {
		server.addUser(EMAIL, "secret");
		assertEquals(R.string.err_email_exist, errorOf(call(h -> ImuServiceClient.register(EMAIL, "other", h))));
		assertEquals(R.string.err_email_not_exist, errorOf(call(h -> ImuServiceClient.login("bob@example.com", "secret", h))));
		assertEquals(R.string.err_invalid_login, errorOf(call(h -> ImuServiceClient.login(EMAIL, "wrong", h))));
		assertEquals(R.string.err_email_not_exist, errorOf(call(h -> ImuServiceClient.retrievePassword("bob@example.com", h))));
		assertTrue(ImuServiceClient.analyzeResult(call(h -> ImuServiceClient.retrievePassword(EMAIL, h))));
		assertEquals(1, server.resetRequests(EMAIL));
	}
}
