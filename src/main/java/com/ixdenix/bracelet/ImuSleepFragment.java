/*
 * Shows a sleep summary for one night. onResume or refreshFragment starts a QueryThread unless one
 * is already running. The thread loads a SleepData record from SleepLog and a slot array from
 * ExerciseLog, then reduces the slots with SleepDataCalculation. From the result it derives
 * shallow, deep and total hours, the wake count, and the fall-asleep and wake-up times, and stores
 * them in fields of the fragment. It then posts to mHandler, which copies those fields into the
 * text views on the handler's looper and animates two track views. The header buttons open the
 * sleep screens, share a snapshot, or ask MainActivity to sync.
 */
package com.ixdenix.bracelet;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdenix.bracelet.sleep.SleepActivity;
import com.ixdenix.bracelet.sleep.SleepSettingActivity;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.SleepDataCalculation;
import com.ixdenix.util.util;
import com.ixdenix.widget.CustomTextView;
import com.ixdenix.widget.SendViewSnapShot;

import java.util.Calendar;

public class ImuSleepFragment extends Fragment implements View.OnClickListener {

	private CustomTextView fallSleepTxt;
	private CustomTextView shallowTxt;
	private CustomTextView deepTxt;
	private CustomTextView wakeTxt;
	private CustomTextView wakeCountTxt;
	private CustomTextView sleepTxt;
	/**
	 * Hours, not slots; written by QueryThread and read only in handleMessage.
	 */
	private float shallowTime;
	private float deepTime;
	private float sleepTime;
	/**
	 * Replaced by each query; its sleep and wake hour and minute are the base times to which slot
	 * offsets are added.
	 */
	private SleepData sleep = new SleepData();
	/**
	 * Set once when the fragment is built and never updated afterwards, so every query uses that
	 * same day.
	 */
	private Calendar currentCalendar = util.getCustomCalendar(Calendar
			.getInstance());
	/**
	 * Fraction of the track to fill, kept between 0 and 1 in the data branch and set to 0 when
	 * there is no data.
	 */
	private float scale;
	private View tracker1;
	private View tracker2;

	/**
	 * Text ready for display, built on the worker thread so that handleMessage only assigns it.
	 */
	private String wakeCount;
	private String sleepStr;
	private String wakeStr;
	/**
	 * Set as the worker is started and cleared only in handleMessage, so a new query starts only
	 * after the previous result has been shown.
	 */
	private boolean threadRunning = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflating with a null parent means layout parameters on the layout's root element are
		// not applied.
		View rootView = inflater.inflate(R.layout.imu_sleep_fragment, null);
		ImageView sleepBtn = (ImageView) rootView.findViewById(R.id.nav_left);
		ImageView shareBtn = (ImageView) rootView.findViewById(R.id.nav_right);
		ImageView configBtn = (ImageView) rootView
				.findViewById(R.id.nav_center_left);
		ImageView syncBtn = (ImageView) rootView
				.findViewById(R.id.nav_center_right);
		sleepBtn.setImageResource(R.drawable.nav_sleep);

		tracker1 = rootView.findViewById(R.id.track);
		tracker2 = rootView.findViewById(R.id.track2);
		sleepBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		configBtn.setOnClickListener(this);
		syncBtn.setOnClickListener(this);

		// The data view fields must be set here before any query result arrives, because
		// handleMessage dereferences them without checks.
		initStepData(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Guard against starting a second worker while a result is still pending.
		if (!threadRunning) {
			threadRunning = true;
			new QueryThread().start();
		}
	}

	/**
	 * Each of the six rows uses the same child ids; both label languages are filled in, and only
	 * the data child is kept for later updates.
	 */
	private void initStepData(View view) {

		View fallsleepView = view.findViewById(R.id.fallsleep_time);
		View ShallowView = view.findViewById(R.id.shallow_time);
		View DeepView = view.findViewById(R.id.deep_time);
		View wakeView = view.findViewById(R.id.wake_time);
		View awakeView = view.findViewById(R.id.awaken_time);
		View sleepView = view.findViewById(R.id.sleep_time);

		CustomTextView txt = (CustomTextView) fallsleepView
				.findViewById(R.id.summary_en);
		txt.setText(getString(R.string.fallsleep_time_en));
		CustomTextView txt1 = (CustomTextView) fallsleepView
				.findViewById(R.id.summary_zh);
		txt1.setText(getString(R.string.fallsleep_time_zh));
		fallSleepTxt = (CustomTextView) fallsleepView.findViewById(R.id.data);

		CustomTextView txt2 = (CustomTextView) ShallowView
				.findViewById(R.id.summary_en);
		txt2.setText(getString(R.string.shallow_time_en));
		CustomTextView txt3 = (CustomTextView) ShallowView
				.findViewById(R.id.summary_zh);
		txt3.setText(getString(R.string.shallow_time_zh));
		shallowTxt = (CustomTextView) ShallowView.findViewById(R.id.data);

		CustomTextView txt4 = (CustomTextView) DeepView
				.findViewById(R.id.summary_en);
		txt4.setText(getString(R.string.deep_time_en));
		CustomTextView txt5 = (CustomTextView) DeepView
				.findViewById(R.id.summary_zh);
		txt5.setText(getString(R.string.deep_time_zh));
		deepTxt = (CustomTextView) DeepView.findViewById(R.id.data);

		CustomTextView txt6 = (CustomTextView) wakeView
				.findViewById(R.id.summary_en);
		txt6.setText(getString(R.string.wake_time_en));
		CustomTextView txt7 = (CustomTextView) wakeView
				.findViewById(R.id.summary_zh);
		txt7.setText(getString(R.string.wake_time_zh));
		wakeTxt = (CustomTextView) wakeView.findViewById(R.id.data);

		CustomTextView txt8 = (CustomTextView) awakeView
				.findViewById(R.id.summary_en);
		txt8.setText(getString(R.string.awaken_time_en));
		CustomTextView txt9 = (CustomTextView) awakeView
				.findViewById(R.id.summary_zh);
		txt9.setText(getString(R.string.awaken_time_zh));
		wakeCountTxt = (CustomTextView) awakeView.findViewById(R.id.data);

		CustomTextView txt10 = (CustomTextView) sleepView
				.findViewById(R.id.summary_en);
		txt10.setText(getString(R.string.sleep_time_en));
		CustomTextView txt11 = (CustomTextView) sleepView
				.findViewById(R.id.summary_zh);
		txt11.setText(getString(R.string.sleep_time_zh));
		sleepTxt = (CustomTextView) sleepView.findViewById(R.id.data);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.nav_left:
			
			Intent sleepIntent = new Intent(getActivity(), SleepActivity.class);
			startActivity(sleepIntent);
			break;
		case R.id.nav_center_left:
			
			Intent sleepSettingIntent = new Intent(getActivity(),
					SleepSettingActivity.class);
			startActivity(sleepSettingIntent);
			break;
		case R.id.nav_right:

			Intent share = new Intent(getActivity(), ShareActivity.class);
			// Share type 1 is sent here; the sport screen sends 0.
			share.putExtra(getString(R.string.share_type), 1);
			// Snapshots the whole activity content view and passes whatever SaveViewImage returns
			// under the image key.
			share.putExtra(
					getString(R.string.share_image_uri_key),
					SendViewSnapShot.SaveViewImage(getActivity(), getActivity()
							.findViewById(android.R.id.content)));
			startActivity(share);
			break;

		case R.id.nav_center_right:

			((MainActivity) getActivity()).syncPedometerData();
			break;
		}
	}

	/**
	 * Public way to re-query, for example after a sync; it does nothing while a query is in
	 * flight.
	 */
	public void refreshFragment() {
		
		if (!threadRunning) {
			threadRunning = true;
			new QueryThread().start();
		}
		
	}

	class QueryThread extends Thread {
		// Taken as the thread is made, so the query still has a context if the screen is left meanwhile.
		private final Context context = getActivity();

		@Override
		public void run() {
			super.run();
			
			
		
			// Works on a clone so currentCalendar itself is not moved back one day.
			Calendar tmpCalenadr = (Calendar) currentCalendar.clone();
			tmpCalenadr.add(Calendar.DATE, -1);
			sleep = SleepLog.querySleep(context,
					tmpCalenadr.getTimeInMillis());
			// Only logged; not used for the result.
			String dateStr = context.getString(R.string.date_format, currentCalendar,
					currentCalendar, currentCalendar);
			Log.v("ddd", "str2 " + dateStr);
			
			// A null array, or one whose first element is -1, both mean no data and lead to the
			// zeroed else-branch.
			boolean queryedData = true;
			int[] datas = (ExerciseLog.querySleepByday(context,
					currentCalendar, sleep));

			if (datas != null)
				if (-1 == datas[0])
					queryedData = false;

			if (datas != null && queryedData) {
				String str = "";
				// Dumps the raw slot values to the log only; it has no effect on what is shown.
				for (int i = 0; i < datas.length; i++) {
					if (i % 12 == 0) {
						Log.v("sss", str);
					}
					str += datas[i] + "  ";
				}
				Log.v("sss", str);

				SleepDataCalculation sleepCal = new SleepDataCalculation();
				SleepDataCalculation.OutputData out = sleepCal.calcuSleepData(datas);
				Log.v("sss", "offset_start_sleep:" + out.offset_start_sleep);
				Log.v("sss", "offset_end_sleep:" + out.offset_end_sleep);
				Log.v("sss", "num_wakeup_times:" + out.num_wakeup_times);
				Log.v("sss", "num_deep_sleep_time:" + out.num_deep_sleep_time);
				Log.v("sss",
						"num_shllow_sleep_time:" + out.num_shllow_sleep_time);

				// 5-minute slots, 12 per hour
				shallowTime = out.num_shllow_sleep_time / 12.0f;
				// Example: 60 shallow and 36 deep slots give 5.0 plus 3.0, that is 8.0 hours.
				deepTime = out.num_deep_sleep_time / 12.0f;
				sleepTime = shallowTime + deepTime;
				// track is full at 13 hours of sleep
				scale = sleepTime / 13.0f;
				// Example: 8.0 hours gives a scale of about 0.615, while 15 hours is clamped to 1.
				if (scale > 1)
					scale = 1;
				wakeCount = String.valueOf(out.num_wakeup_times);

				// A start offset of -1 means the calculation found no sleep onset, so both times
				// show dashes.
				if (out.offset_start_sleep == -1) {
					sleepStr = "--";
					wakeStr = "--";
				} else {
					// Today's calendar at the recorded sleep hour and minute; each offset counts
					// 5-minute slots from there. Example: 22:00 plus an offset of 6 gives 22:30.
					Calendar sleepDate = util.getCustomCalendar(Calendar
							.getInstance());
					sleepDate.set(Calendar.HOUR_OF_DAY, sleep.sleepHour);
					sleepDate.set(Calendar.MINUTE, sleep.sleepMinute);
					Calendar tmpCalendar = (Calendar) sleepDate.clone();
					tmpCalendar.add(Calendar.MINUTE,
							out.offset_start_sleep * 5);
					// The hour_minute format receives the same calendar for both of its arguments.
					sleepStr = context.getString(
							R.string.hour_minute,
							tmpCalendar, tmpCalendar);

					// Example: an end offset of 100 adds 500 minutes, so 22:00 becomes 06:20 on
					// the next day.
					Calendar tmpCalendar1 = (Calendar) sleepDate.clone();
					if (out.offset_end_sleep != -1)
						tmpCalendar1.add(Calendar.MINUTE,
								out.offset_end_sleep * 5);
					else {
						// With no end offset found, the recorded wake hour and minute are used
						// instead.
						tmpCalendar1.set(Calendar.HOUR_OF_DAY, sleep.wakeHour);
						tmpCalendar1.set(Calendar.MINUTE, sleep.wakeMinute);
					}
					wakeStr = context.getString(
							R.string.hour_minute,
							 tmpCalendar1,
							tmpCalendar1);
				}
				// Both branches post the same message and handleMessage ignores msg, so the flag
				// is always cleared.
				mHandler.sendEmptyMessage(1);
			} else {
				
				// Zeroes every shared field so that values from an earlier query are not shown
				// again.
				shallowTime = 0;
				deepTime = 0;
				sleepTime = 0;
				scale = 0;
				wakeCount = "0";
				sleepStr = "--";
				wakeStr = "--";
				mHandler.sendEmptyMessage(1);
			}
		}

	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Cleared before updating the views so that the next resume or refresh can start a new
			// query.
			threadRunning = false;
			
			// String.format uses the default locale, so the decimal separator follows the device
			// setting.
			shallowTxt.setText(String.format("%.2f", shallowTime));

			deepTxt.setText(String.format("%.2f", deepTime));

			sleepTxt.setText(String.format("%.2f", sleepTime));

			wakeCountTxt.setText(wakeCount);
			fallSleepTxt.setText(sleepStr);
			wakeTxt.setText(wakeStr);
			
			// ObjectAnimator sets a "position" property on both views by reflection, from 0 to
			// scale, together over 1000 ms.
			ObjectAnimator ani1 = ObjectAnimator
					.ofFloat(tracker1, "position", new float[] { 0, scale });
			ObjectAnimator ani2 = ObjectAnimator
					.ofFloat(tracker2, "position", new float[] { 0, scale });
			AnimatorSet s = new AnimatorSet();
			s.play(ani1).with(ani2);
			s.setDuration(1000);
			s.start();
		}
	};

}
