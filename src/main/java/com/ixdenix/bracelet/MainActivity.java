package com.ixdenix.bracelet;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.ixdenix.bracelet.backend.ImuServiceClient;
import com.ixdenix.bracelet.register.RegisterAndLoginActivity;
import com.ixdenix.bracelet.settings.HelpActivity;
import com.ixdenix.util.Config;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * The launcher. A first run shows the help pages, a missing token the login screen; otherwise the
 * main screen: a ring of four tabs over the sport, sleep, alerts and settings pages.
 */
public class MainActivity extends Activity implements ImuManagerService.ServiceCallBack {


	private Config mConfig;
	private ImuManagerService imu_service = null;
	private ImuService service_wrapper;
	private Handler mHandler = new Handler();

	private Runnable mSetClock = new Runnable() {
		@Override
		public void run() {
			if (imu_service != null) {
				imu_service.setAlarmClock();
			}
		}
	};

	private class ImuService extends ImuServiceBindWrapper {
		@Override
		public void serviceConnected(ImuManagerService service) {
			imu_service = service;
			imu_service.registerServiceCallBack(MainActivity.this);
		}

		@Override
		public void serviceDisconnected() {
			imu_service = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConfig = new Config(this);
		startService(new Intent(this, ImuManagerService.class));

		if (!mConfig.isLastVersion()) {
			mConfig.setLastVersion();
			Intent help = new Intent(this, HelpActivity.class);
			help.putExtra("from", 1);
			startActivity(help);
			finish();
			return;
		}
		String token = mConfig.getToken();
		if ("".equals(token)) {
			// After a reset the old screens go too, so Back can't return to them.
			startLogin(getIntent().getBooleanExtra("reset", false));
			return;
		}
		ImuServiceClient.setAuthToken(token);
		ImuServiceClient.setUserId(mConfig.getUserId());

		service_wrapper = new ImuService();
		service_wrapper.bindManagerService(this);
	}

	private void startLogin(boolean clearTask) {
		Intent login = new Intent(this, RegisterAndLoginActivity.class);
		if (clearTask) {
			login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(login);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mSetClock);
		if (service_wrapper != null) {
			if (imu_service != null) {
				imu_service.UnRegisterServiceCallBack(this);
			}
			service_wrapper.unbindManagerService();
		}
	}

	public void setThiefAlarm(boolean check) {
		if (imu_service != null) {
			imu_service.setAlarmWhenThief(check);
		}
	}

	/** The clock goes to the bracelet once the preference that changed has been stored. */
	public void setClockDelayed() {
		mHandler.removeCallbacks(mSetClock);
		mHandler.postDelayed(mSetClock, 300);
	}

	public void syncPedometerData() {
		if (imu_service == null || !imu_service.SyncExerciseDate()) {
			Toast.makeText(this, R.string.ring_lost, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPedometerData(boolean result) {
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
	}

	@Override
	public void onDeviceStatusChanged(boolean isConnected) {
	}

	@Override
	public void onBatteryQuery(int battery) {
	}

	private void logout() {
		ImuServiceClient.logout(new JsonHttpResponseHandler());
		mConfig.saveTokenAndId("", "");
		startLogin(true);
	}
}
