/*
 * Shows a year's sleep totals and a six-month bar chart of monthly sleep hours, paged by flipping
 * the bar view. A background QueryThread walks the days of currentCalendar's year and adds cached
 * analysis values, or values computed from exercise samples, into sleepDatas and the shallow, deep
 * and total fields. It then posts MSG_DATA_INIT, and the handler copies the window that begins at
 * startNum into the chart on the main thread. A flip moves currentCalendar and startNum, refreshes
 * the ribbon text and posts MSG_BAR_FLIP to animate the ruler. It then redisplays the cached year,
 * or starts a new scan when the window crosses into another year.
 */
package com.ixdenix.bracelet.sleep;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.widget.ImuBarView;
import com.ixdenix.bracelet.widget.ImuRulerView;
import com.ixdenix.imu.database.AnalysisData;
import com.ixdenix.imu.database.AnalysisLog;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.SleepDataCalculation;
import com.ixdenix.util.util;
import com.ixdenix.widget.CustomTextView;

import java.util.Calendar;

public class SleepYearFragment extends Fragment implements Animator.AnimatorListener {

	/**
	 * Handler codes: MSG_DATA_INIT pushes the scanned totals and the current window to the views,
	 * and MSG_BAR_FLIP runs the ruler flip animation.
	 */
	private static final int MSG_DATA_INIT = 0;
	private static final int MSG_BAR_FLIP = 1;

	private SleepActivity mActivity;
	private CustomTextView shallowTxt, deepTxt, totalTxt;
	private ImuBarView yearBarView;
	private CustomTextView timeLeft;
	private CustomTextView timeRight;
	private CustomTextView ribbonZH;
	private CustomTextView ribbonUS;
	private ImuRulerView rulerView;
	private ImuRulerView tmpRuler;
	/**
	 * Direction of the last accepted flip, set in onBarFlip before MSG_BAR_FLIP is posted and read
	 * by the handler to pick the animation signs.
	 */
	private boolean barFlipTolLeft = false;
	private ObjectAnimator animation;
	private ObjectAnimator tmpAnimation;
	/**
	 * Time in ms of the last accepted flip; a flip less than 1000 ms after it is dropped.
	 */
	private long lastFilpTime = 0;
	/**
	 * Set by QueryThread when it begins and cleared when MSG_DATA_INIT is handled; while set,
	 * flips are ignored and onResume starts no scan.
	 */
	private boolean threadRunning = false;

	/**
	 * Last month of the shown window, kept at day 1 by onCreateView; its year is the year
	 * QueryThread scans.
	 */
	private Calendar currentCalendar = util.getCustomCalendar(Calendar.getInstance());
	/**
	 * Index into sleepDatas of the first window month, normally month minus 5, so it goes negative
	 * early in the year (March gives -3).
	 */
	private int startNum = 0;
	/**
	 * Sums per month of currentCalendar's year, January at index 0, zeroed and refilled by each
	 * scan.
	 */
	private float[] sleepDatas = new float[12];
	/**
	 * Whole-year sums in the same units as sleepDatas, plus the largest monthly sum, which sets
	 * the chart's scale.
	 */
	private float totalTime, shallowTime, deepTime, maxValue = 0;
	private Config mConfig;
	private SleepDataCalculation sleepCal = new SleepDataCalculation();

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DATA_INIT:
				threadRunning = false;
				mActivity.stopQuery();
				// These totals cover the whole scanned year, not only the six shown months.
				totalTxt.setText(String.format("%.2f", totalTime));
				shallowTxt.setText(String.format("%.2f", shallowTime));
				deepTxt.setText(String.format("%.2f", deepTime));

				// Always six bars; a slot that falls before January or after the window's last
				// month keeps 0.
				float[] datas = new float[6];// max is 6
				for (int i = 0; i < datas.length; i++) {
					datas[i] = 0;
				}

				Log.v("www", "startNum " + startNum);

				// With startNum -3, slots 3 to 5 get January to March; with the calendar on
				// December and startNum 9, slots 0 to 2 get October to December and the rest stay
				// 0.
				if (startNum < 0) {
					for (int i = -startNum; i < datas.length; i++) {
						datas[i] = sleepDatas[startNum + i];
					}
				} else {
					for (int i = 0; i < currentCalendar.get(Calendar.MONTH) - startNum + 1; i++) {
						datas[i] = sleepDatas[startNum + i];
					}
				}

				String str = "";
				for (int i = 0; i < datas.length; i++) {
					str += datas[i]+"  ";
				}
				Log.v("www", "str "+str);
				
				yearBarView.initData(datas, maxValue);

				// The chart grows from scale 0 to full size over 500 ms, after onBarFlip has
				// collapsed it to 0.
				ObjectAnimator barAnimation = ObjectAnimator.ofFloat(yearBarView, "scale", 0f, 1f).setDuration(500);
				barAnimation.start();
				break;
			case MSG_BAR_FLIP:
				tmpRuler.setVisibility(View.VISIBLE);
				// tmpRuler gets the ruler's start number, which is still the old one because
				// rulerView only receives the new startNum in onAnimationEnd.
				tmpRuler.flipTmpView(barFlipTolLeft, rulerView.getStartNumber(), rulerView.getMaxNumber(), null);

				int view_width = rulerView.getWidth();
				// Fraction of the width left after a 10 dp margin on each side; a 1000 px view
				// with 10 dp = 20 px gives (1000 - 40) / 1000 = 0.96.
				float scale = (float) (view_width - util.dip2px(getActivity(), 10) * 2) / view_width;

				// The rulers move together: toward the left rulerView goes from 0 to -scale while
				// tmpRuler goes from 1 to 1 - scale, and toward the right the signs are mirrored.
				if (barFlipTolLeft) {
					animation = ObjectAnimator.ofFloat(rulerView, "scale", 0, -scale).setDuration(500);
					animation.addListener(SleepYearFragment.this);
					tmpAnimation = ObjectAnimator.ofFloat(tmpRuler, "scale", 1, 1 - scale).setDuration(500);
					tmpAnimation.addListener(SleepYearFragment.this);

					tmpAnimation.start();
					animation.start();
				} else {
					animation = ObjectAnimator.ofFloat(rulerView, "scale", 0, scale).setDuration(500);
					animation.addListener(SleepYearFragment.this);
					tmpAnimation = ObjectAnimator.ofFloat(tmpRuler, "scale", -1, -(1 - scale)).setDuration(500);
					tmpAnimation.addListener(SleepYearFragment.this);

					tmpAnimation.start();
					animation.start();
				}
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The exercise layout is reused; initStepData relabels its step, kilometer and calories
		// blocks as total, shallow and deep sleep.
		View view = inflater.inflate(R.layout.exercise_fragment, container, false);

		initStepData(view);
		yearBarView = (ImuBarView) view.findViewById(R.id.bar_view);
		timeLeft = (CustomTextView) view.findViewById(R.id.time_left);
		timeRight = (CustomTextView) view.findViewById(R.id.time_right);
		ribbonZH = (CustomTextView) view.findViewById(R.id.ribbon_zh);
		ribbonUS = (CustomTextView) view.findViewById(R.id.ribbon_us);
		rulerView = (ImuRulerView) view.findViewById(R.id.ruler_view);
		tmpRuler = (ImuRulerView) view.findViewById(R.id.ruler_tmpview);

		timeLeft.setText(getString(R.string.month_us));
		timeRight.setText(getString(R.string.month_zh));

		// Day 1 keeps the later MONTH sets from rolling over, since setting February on day 30
		// would land in March.
		currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
		startNum = currentCalendar.get(Calendar.MONTH) - 5;
		mConfig = new Config(getActivity());
		rulerView.setMaxNumber(12);
		rulerView.setStartNumber(startNum);

		setRibbonData();

		// Held for startQuery and stopQuery, and as the context QueryThread uses.
		mActivity = (SleepActivity) getActivity();
		yearBarView.registerFlipCallback(new ImuBarView.BarViewFlip() {

			@Override
			public void onBarFlip(boolean toLeft) {
				Calendar now = Calendar.getInstance();

				// Dropping flips during a scan keeps the window from moving while sleepDatas is
				// being refilled.
				if (now.getTimeInMillis() - lastFilpTime < 1000 || threadRunning) {
					return;
				}

				lastFilpTime = now.getTimeInMillis();

				// Flipping left moves the window to later months and flipping right to earlier
				// ones.
				if (toLeft) {
					afterStartDate();
				} else {
					beforeStartDate();
				}

				barFlipTolLeft = toLeft;
				setRibbonData();
				mHandler.sendEmptyMessage(MSG_BAR_FLIP);
				// The 0-to-0 animation hides the bars until MSG_DATA_INIT grows them again, which
				// after a new scan happens only when that scan ends.
				ObjectAnimator animation = ObjectAnimator.ofFloat(yearBarView, "scale", 0, 0).setDuration(100);
				animation.start();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A scan still running from before the last pause shows its result when it ends.
		if (!threadRunning) {
			// Paired with stopQuery in the MSG_DATA_INIT handler, which each scan posts when it
			// ends.
			mActivity.startQuery();
			new QueryThread().start();
		}
	}

	private void setRibbonData() {
		// Counts the window months inside the year: startNum -3 gives 3, startNum 9 gives 12 - 9 =
		// 3, and 0 to 6 give 6.
		int number = 6;
		if (startNum < 0) {
			number = startNum + 6;
		} else if (startNum > 6) {
			number = 12 - startNum;
		}
		Calendar tmp = (Calendar) currentCalendar.clone();
		// tmp is the first shown month, clamped to January; the format gets it twice, then the
		// window's last month and the count.
		tmp.set(Calendar.MONTH, startNum < 0 ? 0 : startNum);

		String zhStr = getString(R.string.year_format_sleep_zh, tmp, tmp, currentCalendar, String.valueOf(number));
		String usStr = getString(R.string.year_format_sleep_us, tmp, tmp, currentCalendar, String.valueOf(number));
		ribbonZH.setText(zhStr);
		ribbonUS.setText(usStr);
	}

	/**
	 * Moves the window earlier by the number of months shown. For example, month 8 with startNum 3
	 * goes back 6 to month 2 with startNum -3, and December with startNum 9 goes back 3 to
	 * September with startNum 3.
	 */
	private void beforeStartDate() {
		boolean needQuery = false;
		int month = currentCalendar.get(Calendar.MONTH);
		if (month < 6) { // 一月（含）之前则要重新查询
			currentCalendar.set(Calendar.MONTH, Calendar.JANUARY);
			// January minus one month is the previous year's December, so startNum becomes 6 and
			// the new year is scanned.
			currentCalendar.add(Calendar.MONTH, -1);
			needQuery = true;
		} else {
			currentCalendar.add(Calendar.MONTH, -(month - startNum + 1));
		}
		startNum = currentCalendar.get(Calendar.MONTH) - 5;

		if (needQuery) {
			mActivity.startQuery();
			new QueryThread().start();
		} else {
			mHandler.sendEmptyMessage(MSG_DATA_INIT);
		}
	}

	/**
	 * Moves the window later. December goes to next year's June with startNum 0 and a rescan, July
	 * to November jump to December with only the following months shown (month 8 gives startNum
	 * 9), and January to June move six months ahead.
	 */
	private void afterStartDate() {
		boolean needQuery = false;
		int month = currentCalendar.get(Calendar.MONTH);
		if (month == Calendar.DECEMBER) { // 十二月（含）之后要重新查询
			currentCalendar.add(Calendar.MONTH, 6);
			startNum = 0;
			needQuery = true;
		} else if (month > 5) {
			currentCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
			startNum = month + 1;
		} else {
			currentCalendar.add(Calendar.MONTH, 6);
			startNum = currentCalendar.get(Calendar.MONTH) - 5;
		}

		if (needQuery) {
			mActivity.startQuery();
			new QueryThread().start();
		} else {
			mHandler.sendEmptyMessage(MSG_DATA_INIT);
		}
	}

	/**
	 * Sets the sleep ribbon images and stores the three value fields the handler fills.
	 */
	private void initStepData(View view) {

		ImageView ribbon = (ImageView) view.findViewById(R.id.ribbon);
		ImageView ribbonLeft = (ImageView) view.findViewById(R.id.ribbon_left);
		ImageView ribbonRight = (ImageView) view.findViewById(R.id.ribbon_right);
		ribbon.setImageResource(R.drawable.sleep_ribbon);
		ribbonLeft.setImageResource(R.drawable.sleep_ribbon_left);
		ribbonRight.setImageResource(R.drawable.sleep_ribbon_right);

		View stepView = view.findViewById(R.id.step);
		View KMView = view.findViewById(R.id.kilometer);
		View CaloriesView = view.findViewById(R.id.calories);

		CustomTextView txt = (CustomTextView) stepView.findViewById(R.id.summary_en);
		txt.setText(getString(R.string.sleep_year_total_en));
		CustomTextView txt1 = (CustomTextView) stepView.findViewById(R.id.summary_zh);
		txt1.setText(getString(R.string.sleep_year_total_zh));
		totalTxt = (CustomTextView) stepView.findViewById(R.id.data);
		CustomTextView txt2 = (CustomTextView) KMView.findViewById(R.id.summary_en);
		txt2.setText(getString(R.string.sleep_year_shallow_en));
		CustomTextView txt3 = (CustomTextView) KMView.findViewById(R.id.summary_zh);
		txt3.setText(getString(R.string.sleep_year_shallow_zh));
		shallowTxt = (CustomTextView) KMView.findViewById(R.id.data);
		CustomTextView txt4 = (CustomTextView) CaloriesView.findViewById(R.id.summary_en);
		txt4.setText(getString(R.string.sleep_year_deep_en));
		CustomTextView txt5 = (CustomTextView) CaloriesView.findViewById(R.id.summary_zh);
		txt5.setText(getString(R.string.sleep_year_deep_zh));
		deepTxt = (CustomTextView) CaloriesView.findViewById(R.id.data);
	}

	/**
	 * Days per month for the scan; the February entry is recomputed for the scanned year at the
	 * start of each scan.
	 */
	private int[] months = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	// The thread reads through mActivity, not getActivity() or getString(), which fail once the
	// user has left the tab.
	class QueryThread extends Thread {

		@Override
		public void run() {
			super.run();
			threadRunning = true;

			// If the scan ends early, maxValue stays 0, because it is only recomputed after the
			// full loop.
			maxValue = 0;
			Calendar tmpCalendar = (Calendar) currentCalendar.clone();

			tmpCalendar.set(Calendar.MONTH, Calendar.FEBRUARY);
			long month2 = tmpCalendar.getTimeInMillis();
			tmpCalendar.add(Calendar.MONTH, 1);
			long month3 = tmpCalendar.getTimeInMillis();
			// February's length is the gap from February 1 to March 1 divided by a day in ms; in a
			// leap year that is 29.
			months[1] = (int) ((month3 - month2) / (1000 * 60 * 60 * 24));

			for (int i = 0; i < sleepDatas.length; i++) {
				sleepDatas[i] = 0;
			}
			totalTime = 0;
			shallowTime = 0;
			deepTime = 0;

			int monthIndex = 0;
			tmpCalendar.set(Calendar.MONTH, Calendar.JANUARY);
			// Only days before today may use or store a cached analysis value.
			Calendar today = util.getCustomCalendar(Calendar.getInstance());
			// Walks every day of the year from January 1. A day with no record stored still counts,
			// with the default sleep times and no samples; only a lookup without a context ends
			// the scan, with maxValue still 0.
			for (monthIndex = 0; monthIndex < sleepDatas.length; monthIndex++) {
				for (int i = 0; i < months[monthIndex]; i++) {
					SleepData sleep;

					String dateStr = mActivity.getString(R.string.date_format2, tmpCalendar, tmpCalendar, tmpCalendar, tmpCalendar,
							tmpCalendar);
					// dateStr is only logged.
					Log.v("ttt", "str5 " + dateStr);
					// the sleep record is looked up from the day before the selected date
					Calendar tmpCalenadr2 = (Calendar) tmpCalendar.clone();
					tmpCalenadr2.add(Calendar.DAY_OF_MONTH, -1);
					// A null sleep record ends the scan at this day and leaves the later months at
					// 0 and the totals partial.
					if (null != (sleep = SleepLog.querySleep(mActivity, tmpCalenadr2.getTimeInMillis()))) {
						// A past day with a cached shallow of -1 is computed from exercise samples
						// and saved; today and later days are always computed and never saved.
						if (tmpCalendar.before(today)) {
							AnalysisData analysis = AnalysisLog.querySleep(mActivity, tmpCalendar.getTimeInMillis());
							if (null == analysis) {
								mHandler.sendEmptyMessage(MSG_DATA_INIT);
								return;
							} else if (-1.0f == analysis.shallow) {
								if (!querySleep(monthIndex, tmpCalendar, sleep, true)) {
									mHandler.sendEmptyMessage(MSG_DATA_INIT);
									return;
								}
							} else {
								shallowTime += analysis.shallow;
								deepTime += analysis.deep;
								totalTime = shallowTime + deepTime;
								sleepDatas[monthIndex] += analysis.shallow + analysis.deep;
							}
						} else {
							if (!querySleep(monthIndex, tmpCalendar, sleep, false)) {
								mHandler.sendEmptyMessage(MSG_DATA_INIT);
								return;
							}
						}
					} else {
						mHandler.sendEmptyMessage(MSG_DATA_INIT);
						return;
					}
					// After a month's last day the calendar is on the next month's first day,
					// matching monthIndex + 1.
					tmpCalendar.add(Calendar.DAY_OF_MONTH, 1);
				}
			}

			for (int i = 0; i < sleepDatas.length; i++) {
				Log.v("ttt", "sleepDatas " + i + ":" + sleepDatas[i]);
				if (sleepDatas[i] > maxValue) {
					maxValue = sleepDatas[i];
				}
			}

			mHandler.sendEmptyMessage(MSG_DATA_INIT);
		}
	}

	/**
	 * monthIndex is the index into sleepDatas. Returns false only without a context; a day
	 * with no exercise data adds nothing.
	 */
	private boolean querySleep(int monthIndex, Calendar tmpCalendar, SleepData sleep, boolean needAddAnalysis) {
		// Returns false when ExerciseLog.querySleepByday returns null, which makes the caller end
		// the scan.
		int results[];

		float sTmp = 0.0f;
		float dTmp = 0.0f;
		if (null != (results = ExerciseLog.querySleepByday(mActivity, tmpCalendar, sleep))) {
			// With results[0] at -1 nothing is added, but a zero entry can still be saved below.
			if (-1 != results[0]) {
				SleepDataCalculation.OutputData out = sleepCal.calcuSleepData(results);

				// Each count is divided by 12, so 96 deep counts add 8.0 to the month.
				sTmp = (float) out.num_shllow_sleep_time / 12;
				dTmp = (float) out.num_deep_sleep_time / 12;

				sleepDatas[monthIndex] += sTmp + dTmp;
				shallowTime += sTmp;
				deepTime += dTmp;
				totalTime = shallowTime + deepTime;
			}
			// Saves a day only once its full 24 hours end at or before the last sync time, so a
			// day starting at T needs getLastSync() of at least T + 86,400,000 ms.
			if (needAddAnalysis && ((tmpCalendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS) <= mConfig.getLastSync())) {
				AnalysisLog.addSleep(mActivity, sTmp, dTmp, tmpCalendar.getTimeInMillis());
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Runs for whichever animator ends first. It hides the outgoing ruler, rests rulerView on
		// the new startNum and detaches this listener from both animators, so the reset is not
		// repeated.
		tmpRuler.setVisibility(View.GONE);
		rulerView.setStartNumber(startNum);
		rulerView.setScale(0f);
		animation.removeListener(this);
		tmpAnimation.removeListener(this);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}
}
