/*
 * Screen that scans for a Bluetooth bracelet, lets the user pick one, and opens MainActivity once
 * it connects. Binding the manager service in onCreate leads to serviceConnected, which registers
 * this activity for callbacks and starts the first scan. Service callbacks post messages to
 * mHandler, which does the UI work. mCurrStatus decides the button text and what a click does,
 * while switch_page swaps between the device list and the connecting animation. A delayed message
 * ends a connection attempt that takes too long, and it is removed whenever the attempt is
 * cancelled or the screen closes.
 */
package com.ixdenix.bracelet.register;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.ImuManagerService;
import com.ixdenix.bracelet.ImuServiceBindWrapper;
import com.ixdenix.bracelet.MainActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.widget.CustomTextView;

public class ConnectionActivity extends BaseActivity implements
		View.OnClickListener, SearchFragment.ConnectListener,
		ImuManagerService.ServiceCallBack {

	/**
	 * Indices into mPages.
	 */
	private static final int SEARCH_FRAG_IDX = 0;
	private static final int CONNECT_FRAG_IDX = 1;

	private static final int MSG_DEVICE_FOUND = 0;
	private static final int MSG_STOP_SCAN = 1;
	private static final int MSG_DEVICE_CONNECTED = 2;
	private static final int MSG_CANCEL_DISCONNECT = 3;

	/**
	 * Status values also index the text array in update_button, so their order matters.
	 */
	private static final int STATUS_IDLE = 0;
	private static final int STATUS_SEARCHING = 1;
	private static final int STATUS_CONNECTING = 2;
	private static final int STATUS_CONNECTED = 3;

	/**
	 * Both fragments are created once and reused on every switch.
	 */
	private Fragment[] mPages = new Fragment[2];

	/**
	 * Tracks the page on screen so that switch_page can toggle to the other one.
	 */
	private int mCurrPage = SEARCH_FRAG_IDX;
	private int mCurrStatus = STATUS_IDLE;

	/**
	 * Null until serviceConnected runs, and null again after serviceDisconnected.
	 */
	private ImuManagerService imu_service = null;

	private void update_button() {
		CustomTextView btn = (CustomTextView) ConnectionActivity.this
				.findViewById(R.id.search_btn);
		int[] str_ids = { R.string.connection_btn_startsearch,
				R.string.connection_btn_cancelsearch,
				R.string.connection_btn_cancelconnect };
		// The text follows the status: idle shows start search, searching shows cancel search, and
		// connecting shows cancel connect.
		btn.setText(getString(str_ids[mCurrStatus]));
	}

	/**
	 * Takes no target and always flips to the other page, so callers must invoke it only when the
	 * visible page really has to change.
	 */
	private void switch_page() {
		int page;
		if (mCurrPage == SEARCH_FRAG_IDX) {
			page = CONNECT_FRAG_IDX;
		} else {
			page = SEARCH_FRAG_IDX;
		}
		FragmentManager fg_mgr = ConnectionActivity.this.getFragmentManager();
		FragmentTransaction ft = fg_mgr.beginTransaction();
		ft.setCustomAnimations(R.animator.pop_in, R.animator.pop_out);
		ft.replace(R.id.connection_first, mPages[page]);
		ft.commit();
		mCurrPage = page;
	}

	/**
	 * A no-argument Handler uses the looper of the thread that builds the activity, so messages
	 * are handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DEVICE_FOUND:
				((SearchFragment) mPages[SEARCH_FRAG_IDX])
						.founDevice((BluetoothDevice) msg.obj);
				break;
			case MSG_STOP_SCAN:
				break;
			case MSG_DEVICE_CONNECTED:
				// The status changes before finish, so onDestroy does not disconnect the freshly
				// connected device.
				mCurrStatus = STATUS_CONNECTED;
				Intent intent = new Intent(ConnectionActivity.this,
						MainActivity.class);
				startActivity(intent);
				ConnectionActivity.this.finish();
				break;
			// Arrives only after the connect timeout. It resets to idle, returns to the search
			// page and drops the pending connection.
			case MSG_CANCEL_DISCONNECT:
				Toast.makeText(
						ConnectionActivity.this,
						ConnectionActivity.this
								.getString(R.string.connect_failure),
						Toast.LENGTH_SHORT).show();
				mCurrStatus = STATUS_IDLE;
				((SearchFragment) mPages[SEARCH_FRAG_IDX])
						.setStatusSearching(false);
				switch_page();
				update_button();
				imu_service.disconnectBleDevice(true);
				break;
			}
		}
	};

	private class ImuService extends ImuServiceBindWrapper {
		@Override
		public void serviceConnected(ImuManagerService service) {
			imu_service = service;
			// Registration comes before the scan so that found devices reach onDeviceFound.
			imu_service.registerServiceCallBack(ConnectionActivity.this);
			// The status becomes searching only if startScan reports success. Otherwise it stays
			// idle and the button offers to start a search.
			if (imu_service.startScan()) {
				mCurrStatus = STATUS_SEARCHING;
				((SearchFragment) mPages[SEARCH_FRAG_IDX])
						.setStatusSearching(true);
			}
			update_button();
		}

		@Override
		public void serviceDisconnected() {
			imu_service = null;
		}
	}

	private ImuService service_wapper;

	public static class ConnectFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.connecting, null);
			ImageView img = (ImageView) rootView
					.findViewById(R.id.connecting_img);
			// The frame animation starts as soon as the connecting view is created.
			img.setBackgroundResource(R.animator.connecting);
			AnimationDrawable anim = (AnimationDrawable) img.getBackground();
			anim.start();
			return rootView;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service_wapper = new ImuService();
		// Binding is asynchronous. The first scan starts only once serviceConnected runs.
		service_wapper.bindManagerService(this);
		setCustomContentView(R.layout.connection);
		setupMiddleNavigator(true, R.drawable.nav_config_normal,
				R.string.connection_title_en, R.string.connection_title_zh,
				null);
		setBackground(R.drawable.preference_bg_s);
		mPages[SEARCH_FRAG_IDX] = new SearchFragment();

		FragmentManager fg_mgr = ConnectionActivity.this.getFragmentManager();
		FragmentTransaction ft = fg_mgr.beginTransaction();
		// Only the search page is shown at first. The connecting page is created below but appears
		// only through switch_page.
		ft.replace(R.id.connection_first, mPages[SEARCH_FRAG_IDX], null);
		ft.commit();

		mPages[CONNECT_FRAG_IDX] = new ConnectFragment();
		View btn = findViewById(R.id.search_btn);
		btn.setOnClickListener(this);
		findViewById(R.id.nopair_btn).setOnClickListener(this);
		((SearchFragment) mPages[SEARCH_FRAG_IDX])
				.setConnectListener(ConnectionActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending timeout keeps it from running after the activity is gone.
		mHandler.removeMessages(MSG_CANCEL_DISCONNECT);
		if (imu_service != null) {
			imu_service.stopScan();
			// A link is dropped only while it is still connecting. An established connection is
			// left as it is.
			if (mCurrStatus == STATUS_CONNECTING) {
				imu_service.disconnectBleDevice(true);
			}
			imu_service.UnRegisterServiceCallBack(ConnectionActivity.this);
		}
		service_wapper.unbindManagerService();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nopair_btn:
			// Skipping pairing stops whatever search or connection is running before MainActivity
			// opens.
			if (mCurrStatus == STATUS_SEARCHING) {
				imu_service.stopScan();
			} else if (mCurrStatus == STATUS_CONNECTING) {
				mHandler.removeMessages(MSG_CANCEL_DISCONNECT);
				imu_service.disconnectBleDevice(true);
			}
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.search_btn:
			if (imu_service == null) {
				break;	// not bound: binding the service starts the search
			}
			// Each click moves the status on: searching goes to idle; idle goes to searching, or
			// shows a toast if the scan fails; connecting goes back to idle and the search page.
			if (mCurrStatus == STATUS_SEARCHING) {
				imu_service.stopScan();
				mCurrStatus = STATUS_IDLE;
				((SearchFragment) mPages[SEARCH_FRAG_IDX])
						.setStatusSearching(false);
			} else if (mCurrStatus == STATUS_IDLE) {
				if (imu_service.startScan()) {
					mCurrStatus = STATUS_SEARCHING;
					update_button();
					((SearchFragment) mPages[SEARCH_FRAG_IDX])
							.setStatusSearching(true);
				} else {
					Toast.makeText(
							ConnectionActivity.this,
							ConnectionActivity.this
									.getString(R.string.bluetooth_check),
							Toast.LENGTH_LONG).show();
				}
			} else if (mCurrStatus == STATUS_CONNECTING) {
				mHandler.removeMessages(MSG_CANCEL_DISCONNECT);
				mCurrStatus = STATUS_IDLE;
				((SearchFragment) mPages[SEARCH_FRAG_IDX])
						.setStatusSearching(false);
				switch_page();
				imu_service.disconnectBleDevice(true);
			}
			// Refreshes the button text for whatever status the branch left.
			update_button();
			break;
		}
	}

	@Override
	public void OnItemSelected(BluetoothDevice device) {
		// The status is set before connecting so that onDeviceStatusChanged accepts a success that
		// arrives quickly.
		mCurrStatus = STATUS_CONNECTING;
		switch_page();
		update_button();
		// The scan stops before the connection starts.
		imu_service.stopScan();
		imu_service.connectBleDevice(device);
		// give up on the connection if it is not established within 40 seconds
		mHandler.sendEmptyMessageDelayed(MSG_CANCEL_DISCONNECT, 40000);
		((SearchFragment) mPages[SEARCH_FRAG_IDX]).clearDevice();
	}

	@Override
	public void onDeviceStatusChanged(boolean status) {
		// Only a true status while connecting counts. A true status in other states, and any false
		// status, is ignored.
		if (status) {
			if (mCurrStatus == STATUS_CONNECTING) {
				mHandler.sendEmptyMessage(MSG_DEVICE_CONNECTED);
			}
		}
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		// Passes the device to mHandler, which adds it to the search list.
		mHandler.obtainMessage(MSG_DEVICE_FOUND, device).sendToTarget();
	}

	@Override
	public void onPedometerData(boolean status) {
	}

	@Override
	public void onBatteryQuery(int level) {
	}

}
