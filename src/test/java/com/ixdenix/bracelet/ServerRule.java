package com.ixdenix.bracelet;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixdenix.bracelet.backend.ImuServiceClient;
import com.ixdenix.stub.server.AccountServer;
import com.ixdenix.util.Config;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/** A test's own account server stand-in, with imu.server pointed at it and restored after. */
public class ServerRule extends ExternalResource {
	public AccountServer server;
	private String mSetting;

	@Override
	protected void before() throws Exception {
		server = AccountServer.start(0);
		mSetting = System.getProperty("imu.server");
		System.setProperty("imu.server", "http://127.0.0.1:" + server.getPort() + "/");
	}

	@Override
	protected void after() {
		server.stop();
		System.setProperty("imu.server", mSetting);
	}

	/** Runs the main looper, where the server's replies arrive, until done holds (bounded). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		assertTrue("no reply in time", AppHost.await(5000, done));
	}

	/** A new account, signed in as the login screen leaves it: token and id stored and in use. */
	public void signIn(String email, String password) throws InterruptedException {
		server.addUser(email, password);
		JSONObject[] reply = new JSONObject[1];
		ImuServiceClient.login(email, password, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, JSONObject json) {
				reply[0] = json;
			}
		});
		await(() -> reply[0] != null);
		new Config(AppHost.app()).saveTokenAndId(ImuServiceClient.getAuthToken(reply[0]), ImuServiceClient.getUserId(reply[0]));
		ImuServiceClient.setAuthToken(ImuServiceClient.getAuthToken(reply[0]));
		ImuServiceClient.setUserId(ImuServiceClient.getUserId(reply[0]));
	}

	/** On the main screen (past the help, signed in), taps a row of the settings list; the screen it starts. */
	public static Intent settingsRow(int row) {
		new Config(AppHost.app()).setLastVersion();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onTabChange(3);
		AppHost.idle();
		MainScreen.tapSetting(main, row);
		return shadowOf(main).getNextStartedActivity();
	}
}
