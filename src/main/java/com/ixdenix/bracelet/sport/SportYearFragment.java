/*
 * Shows a year of daily step data as monthly bars, six months per page, together with the year's
 * totals of steps, distance and calories. onCreateView puts the current month in the last slot and
 * starts QueryThread, which fills the twelve monthly sums and the totals for currentCalendar's
 * year off the main thread. The thread then posts MSG_DATA_INIT, and mHandler copies the visible
 * months into the bar view. A flip calls afterStartDate or beforeStartDate, which run a new query
 * only when the year changes; MSG_BAR_FLIP slides the two rulers, and onAnimationEnd applies the
 * new startNum. currentCalendar and startNum are the state that every step reads.
 */
package com.ixdenix.bracelet.sport;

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

import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.widget.ImuBarView;
import com.ixdenix.bracelet.widget.ImuRulerView;
import com.ixdenix.imu.database.AnalysisData;
import com.ixdenix.imu.database.AnalysisLog;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;
import com.ixdenix.util.SportDataCalculation;
import com.ixdenix.util.util;
import com.ixdenix.widget.CustomTextView;

import java.util.Calendar;

public class SportYearFragment extends Fragment implements Animator.AnimatorListener {

    private static final int MSG_DATA_INIT = 0;
    private static final int MSG_BAR_FLIP = 1;

    private ImuBarView yearBarView;
    private CustomTextView stepTxt;
    private CustomTextView kmTxt;
    private CustomTextView calTxt;
    private CustomTextView timeLeft;
    private CustomTextView timeRight;
    private CustomTextView ribbonZH;
    private CustomTextView ribbonUS;
    private ImuRulerView rulerView;
    private ImuRulerView tmpRuler;

    private ObjectAnimator animation;
    private ObjectAnimator tmpAnimation;

    private SportDataCalculation sportCal;

    /**
     * Direction of the last accepted flip, stored before MSG_BAR_FLIP is sent so the handler can
     * choose the animation signs.
     */
    private boolean barFlipTolLeft = false;
    /**
     * Time in milliseconds of the last accepted flip; any flip less than 1000 ms later is ignored.
     */
    private long lastFilpTime = 0;

    /**
     * Set by QueryThread and cleared by MSG_DATA_INIT; flips are ignored while it is true, so the
     * window cannot move during a query.
     */
    private boolean threadRunning = false;
    /**
     * Month index (0 is January) of the first bar slot. A negative value means leading empty
     * slots: -3 leaves three blanks and then shows January to March. The navigation code keeps it
     * between -5 and 11.
     */
    private int startNum = 0;
    private SportActivity mActivity;
    private Config mConfig;

    private int totalSteps;

    /**
     * Step sums per month for the whole year, index 0 being January, zeroed and refilled by each
     * QueryThread.
     */
    private int stepDatas[] = new int[12];
    private float total_distance = 0.0f;
    private float total_calories = 0.0f;

    /**
     * Largest monthly sum over all twelve months, not only the visible six, so every page of one
     * year shares the same bar scale.
     */
    private float maxValue = 0.0f;

    /**
     * Last month shown in the window; its year decides which year QueryThread loads.
     */
    private Calendar currentCalendar = util.getCustomCalendar(Calendar.getInstance());

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_INIT:
                    // Clearing the flag here enables flips again; this message is also sent when
                    // no query ran.
                    threadRunning = false;
                    mActivity.stopQuery();
                    stepTxt.setText(String.valueOf(totalSteps));
                    kmTxt.setText(util.formatFloat(total_distance, 3));
                    calTxt.setText(util.formatFloat(total_calories, 1));

                    float[] datas = new float[6];
                    int i = 0;
                    for (i = 0; i < datas.length; i++) {
                        datas[i] = 0.0f;
                    }

                    Log.v("www", "startNum " + startNum);

                    // Leading blanks: with startNum -3 the loop runs i = 3..5 and copies
                    // stepDatas[0..2] into datas[3..5].
                    if(startNum < 0){
                        for(i = -startNum; i < 6; i++){
                            datas[i] = stepDatas[startNum + i];
                        }
                    }else{
                        // Copies the months from startNum to currentCalendar's month. That is
                        // usually six, but after afterStartDate jumps to December with startNum 9
                        // it is 11 - 9 + 1 = 3, leaving the trailing slots at zero.
                        for(i = 0; i < currentCalendar.get(Calendar.MONTH) - startNum + 1; i++){
                            datas[i] = stepDatas[startNum + i];
                        }
                    }

                    String str = "";
                    for(i = 0; i < datas.length; i++){
                        str += datas[i] + "  ";
                    }

                    Log.v("www", "str " + str);

                    // Bars grow from 0 to full size over 500 ms, undoing the collapse started by
                    // the flip callback.
                    yearBarView.initData(datas, maxValue);

                    ObjectAnimator barAnimation = ObjectAnimator.ofFloat(
                            yearBarView, "scale", 0.0f, 1.0f).setDuration(500);
                    barAnimation.start();


                    break;
                case MSG_BAR_FLIP:
                    tmpRuler.setVisibility(View.VISIBLE);
                    // tmpRuler is given the numbers rulerView showed before the flip, because the
                    // new startNum reaches rulerView only in onAnimationEnd.
                    tmpRuler.flipTmpView(barFlipTolLeft, rulerView.getStartNumber(),
                            rulerView.getMaxNumber(), null);

                    int view_width = rulerView.getWidth();
                    // The travel leaves a 10 dp margin on each side. For example, a 1000 px ruler
                    // at 3 px per dp gives (1000 - 60) / 1000 = 0.94.
                    float scale =
                            (float) (view_width - util.dip2px(getActivity(), 10) * 2) / view_width;

                    // With scale 0.94 and toLeft, rulerView animates 0 to -0.94 while tmpRuler
                    // animates 1 to 0.06; otherwise they animate 0 to 0.94 and -1 to -0.06. Both
                    // rulers move the same distance in the same direction.
                    if (barFlipTolLeft) {
                        animation = ObjectAnimator.ofFloat(rulerView,
                                "scale", 0.0f, -scale).setDuration(500);
                        animation.addListener(SportYearFragment.this);

                        tmpAnimation = ObjectAnimator.ofFloat(tmpRuler,
                                "scale", 1.0f, 1.0f - scale).setDuration(500);
                        tmpAnimation.addListener(SportYearFragment.this);
                        tmpAnimation.start();
                        animation.start();
                    } else {
                        animation = ObjectAnimator.ofFloat(rulerView,
                                "scale", 0.0f, scale).setDuration(500);
                        animation.addListener(SportYearFragment.this);
                        tmpAnimation = ObjectAnimator.ofFloat(tmpRuler,
                                "scale", -1.0f, -(1.0f - scale)).setDuration(500);
                        tmpAnimation.addListener(SportYearFragment.this);
                        tmpAnimation.start();
                        animation.start();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

        // Day 1 keeps later set(MONTH, ...) calls in the intended month; on a 31st, setting
        // February would roll over into March. It also makes QueryThread's walk start on January
        // 1.
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // Puts the current month in the sixth slot; March (2) gives -3.
        startNum = currentCalendar.get(Calendar.MONTH) - 5;

        mConfig = new Config(getActivity());
        rulerView.setMaxNumber(12);
        rulerView.setMinNumber(0);
        rulerView.setStartNumber(startNum);
        setRibbonData();

        // Assigned before startQuery and the thread, because both the thread and the handler use
        // it.
        mActivity = (SportActivity) getActivity();
        // the query thread uses the calculator at once, so it is made before the thread starts
        Person person = Person.getPersonFromPreference(getActivity());
        sportCal = new SportDataCalculation(person.height, person.weight, person.age, person.gender);
        mActivity.startQuery();
        new QueryThread().start();

        yearBarView.registerFlipCallback(new ImuBarView.BarViewFlip() {

            @Override
            public void onBarFlip(boolean toLeft) {

                Calendar now = Calendar.getInstance();
                // Two guards apply: flips are throttled to one per second, and no flip is accepted
                // while a query is running.
                if (now.getTimeInMillis() - lastFilpTime >= 1000 && !threadRunning) {
                    lastFilpTime = now.getTimeInMillis();

                    // A flip to the left moves forward to later months.
                    if (toLeft){
                        afterStartDate();
                    }else{
                        beforeStartDate();
                    }

                    barFlipTolLeft = toLeft;

                    setRibbonData();
                    mHandler.sendEmptyMessage(MSG_BAR_FLIP);

                    // Collapses the bars to zero for 100 ms while new data is prepared;
                    // MSG_DATA_INIT grows them again.
                    ObjectAnimator barAnimation = ObjectAnimator.ofFloat(
                            yearBarView, "scale", 0.0f, 0.0f).setDuration(100);
                    barAnimation.start();
                }
            }
        });

        return view;
    }

    /**
     * Counts the months that have real data in the window. startNum -3 gives 3, startNum 9 gives
     * 12 - 9 = 3, and anything from 0 to 6 gives 6.
     */
    private void setRibbonData() {

        int number = 6;
        if(startNum < 0){
            number = startNum + 6;
        }else if(startNum > 6){
            number = 12 - startNum;
        }

        // Works on a clone so currentCalendar stays unchanged; the first shown month is clamped to
        // January when leading slots are blank.
        Calendar tmp = (Calendar) currentCalendar.clone();
        tmp.set(Calendar.MONTH, startNum < 0 ? 0 : startNum);

        String zhStr = getString(R.string.year_format_sport_zh, tmp, tmp, currentCalendar, String.valueOf(number));
        String usStr = getString(R.string.year_format_sport_us, tmp, tmp, currentCalendar, String.valueOf(number));

        ribbonZH.setText(zhStr);
        ribbonUS.setText(usStr);

    }

    /**
     * Moves the window back by one page. If the last month is before July, it jumps to the
     * previous year's December with startNum 6 and queries again. Otherwise it steps back by the
     * number of months shown, for example December with startNum 9 goes to September with startNum
     * 3, and redraws the data already held.
     */
    private void beforeStartDate() {
        boolean needQuery = false;

        int month = currentCalendar.get(Calendar.MONTH);
        if(month < 6){
            currentCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            currentCalendar.add(Calendar.MONTH, -1);
            needQuery = true;
        }else{
            currentCalendar.add(Calendar.MONTH, -(month - startNum + 1));
        }
        startNum = currentCalendar.get(Calendar.MONTH) - 5;

        if(needQuery){
            mActivity.startQuery();
            new QueryThread().start();
        }else{
            mHandler.sendEmptyMessage(MSG_DATA_INIT);
        }
    }

    /**
     * Moves the window forward by one page. December goes to the next year's June with startNum 0
     * and a new query. July to November jumps to December of the same year, for example September
     * gives startNum 9. January to June moves six months on, so March with startNum -3 becomes
     * September with startNum 3.
     */
    private void afterStartDate() {
        boolean needQuery = false;

        int month = currentCalendar.get(Calendar.MONTH);

        if(month == Calendar.DECEMBER){
            currentCalendar.add(Calendar.MONTH, 6);
            startNum = 0;
            needQuery = true;
        }else if(month > 5){
            currentCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
            startNum = month + 1;
        }else{
            currentCalendar.add(Calendar.MONTH, 6);
            startNum = currentCalendar.get(Calendar.MONTH) - 5;
        }

        if(needQuery){
            mActivity.startQuery();
            new QueryThread().start();
        }else{
            mHandler.sendEmptyMessage(MSG_DATA_INIT);

        }
    }

    /**
     * The three summary blocks use the same child ids, so each lookup is made inside its own
     * block. The labels are set once, and the data views are kept for MSG_DATA_INIT.
     */
    private void initStepData(View view) {
        View stepView = view.findViewById(R.id.step);
        View KMView = view.findViewById(R.id.kilometer);
        View CaloriesView = view.findViewById(R.id.calories);
        CustomTextView txt = (CustomTextView) stepView.findViewById(R.id.summary_en);
        txt.setText(getString(R.string.sport_year_step_en));
        CustomTextView txt1 = (CustomTextView) stepView.findViewById(R.id.summary_zh);
        txt1.setText(getString(R.string.sport_year_step_zh));
        stepTxt = (CustomTextView) stepView.findViewById(R.id.data);

        CustomTextView txt2 = (CustomTextView) KMView.findViewById(R.id.summary_en);
        txt2.setText(getString(R.string.sport_year_kilometer_en));
        CustomTextView txt3 = (CustomTextView) KMView.findViewById(R.id.summary_zh);
        txt3.setText(getString(R.string.sport_year_kilometer_zh));
        kmTxt = (CustomTextView) KMView.findViewById(R.id.data);

        CustomTextView txt4 = (CustomTextView) CaloriesView.findViewById(R.id.summary_en);
        txt4.setText(getString(R.string.sport_year_calories_en));
        CustomTextView txt5 = (CustomTextView) CaloriesView.findViewById(R.id.summary_zh);
        txt5.setText(getString(R.string.sport_year_calories_zh));
        calTxt = (CustomTextView) CaloriesView.findViewById(R.id.data);
    }

    /**
     * Refills all twelve months of currentCalendar's year off the main thread and always ends by
     * posting MSG_DATA_INIT. It reads through mActivity, not getActivity(), which is null once the
     * user has left the tab.
     */
    class QueryThread extends Thread{

        @Override
        public void run() {
            super.run();
            threadRunning = true;
            // Reset before summing, so a value from an earlier year cannot outlast a year with
            // smaller months.
            maxValue = 0.0f;

            // Gets February's length for this year as the days between February 1 and March 1; a
            // leap year gives 29.
            Calendar tmpCalendar = (Calendar) currentCalendar.clone();
            tmpCalendar.set(Calendar.MONTH, Calendar.FEBRUARY);
            long febStart = tmpCalendar.getTimeInMillis();

            tmpCalendar.add(Calendar.MONTH, 1);
            long marchStart = tmpCalendar.getTimeInMillis();

            // The divisor is 86,400,000 ms, which fits in an int.
            months[1] = (int) ((marchStart - febStart) / (1000 * 60 * 60 * 24));

            for (int i = 0; i < stepDatas.length; i++) {
                stepDatas[i] = 0;
            }
            totalSteps = 0;
            total_distance = 0;
            total_calories = 0;

            Calendar today = util.getCustomCalendar(Calendar.getInstance());

            Calendar tmpCalendar1 = (Calendar) currentCalendar.clone();
            tmpCalendar1.set(Calendar.MONTH, Calendar.JANUARY);

            for (int i = 0; i < stepDatas.length; i++) {
                // The walk advances exactly months[i] days per month index, so each day's data
                // lands in bucket i of the year being loaded.
                for (int j = 0; j < months[i]; j++) {
                    // Past days use the cached daily summary. Today and later days are always
                    // calculated from the exercise log and never stored, since their data can
                    // still change.
                    if (tmpCalendar1.before(today)) {
                        AnalysisData analysis = AnalysisLog.querySport(mActivity, tmpCalendar1.getTimeInMillis());

                        // A null summary ends the walk early; the months summed so far are still
                        // shown.
                        if (analysis == null) {
                            mHandler.sendEmptyMessage(MSG_DATA_INIT);
                            return;
                        }
                        // Step -1 marks a day with no summary yet; it is calculated from the
                        // exercise log and may be stored.
                        if (-1 == analysis.step) {// 如果为-1，代表这天的数据今天之前未存
                            if (!queryExercise(i, tmpCalendar1, true)) {
                                mHandler.sendEmptyMessage(MSG_DATA_INIT);
                                return;
                            }
                        } else {
                            stepDatas[i] += analysis.step;
                            totalSteps += analysis.step;
                            total_distance += analysis.kilometer;
                            total_calories += analysis.calories;
                        }
                    } else {
                        if (!queryExercise(i, tmpCalendar1, false)) {
                            mHandler.sendEmptyMessage(MSG_DATA_INIT);
                            return;
                        }
                    }
                    tmpCalendar1.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            // maxValue becomes the highest month of the year and is passed to initData as the bar
            // scale.
            for (int i = 0; i < stepDatas.length; i++) {
                if (stepDatas[i] > maxValue) {
                    maxValue = stepDatas[i];
                }
            }

            mHandler.sendEmptyMessage(MSG_DATA_INIT);

        }
    }

    /**
     * Adds one day's exercise data to month `index` and to the totals. It returns false only without
     * a context, which makes QueryThread stop; a day with no data adds zeros.
     */
    private boolean queryExercise(int index, Calendar date , boolean needAddAnalysis) {
        int datas[] = ExerciseLog.querySportDataForUI(mActivity, date);
        if (datas != null) {
            SportDataCalculation.OutputData out = sportCal.calcuRunningData(datas);
            total_distance += out.total_distance;
            total_calories += out.total_calories;

            int sum = 0;
            // The day's steps are the sum of every entry in the returned array.
            for (int k = 0; k < datas.length; k++) {
                sum += datas[k];
            }

            stepDatas[index] += sum;
            totalSteps += sum;

            // Stores the summary only when the whole day ended before the last sync. A day
            // starting at T is stored only if the last sync is at or after T + 86,400,000 ms.
            if(needAddAnalysis && date.getTimeInMillis() + DateUtils.DAY_IN_MILLIS <= mConfig.getLastSync()){
                AnalysisLog.addSport(mActivity, sum, out.total_distance, out.total_calories, date.getTimeInMillis());
            }
            return true;

        }

        // A null array returns false, which makes QueryThread stop.
        return false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    /**
     * Both ruler animators report here. The parameter hides the field, so this removes the
     * listener from whichever animator ended and also from tmpAnimation. The steps give the same
     * result if it runs twice.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        tmpRuler.setVisibility(View.GONE);
        rulerView.setStartNumber(startNum);
        rulerView.setScale(0.0f);
        animation.removeListener(this);
        tmpAnimation.removeListener(this);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

	/**
	 * Days per month index, read by QueryThread; entry 1 is overwritten on each query with that
	 * year's February length.
	 */
	private int[] months = {31,28,31,30,31,30,31,31,30,31,30,31}; 

}
