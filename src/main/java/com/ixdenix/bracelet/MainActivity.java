/*
 * Starts the manager service on every launch, then sends a first run to the help pages and a user
 * with no token to login, finishing itself either way. Otherwise it hands the token to the HTTP
 * client, builds the four pages and binds the service through an ImuService wrapper. The wrapper's
 * callbacks set and clear imu_service, so every call into the service checks it for null first.
 * Tab changes switch the pages held in mPages. Pedometer results from the service refresh the
 * sport and sleep pages, and onDestroy drops the pending clock post and unbinds.
 */
package com.ixdenix.bracelet;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdenix.bracelet.backend.ImuServiceClient;
import com.ixdenix.bracelet.register.RegisterAndLoginActivity;
import com.ixdenix.bracelet.settings.AboutImuActivity;
import com.ixdenix.bracelet.settings.HelpActivity;
import com.ixdenix.bracelet.settings.ImuMallActivity;
import com.ixdenix.bracelet.settings.PersonalActivity;
import com.ixdenix.bracelet.settings.ResetBraceletActivity;
import com.ixdenix.util.Config;
import com.ixdenix.widget.TabRing;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * The launcher. A first run shows the help pages, a missing token the login screen; otherwise the
 * main screen: a ring of four tabs over the sport, sleep, alerts and settings pages.
 */
public class MainActivity extends Activity implements ImuManagerService.ServiceCallBack, TabRing.TabListener {

	/**
	 * Index i here is also the index into mPages and the tab index; the tags let initPages find
	 * pages the fragment manager restored.
	 */
	private static final String[] PAGE_TAGS = { "sport", "sleep", "pref", "setting" };

	private Config mConfig;
	private ImuManagerService imu_service = null;
	private ImuService service_wrapper;
	/**
	 * Filled by initPages in PAGE_TAGS order; onPedometerData relies on 0 being the sport page and
	 * 1 the sleep page.
	 */
	private Fragment[] mPages = new Fragment[4];
	/**
	 * Not saved with the instance state, so a re-created activity starts again on page 0.
	 */
	private int mCurrentPage = 0;
	private Handler mHandler = new Handler();

	/**
	 * Posted only by setClockDelayed; it does nothing while the service is unbound.
	 */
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
			// Registering makes the service call back into onPedometerData and the other
			// ServiceCallBack methods.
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
		// Started before the first-run and token checks, so the service runs even when this
		// activity finishes at once.
		startService(new Intent(this, ImuManagerService.class));

		// The help screen gets "from" 1, unlike the settings entry, which sends no extra.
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
		// Set before any page can use the client.
		ImuServiceClient.setAuthToken(token);
		ImuServiceClient.setUserId(mConfig.getUserId());

		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		initPages();
		TabRing ring = (TabRing) findViewById(R.id.ring);
		ring.setTabListener(this);

		// Bound last; until serviceConnected runs, imu_service is null and the service calls are
		// skipped.
		service_wrapper = new ImuService();
		service_wrapper.bindManagerService(this);
	}

	private void startLogin(boolean clearTask) {
		Intent login = new Intent(this, RegisterAndLoginActivity.class);
		if (clearTask) {
			// NEW_TASK with CLEAR_TASK removes every other activity of the task, not only this
			// one.
			login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(login);
		finish();
	}

	/** The four pages stay alive; a tab change only shows one and hides the others. */
	private void initPages() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment[] created = { new ImuSportFragment(), new ImuSleepFragment(), new ImuPrefFragment(),
				new SettingFragment() };
		for (int i = 0; i < mPages.length; i++) {
			// After re-creation the fragment manager already holds the pages, so reusing them by
			// tag avoids adding a second copy; the unused new instances in created are dropped.
			mPages[i] = getFragmentManager().findFragmentByTag(PAGE_TAGS[i]);
			if (mPages[i] == null) {
				mPages[i] = created[i];
				ft.add(R.id.mainpanel, mPages[i], PAGE_TAGS[i]);
			}
			// Only mCurrentPage is shown; the others are added hidden so their state survives tab
			// changes.
			if (i == mCurrentPage) {
				ft.show(mPages[i]);
			} else {
				ft.hide(mPages[i]);
			}
		}
		ft.commit();
	}

	@Override
	public void onTabChange(int target) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// target must be a valid index into mPages, 0 to 3.
		ft.hide(mPages[mCurrentPage]);
		ft.show(mPages[target]);
		ft.commit();
		mCurrentPage = target;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mSetClock);
		// service_wrapper is null when onCreate returned early for help or login, so there is
		// nothing to unbind then.
		if (service_wrapper != null) {
			if (imu_service != null) {
				// Unregistered before unbinding, so the service no longer calls back into this
				// destroyed activity.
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
		// A call within 300 ms of the last restarts the wait, so a burst of changes sends the
		// clock once.
		mHandler.postDelayed(mSetClock, 300);
	}

	public void syncPedometerData() {
		// The same toast shows when the service is unbound and when SyncExerciseDate returns
		// false.
		if (imu_service == null || !imu_service.SyncExerciseDate()) {
			Toast.makeText(this, R.string.ring_lost, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPedometerData(boolean result) {
		((ImuSportFragment) mPages[0]).refreshFragment();
		((ImuSleepFragment) mPages[1]).refreshFragment();
		// Both pages are refreshed whatever the result; only the toast differs.
		Toast.makeText(this, result ? R.string.data_syn : R.string.data_syn_failure, Toast.LENGTH_SHORT).show();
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
		// The logout response is ignored; the stored token is cleared at once without waiting for
		// it.
		ImuServiceClient.logout(new JsonHttpResponseHandler());
		mConfig.saveTokenAndId("", "");
		startLogin(true);
	}

	/** The settings page: a list of the screens it opens, and logout. */
	public static class SettingFragment extends Fragment implements AdapterView.OnItemClickListener {
		/**
		 * Each row is an English and Chinese string pair; row i opens SCREENS[i], and the last
		 * row, which has no screen, is logout.
		 */
		private static final int[][] ITEMS = {
				{ R.string.set_personal_data_en, R.string.set_personal_data_ch },
				{ R.string.set_imu_mall_en, R.string.set_imu_mall_ch },
				{ R.string.set_help_en, R.string.set_help_ch },
				{ R.string.set_reset_bracelet_en, R.string.set_reset_bracelet_ch },
				{ R.string.set_about_imu_en, R.string.set_about_imu_ch },
				{ R.string.set_logout_en, R.string.set_logout_ch } };
		private static final Class<?>[] SCREENS = { PersonalActivity.class, ImuMallActivity.class,
				HelpActivity.class, ResetBraceletActivity.class, AboutImuActivity.class };

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ListView list = (ListView) inflater.inflate(R.layout.set_main, container, false);
			list.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return ITEMS.length;
				}

				@Override
				public Object getItem(int position) {
					return ITEMS[position];
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = convertView != null ? convertView
							: LayoutInflater.from(getActivity()).inflate(R.layout.set_main_item, parent, false);
					((TextView) row.findViewById(R.id.set_item_text_en)).setText(ITEMS[position][0]);
					((TextView) row.findViewById(R.id.set_item__text_ch)).setText(ITEMS[position][1]);
					return row;
				}
			});
			list.setOnItemClickListener(this);
			return list;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions 0 to 4 open a screen; position 5, past the end of SCREENS, logs out.
			if (position < SCREENS.length) {
				// Help from here returns with Back ("from" 0).
				startActivity(new Intent(getActivity(), SCREENS[position]));
			} else {
				((MainActivity) getActivity()).logout();
			}
		}
	}
}
