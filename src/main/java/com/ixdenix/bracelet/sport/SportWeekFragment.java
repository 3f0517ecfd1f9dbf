/*
 * Shows one week of step, distance and calorie totals with a seven-bar chart, where a week runs
 * Sunday to Saturday but is cut at the month's edges. onCreateView sets startTime and endTime to
 * the current week, then starts a QueryThread. The thread fills stepDatas and the three totals
 * from the analysis log or, where no summary is stored, from the exercise log via queryExercise.
 * It then posts MSG_DATA_INIT to mHandler, which writes the totals and bars. Flipping the chart
 * moves the range with afterStartDate or beforeStartDate and runs the same query again.
 */
package com.ixdenix.bracelet.sport;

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

import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.widget.ImuBarView;
import com.ixdenix.imu.database.AnalysisData;
import com.ixdenix.imu.database.AnalysisLog;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;
import com.ixdenix.util.SportDataCalculation;
import com.ixdenix.util.util;
import com.ixdenix.widget.CustomTextView;

import java.util.Calendar;

public class SportWeekFragment extends Fragment {
    private static final int MSG_DATA_INIT = 0;
    private CustomTextView ribbonZH;
    private CustomTextView ribbonUS;
    private  ImuBarView weekBarView;
    /**
     * Set by QueryThread when it starts and cleared by the handler; while true, flips are ignored.
     */
    private boolean threadRunning = false;
    /**
     * Time of the last accepted flip, used to drop flips less than a second apart.
     */
    private long lastFilpTime = 0;

    private Calendar startTime = util.getCustomCalendar(Calendar.getInstance());
    private Calendar endTime = util.getCustomCalendar(Calendar.getInstance());

    private CustomTextView stepTxt;
    private CustomTextView kmTxt;
    private CustomTextView calTxt;

    /**
     * One entry per day from startTime to endTime, so fewer than seven when the week is cut at a
     * month edge; written by QueryThread, read by the handler after MSG_DATA_INIT.
     */
    private int[] stepDatas;
    private int totalSteps;
    private float total_distance = 0;
    private float total_calories = 0;
    private SportActivity mActivity;
    private Config mConfig;
    private SportDataCalculation sportCal;

    /**
     * Bound to the looper of the thread that creates the fragment, so the view updates below run
     * there and not on QueryThread. arg1 is 1 when every day was read and 0 when a query failed;
     * both end the query state, but only success touches the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int ret = 0;
            switch (msg.what) {
                case MSG_DATA_INIT:
                    threadRunning = false;
                    mActivity.stopQuery();
                    ret = msg.arg1;
                    if (ret == 1) {
                        stepTxt.setText(String.valueOf(totalSteps));
                        kmTxt.setText(util.formatFloat(total_distance, 3));
                        calTxt.setText(util.formatFloat(total_calories, 1));
                        float[] datas = new float[7];
                        for (int i = 0; i < datas.length; i++) {
                            datas[i] = 0;
                        }
                        // Sunday is 1 in Calendar, so start is the bar of the first day: a week
                        // cut to begin on Wednesday the 1st gives start 3, and its four days fill
                        // bars 3 to 6 while bars 0 to 2 stay zero.
                        int start = startTime.get(Calendar.DAY_OF_WEEK) - 1;
                        for (int i = start; i < stepDatas.length + start; i++) {
                            datas[i] = stepDatas[i-start];
                        }
                        weekBarView.initData(datas, mConfig.getGoal(),
                                mActivity.getString(R.string.sport_goal_txt));
                        // Grows the bars from nothing, undoing the zero scale set when a flip
                        // began.
                        ObjectAnimator barAnimation = ObjectAnimator.ofFloat(weekBarView, "scale",
                                0.0f, 1.0f).setDuration(500);
                        barAnimation.start();
                    }
                    break;
                default: break;
            }
        }
    };

    private void setRibbonData() {
        // The same Calendar is passed several times so the format can take different fields from
        // it; the last argument is the week of the month.
        String zhStr = getString(R.string.week_format_sport_zh, startTime, startTime, startTime, endTime, startTime.get(Calendar.WEEK_OF_MONTH));
        String usStr = getString(R.string.week_format_sport_us, startTime, startTime, startTime, endTime, startTime.get(Calendar.WEEK_OF_MONTH));
        ribbonZH.setText(zhStr);
        ribbonUS.setText(usStr);
    }


    /**
     * Moves cur back to the Sunday of its week, or to the 1st if that Sunday lies in the previous
     * month, and returns the same object. Wednesday the 10th has dayOfWeek 4, so firstOfweek is -3
     * and cur becomes Sunday the 7th; Wednesday the 2nd fails 2 > 3 and becomes the 1st.
     */
    private Calendar getFirstOfWeek(Calendar cur) {
        int firstDay = 1;
        int curDay = cur.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = cur.get(Calendar.DAY_OF_WEEK);
        int firstOfweek = firstDay - dayOfWeek;
        // the week is clipped to the first day of the month
        if (curDay > -firstOfweek) {
            cur.add(Calendar.DAY_OF_MONTH, firstOfweek);
        } else {
            cur.set(Calendar.DAY_OF_MONTH, 1);
        }
         return cur;
    }

    /**
     * Moves cur forward to the Saturday of its week, or to the month's last day if that comes
     * first. tmp reaches the last day by going to the 1st, adding a month and stepping back a day.
     * Wednesday the 28th of a 30-day month has interval 2 and lastOfWeek 3, so cur becomes the
     * 30th.
     */
    private Calendar getLastDayOfWeek(Calendar cur) {
        Calendar tmp = (Calendar) cur.clone();
        tmp.set(Calendar.DAY_OF_MONTH, 1);
        tmp.add(Calendar.MONTH, 1);
        tmp.add(Calendar.DAY_OF_MONTH, -1);
        int interval = tmp.get(Calendar.DAY_OF_MONTH) - cur.get(Calendar.DAY_OF_MONTH);
        int curWeek = cur.get(Calendar.DAY_OF_WEEK);
        int lastOfWeek = 7 - curWeek;
        if (interval >= lastOfWeek) {
            cur.add(Calendar.DAY_OF_MONTH, lastOfWeek);
        } else {
            cur.set(Calendar.DAY_OF_MONTH, tmp.get(Calendar.DAY_OF_MONTH));
        }
        return cur;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.exercise_fragment, container, false);
        initStepData(v);
        weekBarView = (ImuBarView)v.findViewById(R.id.bar_view);
        // Seven bars, one per weekday, even when the week is cut short.
        weekBarView.setNumbres(7);
        ribbonZH = (CustomTextView)v.findViewById(R.id.ribbon_zh);
        ribbonUS = (CustomTextView)v.findViewById(R.id.ribbon_us);
        View rulerView = v.findViewById(R.id.ruler);
        rulerView.setVisibility(View.INVISIBLE);
        // Both fields start at the current date; one becomes the start of the current week and the
        // other its end, each clipped to the month.
        startTime = getFirstOfWeek(startTime);
        endTime = getLastDayOfWeek(endTime);
        mConfig = new Config(getActivity());
        setRibbonData();
        // mActivity must be set before startQuery and before the thread, which reads through it.
        mActivity = (SportActivity)getActivity();
        // the query thread uses the calculator at once, so it is made before the thread starts
        Person person = Person.getPersonFromPreference(getActivity());
        sportCal = new SportDataCalculation(person.height, person.weight, person.age, person.gender);
        mActivity.startQuery();
        new QueryThread().start();
        weekBarView.registerFlipCallback(new ImuBarView.BarViewFlip() {
            @Override
            public void onBarFlip(boolean isLeftFilp) {
                Calendar cur = Calendar.getInstance();
                // Drops flips within a second of the last one and flips while a query is running,
                // to keep a second query from starting on the shared totals.
                if (cur.getTimeInMillis() - lastFilpTime < 1000 || threadRunning) {
                    return;
                }
                lastFilpTime = cur.getTimeInMillis();
                // A left flip shows the next week and a right flip the previous one.
                if (isLeftFilp) {
                    afterStartDate();
                } else {
                    beforeStartDate();
                }
                setRibbonData();
                mActivity.startQuery();
                new QueryThread().start();
                // Collapses the bars to scale zero while the new week loads; the handler grows
                // them back.
                ObjectAnimator barAnimation = ObjectAnimator.ofFloat(weekBarView, "scale",
                        0.0f, 0.0f).setDuration(100);
                barAnimation.start();
            }
        });
        return v;
    }

    /**
     * Advances startTime to the next week's first day. If fewer than seven days remain in the
     * month, the current week already reaches the month's end, so the next starts on the 1st of
     * the next month. Otherwise it moves 8 - DAY_OF_WEEK days to the next Sunday: from Sunday the
     * 7th that is 7 days to the 14th, from Wednesday the 1st it is 4 days to the 5th.
     */
    private void afterStartDate() {
        Calendar tmp = (Calendar)startTime.clone();
        tmp.set(Calendar.DAY_OF_MONTH, 1);
        tmp.add(Calendar.MONTH, 1);
        tmp.add(Calendar.DAY_OF_MONTH, -1);
        int interval = tmp.get(Calendar.DAY_OF_MONTH) - startTime.get(Calendar.DAY_OF_MONTH);
        if (interval < 7) {
            startTime.set(Calendar.DAY_OF_MONTH, 1);
            startTime.add(Calendar.MONTH, 1);
        } else {
            int curWeek = startTime.get(Calendar.DAY_OF_WEEK);
            int firstOfWeek = 7 - (curWeek - 1);
            startTime.add(Calendar.DAY_OF_MONTH, firstOfWeek);
        }
        // endTime is rebuilt from a copy so the two fields do not share one Calendar, since
        // getLastDayOfWeek changes its argument.
        endTime = (Calendar)startTime.clone();
        endTime = getLastDayOfWeek(endTime);
    }

    /**
     * Steps startTime back one week. From a Sunday on the 2nd to 7th, the earlier week is the one
     * cut at the 1st, so Sunday the 5th goes to the 1st; later Sundays step back seven days, as
     * the 12th to the 5th.
     */
    private void beforeStartDate() {
        int dayOfMonth = startTime.get(Calendar.DAY_OF_MONTH);
        if (dayOfMonth == 1) {
            // first day of the month: go to the last week of the previous month
            startTime.add(Calendar.DAY_OF_MONTH, -1);
            startTime = getFirstOfWeek(startTime);
        } else if (dayOfMonth <= 7) {
            startTime.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            startTime.add(Calendar.DAY_OF_MONTH, -7);
        }
        endTime = (Calendar)startTime.clone();
        endTime = getLastDayOfWeek(endTime);
    }


    /**
     * Labels the step, distance and calorie panels, which share a layout with summary_en,
     * summary_zh and data children, and keeps each data view for the handler.
     */
    private void initStepData(View view) {
        View step = view.findViewById(R.id.step);
        View km = view.findViewById(R.id.kilometer);
        View cal = view.findViewById(R.id.calories);

        CustomTextView txt = (CustomTextView) step
                .findViewById(R.id.summary_en);
        txt.setText(getString(R.string.sport_week_step_en));
        txt = (CustomTextView) step.findViewById(R.id.summary_zh);
        txt.setText(getString(R.string.sport_week_step_zh));
        stepTxt = (CustomTextView) step
                .findViewById(R.id.data);

        txt = (CustomTextView) km
                .findViewById(R.id.summary_en);
        txt.setText(getString(R.string.sport_week_kilometer_en));
        txt = (CustomTextView) km
                .findViewById(R.id.summary_zh);
        txt.setText(getString(R.string.sport_week_kilometer_zh));
        kmTxt = (CustomTextView) km
                .findViewById(R.id.data);

        txt = (CustomTextView) cal
                .findViewById(R.id.summary_en);
        txt.setText(getString(R.string.sport_week_calories_en));
        txt = (CustomTextView) cal.findViewById(R.id.summary_zh);
        txt.setText(getString(R.string.sport_week_calories_zh));
        calTxt = (CustomTextView) cal
                .findViewById(R.id.data);
    }

    // The thread and the handler read through mActivity, not getActivity() or getString(), which
    // fail once the user has left the tab.
    class QueryThread extends Thread {
        @Override
        public void run() {
            super.run();
            threadRunning = true;
            // Both ends lie in the same month, so the days of the month count the days even across
            // a clock change, whose week is an hour short or long. Adding 1 makes the range
            // inclusive: a Sunday-to-Saturday span is 6 days apart and gives 7.
            int durDays = endTime.get(Calendar.DAY_OF_MONTH) - startTime.get(Calendar.DAY_OF_MONTH);
            ++durDays;
            String startStr = mActivity.getString(R.string.date_format2, startTime, startTime, startTime, startTime, startTime);
            Log.v("www", "str7 " + startStr);
            String endStr = mActivity.getString(R.string.date_format2, endTime, endTime, endTime, endTime, endTime);
            Log.v("www", "str8 " + endStr);
            Log.v("www", "length is " + durDays);
            // A fresh zeroed array each run, which queryExercise relies on since it adds into its
            // entry; the totals are reset for the same reason.
            stepDatas = new int[durDays];
            totalSteps = 0;
            total_calories = 0;
            total_distance = 0;
            // Days not before today go to the exercise log with needAddAnalysis false, so no
            // summary is stored for them; earlier days use AnalysisLog.
            Calendar today = util.getCustomCalendar(Calendar.getInstance());
            Calendar tmpCal = (Calendar) startTime.clone();
            for (int i = 0; i < durDays; i++) {
                if (!tmpCal.before(today) ) { //cur day, fetch just from db
                    if (!queryExercise(i, tmpCal, false)) {
                        // A failed day ends the run with arg1 0, leaving the views as they were.
                        mHandler.obtainMessage(MSG_DATA_INIT, 0, 0).sendToTarget();
                        return;
                    }
                }
                else { // day before cur day, fetch from the analysis log
                    AnalysisData data = AnalysisLog.querySport(mActivity, tmpCal.getTimeInMillis());
                    if (data == null) {
                        mHandler.obtainMessage(MSG_DATA_INIT, 0, 0).sendToTarget();
                        return;
                    }
                    // A step of -1 marks a day without a stored summary, so it is computed from
                    // the exercise log and may be stored for later queries.
                    if (-1 == data.step) {
                        if (!queryExercise(i, tmpCal,true)) {
                            mHandler.obtainMessage(MSG_DATA_INIT, 0, 0).sendToTarget();
                            return;
                        }
                    }
                    else {
                        stepDatas[i] = data.step;
                        totalSteps += data.step;
                        total_distance += data.kilometer;
                        total_calories += data.calories;
                    }
                }

                tmpCal.add(Calendar.DATE, 1);
            }
            // arg1 1 tells the handler the array and totals are complete.
            mHandler.obtainMessage(MSG_DATA_INIT, 1, 0).sendToTarget();
        }
    };


    /**
     * Reads one day's entries from the exercise log, adds the calculator's distance and calories
     * to the totals, and sums the entries into stepDatas[index] and totalSteps. Returns false
     * without changes when the log returns null.
     */
    private boolean queryExercise(int index, Calendar cur, boolean needAddAnalysis) {
        int[] datas = ExerciseLog.querySportDataForUI(mActivity, cur);
        if (null == datas) {
            return false;
        } else {
            SportDataCalculation.OutputData out = sportCal.calcuRunningData(datas);
            total_distance += out.total_distance;
            total_calories += out.total_calories;
            for (int j = 0; j < datas.length; j++) {
                stepDatas[index] += datas[j];
            }
            totalSteps += stepDatas[index];
            // The summary is stored only for past days, and only when the last sync is at least a
            // day after cur's time; otherwise the day is recomputed on each query.
            if (needAddAnalysis && cur.getTimeInMillis() + DateUtils.DAY_IN_MILLIS <= mConfig.getLastSync()) {
                AnalysisLog.addSport(mActivity, stepDatas[index], out.total_distance, out.total_calories, cur.getTimeInMillis());
            }
            return true;
        }
    }
}
