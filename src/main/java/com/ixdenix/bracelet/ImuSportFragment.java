/*
 * Shows today's step count, distance and calories, with a track filled toward a step goal.
 * onResume rebinds the labels and, unless a query is in flight, starts a QueryThread. The thread
 * reads step counts from ExerciseLog and loads the person profile. It computes distance and
 * calories with SportDataCalculation, sums the steps and works out the fraction of the goal. It
 * then posts to mHandler, which animates the ColorfulTrack and fills in the text. The worker
 * writes the fields step, percent, total_distance and total_calories, and the handler reads them;
 * threadRunning keeps queries from overlapping.
 */
package com.ixdenix.bracelet;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdenix.bracelet.sport.SportActivity;
import com.ixdenix.bracelet.sport.SportSettingActivity;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;
import com.ixdenix.util.SportDataCalculation;
import com.ixdenix.util.util;
import com.ixdenix.widget.ColorfulTrack;
import com.ixdenix.widget.CustomTextView;
import com.ixdenix.widget.SendViewSnapShot;

import java.util.Calendar;

public class ImuSportFragment extends Fragment implements View.OnClickListener {

	private int step = 0;
	/**
	 * Fraction of the step goal reached, capped at 1 so the track never overfills.
	 */
	private float percent = 0;

	private CustomTextView trackTxt;
	private CustomTextView stepTxt;
	private CustomTextView kmTxt;
	private CustomTextView calTxt;
	/**
	 * Read both by the worker when it computes percent and by the handler when it shows the goal.
	 */
	private Config mConfig;
	private Calendar currentCalendar = util.getCustomCalendar(Calendar
			.getInstance());
	/**
	 * Filled from the SportDataCalculation output on the worker thread.
	 */
	private float total_distance = 0;
	private float total_calories = 0;
	private ColorfulTrack ct;
	/**
	 * Set as the worker is started and cleared only in handleMessage, so overlapping refresh calls
	 * start at most one query at a time.
	 */
	private boolean threadRunning = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.imu_sport_fragment, null);
		ImageView sportBtn = (ImageView) rootView.findViewById(R.id.nav_left);
		ImageView shareBtn = (ImageView) rootView.findViewById(R.id.nav_right);
		ImageView configBtn = (ImageView) rootView
				.findViewById(R.id.nav_center_left);
		ImageView syncBtn = (ImageView) rootView
				.findViewById(R.id.nav_center_right);
		sportBtn.setImageResource(R.drawable.nav_achievement);
		sportBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		configBtn.setOnClickListener(this);
		syncBtn.setOnClickListener(this);

		ct = (ColorfulTrack) rootView.findViewById(R.id.track);
		trackTxt = (CustomTextView) rootView.findViewById(R.id.data);
		// Must exist before onResume starts the worker, which calls mConfig.getGoal().
		mConfig = new Config(getActivity());

		showCurrentDay((TextView) rootView.findViewById(R.id.today));

		return rootView;
	}

	/**
	 * Uses a fresh Calendar rather than currentCalendar. DAY_OF_WEEK runs from 1 (Sunday) to 7, so
	 * subtracting 1 indexes 0 to 6 into the weeks array; Wednesday (4), for example, maps to index
	 * 3.
	 */
	private void showCurrentDay(TextView view) {
		Calendar today = Calendar.getInstance();
		String dateStr = getString(R.string.date_format, today, today, today);
		String week = getResources().getStringArray(R.array.weeks)[today
				.get(Calendar.DAY_OF_WEEK) - 1];
		view.setText(dateStr + " " + week);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume and re-finds the rows in the view made by onCreateView, resetting
		// their labels each time.
		initStepData(getView());
		if (!threadRunning) {
			threadRunning = true;
			new QueryThread().start();
		}
	}

	private void initStepData(View view) {
		View stepView = view.findViewById(R.id.step);
		View KMView = view.findViewById(R.id.kilometer);
		View CaloriesView = view.findViewById(R.id.calories);

		CustomTextView txt = (CustomTextView) stepView
				.findViewById(R.id.summary_en);
		txt.setText(getString(R.string.currentday_step_en));
		CustomTextView txt1 = (CustomTextView) stepView
				.findViewById(R.id.summary_zh);
		txt1.setText(getString(R.string.currentday_step_zh));
		stepTxt = (CustomTextView) stepView.findViewById(R.id.data);

		CustomTextView txt2 = (CustomTextView) KMView
				.findViewById(R.id.summary_en);
		txt2.setText(getString(R.string.currentday_kilometer_en));
		CustomTextView txt3 = (CustomTextView) KMView
				.findViewById(R.id.summary_zh);
		txt3.setText(getString(R.string.currentday_kilometer_zh));
		kmTxt = (CustomTextView) KMView.findViewById(R.id.data);

		CustomTextView txt4 = (CustomTextView) CaloriesView
				.findViewById(R.id.summary_en);
		txt4.setText(getString(R.string.currentday_calories_en));
		CustomTextView txt5 = (CustomTextView) CaloriesView
				.findViewById(R.id.summary_zh);
		txt5.setText(getString(R.string.currentday_calories_zh));
		calTxt = (CustomTextView) CaloriesView.findViewById(R.id.data);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.nav_left:
			Intent sportIntent = new Intent(getActivity(), SportActivity.class);
			startActivity(sportIntent);
			break;
		case R.id.nav_center_left:
			Intent sportSettingIntent = new Intent(getActivity(),
					SportSettingActivity.class);
			startActivity(sportSettingIntent);
			break;
		case R.id.nav_right:

			Intent share = new Intent(getActivity(), ShareActivity.class);
			// Share type 0 marks a sport snapshot; the sleep screen uses 1.
			share.putExtra(getString(R.string.share_type), 0);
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
			// The for-each loop and calcuRunningData both dereference steps, so this query must
			// return a non-null array.
			int[] steps = ExerciseLog.querySportDataForUI(context,
					currentCalendar);

			Person person = Person.getPersonFromPreference(context);
			SportDataCalculation sportCal = new SportDataCalculation(
					person.height, person.weight, person.age, person.gender);
			SportDataCalculation.OutputData out = sportCal.calcuRunningData(steps);
			total_distance = out.total_distance;
			total_calories = out.total_calories;

			// Reset before summing so that repeated queries do not add to the previous total.
			step = 0;
			for (int value : steps) {
				step += value;
			}
			
			// The cast makes this a float division. Example: 4000 steps against a goal of 10000
			// gives 0.4, and 12000 steps gives 1.2, which is capped to 1.
			percent = (float) step / mConfig.getGoal();
			percent = percent > 1 ? 1 : percent;
			mHandler.sendEmptyMessage(1);
		}

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Cleared first so that a refresh can start a new query as soon as this result is
			// shown.
			threadRunning = false;
			
			// Animates the ColorfulTrack's "position" property from 0 to percent over 1000 ms.
			ObjectAnimator ani = ObjectAnimator.ofFloat(ct, "position",
					new float[] { 0, percent }).setDuration(1000);
			ani.start();
			trackTxt.setText(String.valueOf(mConfig.getGoal()));
			stepTxt.setText(String.valueOf(step));
			kmTxt.setText(util.formatFloat(total_distance, 3));
			calTxt.setText(util.formatFloat(total_calories, 1));
		}
	};

}
