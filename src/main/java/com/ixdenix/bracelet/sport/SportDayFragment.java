/*
 * Shows one day's steps, distance and calories plus bars for six consecutive hours, which the user
 * pages through by flipping the bar view. A QueryThread loads the day into 24 hourly totals off
 * the UI thread, then posts MSG_DATA_INIT so the handler copies the current six-hour window into
 * the bar view and updates the totals. Flips move currentCalendar and startNum, query again only
 * when the window crosses midnight, and post MSG_BAR_FLIP to animate the ruler. The host must be
 * SportActivity, whose progress dialog brackets each query.
 */
package com.ixdenix.bracelet.sport;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.widget.ImuBarView;
import com.ixdenix.bracelet.widget.ImuRulerView;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.util.Person;
import com.ixdenix.util.SportDataCalculation;
import com.ixdenix.util.util;
import com.ixdenix.widget.CustomTextView;

import java.util.Calendar;

public class SportDayFragment extends Fragment implements Animator.AnimatorListener {

    private static final int MSG_DATA_INIT = 0;
    private static final int MSG_BAR_FLIP = 1;
    private CustomTextView stepTxt;
    private CustomTextView kmTxt;
    private CustomTextView calTxt;
    /**
     * Holds the direction of the last accepted flip; the MSG_BAR_FLIP handler reads it to choose
     * the animation signs.
     */
    private boolean barFlipTolLeft = false;
    private ImuBarView dayBarView;
    private CustomTextView timeLeft,timeRight,ribbonZH,ribbonUS;
    private ImuRulerView rulerView;
    private ImuRulerView tmpRuler;
    private ObjectAnimator animation,tmpAnimation;
    /**
     * Holds the time of the last accepted flip in milliseconds; flips arriving less than 1000 ms
     * later are dropped.
     */
    private long lastFilpTime = 0l;
    /**
     * QueryThread sets this when it runs and MSG_DATA_INIT clears it; while it is true, flips are
     * ignored.
     */
    private boolean threadRunning = false;
    /**
     * This is the hour of the first of the six bars and can be negative: at 3:00 it is -2, and the
     * first two bars then fall before midnight and stay empty.
     */
    private int startNum = 0;
    // stepDatas 代表24小时  (0--24)
    private float[] stepDatas = new float[24];
    private float total_distance=0;//运动里程
    private float total_calories = 0;//运动消耗的卡路里
    private int totalSteps;
    /**
     * Holds the largest hourly total of the whole loaded day; every window of that day is drawn
     * against this same maximum.
     */
    private float maxValue = 0;
    private SportActivity mActivity;
    /**
     * Its hour is the last hour of the visible window, and onCreateView zeroes its minutes,
     * seconds and milliseconds.
     */
    private Calendar currentCalendar = Calendar.getInstance();
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_INIT:
                    threadRunning = false;
                    mActivity.stopQuery();
                    stepTxt.setText(String.valueOf(totalSteps));
                    kmTxt.setText(util.formatFloat(total_distance, 3));
                    calTxt.setText(util.formatFloat(total_calories, 1));
                    
                    // All six slots start at zero, so hours outside the day stay empty. With
                    // startNum -2, the first loop fills slots 2..5 from hours 0..3. Otherwise the
                    // loop copies hour - startNum + 1 hours, which is normally 6; at hour 23 with
                    // startNum 21 it copies only hours 21..23 into slots 0..2.
                    float[] datas = new float[6];
                    for (int i = 0; i < datas.length; i++) {
                        datas[i] = 0f;
                    }
                    Log.v("www", "startNum " + startNum);
                    if (startNum < 0) {
                        for (int i = -startNum; i < 6; i++) {
                            datas[i] = stepDatas[startNum+i];
                        }
                    } else {
                        for (int i = 0; i < currentCalendar.get(Calendar.HOUR_OF_DAY) - startNum + 1; i++) {
                            datas[i] = stepDatas[startNum + i];
                        }
                    }
                    String str = "";
                    for (int i = 0; i < datas.length; i++) {
                        str = str +datas[i]+"  ";
                    }
                    Log.v("www", "str "+str);
                    dayBarView.initData(datas, maxValue );
                    ObjectAnimator barAnimation = ObjectAnimator.ofFloat(dayBarView, "scale", 0f,1.0f).setDuration(500);
                    barAnimation.start();
                    break;
                case MSG_BAR_FLIP:
                    // startNum already holds the new window at this point, but rulerView keeps the
                    // old start number until onAnimationEnd, so tmpRuler is set up with the
                    // outgoing window.
                    tmpRuler.setVisibility(View.VISIBLE);
                    tmpRuler.flipTmpView(barFlipTolLeft, rulerView.getStartNumber(), rulerView.getMaxNumber(),null);
                    int view_width = rulerView.getWidth();
                    // This is the share of the width left after 10 dp on each side: a 1000 px
                    // width with 10 dp = 20 px gives (1000 - 40) / 1000 = 0.96. The two rulers
                    // animate with opposite signs that depend on the flip direction.
                    float scale = (float) (view_width - util.dip2px(getActivity(), 10.0f) * 2) / (view_width);
                    if (barFlipTolLeft) {
                        animation = ObjectAnimator.ofFloat(rulerView, "scale", 0f, -scale).setDuration(500);
                        animation.addListener(SportDayFragment.this);
                        tmpAnimation = ObjectAnimator.ofFloat(tmpRuler, "scale", 1f, 1 - scale).setDuration(500);
                        tmpAnimation.addListener(SportDayFragment.this);
                        tmpAnimation.start();
                        animation.start();
                    } else {
                        animation = ObjectAnimator.ofFloat(rulerView, "scale", 0f, scale).setDuration(500);
                        animation.addListener(SportDayFragment.this);
                        tmpAnimation = ObjectAnimator.ofFloat(tmpRuler, "scale", -1f, -(1 - scale)).setDuration(500);
                        tmpAnimation.addListener(SportDayFragment.this);
                        tmpAnimation.start();
                        animation.start();
                    }
                    break;
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exercise_fragment, null, false);
        initStepData(view);
        dayBarView = (ImuBarView) view.findViewById(R.id.bar_view);
        timeLeft = (CustomTextView) view.findViewById(R.id.time_left);
        timeRight = (CustomTextView) view.findViewById(R.id.time_right);
        ribbonZH = (CustomTextView) view.findViewById(R.id.ribbon_zh);
        ribbonUS = (CustomTextView) view.findViewById(R.id.ribbon_us);
        rulerView = (ImuRulerView) view.findViewById(R.id.ruler_view);
        tmpRuler = (ImuRulerView) view.findViewById(R.id.ruler_tmpview);
        // Truncating to the whole hour makes every later hour step move currentCalendar from one
        // hour boundary to the next.
        currentCalendar.set(Calendar.MINUTE, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        // The window ends at the current hour, so 14:00 gives startNum 9 and bars for hours 9..14.
        startNum = currentCalendar.get(Calendar.HOUR_OF_DAY) - 5 ;
        rulerView.setMaxNumber(24);
        rulerView.setMinNumber(0);
        rulerView.setStartNumber(startNum);
        setTimeName();
        
        setRibbonData();
        // The cast requires the host to be SportActivity; the query thread and the handler use
        // this stored reference.
        mActivity = (SportActivity)getActivity();
        // The dialog is shown before the thread starts, and MSG_DATA_INIT dismisses it.
        mActivity.startQuery();
        new QueryThread().start();
        dayBarView.registerFlipCallback(new ImuBarView.BarViewFlip() {
            @Override
            public void onBarFlip(boolean toLeft) {
                Calendar rightNow = Calendar.getInstance();

                // ignore flips within one second of the last one or while a query is running
                if (rightNow.getTimeInMillis() - lastFilpTime >= 1000 && !threadRunning) {
                    lastFilpTime = rightNow.getTimeInMillis();
                    // refreshData
                    if (toLeft) {
                        // Flipping left moves to later hours and flipping right to earlier ones.
                        // Both paths update startNum and currentCalendar before setRibbonData and
                        // MSG_BAR_FLIP read them.
                        afterStartDate();
                    } else {
                        beforeStartDate();
                    }
                    barFlipTolLeft = toLeft;
                    setRibbonData();
                    mHandler.sendEmptyMessage(MSG_BAR_FLIP);
                    ObjectAnimator animation = ObjectAnimator.ofFloat(dayBarView, "scale", 0f, 0f).setDuration(100);
                    animation.start();
                }
                
            }
        });
        return view;
        
    }
    
    /**
     * The left label follows the window's first hour and the right label the hour just past its
     * end, and each reads as morning when below 12. For example, startNum 9 gives morning on the
     * left and afternoon on the right, because 15 is not below 12.
     */
    private void setTimeName() {
        if (startNum < 12) {
            timeLeft.setText(getString(R.string.morning_us));
        } else {
            timeLeft.setText(getString(R.string.afternoon_us));
        }
        if (startNum + 6 < 12) {
            timeRight.setText(getString(R.string.morning_zh));
        } else {
            timeRight.setText(getString(R.string.afternoon_zh));
        }
    }

    /**
     * Counts the hours of the window that lie inside the day: startNum -2 gives 4, startNum 21
     * gives 3, and any value from 0 to 18 gives 6. The calendar fills three format arguments next
     * to that count.
     */
    private void setRibbonData() {
        int number = 6;
        if (startNum < 0) {
            number = startNum + 6;
        } else if (startNum > 18) {
            number = 24 - startNum;
        }
        String zhStr = getString(R.string.day_format_sport_zh, currentCalendar, currentCalendar, currentCalendar,
                String.valueOf(number));
        String usStr = getString(R.string.day_format_sport_us, currentCalendar, currentCalendar, currentCalendar,
                String.valueOf(number));
        ribbonZH.setText(zhStr);
        ribbonUS.setText(usStr);
    }
    
    /**
     * Moves the window back by its own width: hour 14 with startNum 9 subtracts 6, giving hour 8
     * and startNum 3. Before 6:00 it instead jumps to 23:00 of the previous day with startNum 18,
     * and that jump needs a fresh query.
     */
    private void beforeStartDate() {
        boolean needRefresh = false;
        int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 6) {
            currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
            currentCalendar.add(Calendar.HOUR_OF_DAY, -1);
            needRefresh = true;
        } else {
            currentCalendar.add(Calendar.HOUR_OF_DAY, -(hour - startNum + 1));
        }
        startNum = currentCalendar.get(Calendar.HOUR_OF_DAY) - 5;
        setTimeName();
        if (needRefresh) {
            mActivity.startQuery();
            new QueryThread().start();
        } else {
            mHandler.sendEmptyMessage(MSG_DATA_INIT);
        }
    }
    
    /**
     * Moves the window forward. From 23:00 it adds six hours into the next day, giving 05:00 and
     * startNum 0, and queries again. From 18..22 it stops at 23:00 with startNum one past the old
     * hour, so 20 gives hours 21..23. Otherwise it adds six, so hour 5 becomes 11 with startNum 6.
     */
    private void afterStartDate() {
        boolean needRefresh = false;
        int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        if (hour == 23) {
            currentCalendar.add(Calendar.HOUR_OF_DAY, 6);
            startNum = 0;
            needRefresh = true;
        } else if (hour > 17) {
            currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
            startNum = hour + 1;
        } else {
            currentCalendar.add(Calendar.HOUR_OF_DAY, 6);
            startNum = currentCalendar.get(Calendar.HOUR_OF_DAY) - 5;
        }
        setTimeName();
        // Only a change of day queries again; otherwise MSG_DATA_INIT re-windows the stepDatas
        // already loaded.
        if (needRefresh) {
            mActivity.startQuery();
            new QueryThread().start();
        } else {
            mHandler.sendEmptyMessage(MSG_DATA_INIT);
        }
    }
    
    /**
     * The three summary blocks use the same child ids, so each lookup goes through its block's own
     * view; only the data text views are kept for later updates.
     */
    private void initStepData(View view) {
        View stepView = view.findViewById(R.id.step);
        View KMView = view.findViewById(R.id.kilometer);
        View CaloriesView = view.findViewById(R.id.calories);
        CustomTextView txt = (CustomTextView) stepView.findViewById(R.id.summary_en);
        txt.setText(getString(R.string.sport_day_step_en));
        CustomTextView txt1 = (CustomTextView) stepView.findViewById(R.id.summary_zh);
        txt1.setText(getString(R.string.sport_day_step_zh));
        stepTxt = (CustomTextView) stepView.findViewById(R.id.data);
        
        CustomTextView txt2 = (CustomTextView) KMView.findViewById(R.id.summary_en);
        txt2.setText(getString(R.string.sport_day_kilometer_en));
        CustomTextView txt3 = (CustomTextView) KMView.findViewById(R.id.summary_zh);
        txt3.setText(getString(R.string.sport_day_kilometer_zh));
        kmTxt = (CustomTextView) KMView.findViewById(R.id.data);
        
        CustomTextView txt4 = (CustomTextView) CaloriesView.findViewById(R.id.summary_en);
        txt4.setText(getString(R.string.sport_day_calories_en));
        CustomTextView txt5 = (CustomTextView) CaloriesView.findViewById(R.id.summary_zh);
        txt5.setText(getString(R.string.sport_day_calories_zh));
        calTxt = (CustomTextView) CaloriesView.findViewById(R.id.data);
    }
    
    @Override
    public void onAnimationCancel(Animator animation) {
    }
    
    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs for each animator that ends. It hides the outgoing ruler, gives rulerView the new
        // start number, resets its scale to 0, and removes this listener from the ended animator
        // and from tmpAnimation.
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
    
    /**
     * Loads the whole day from hour 0 off the UI thread. The clone keeps currentCalendar
     * unchanged. It reads through mActivity, not getActivity() or getString(), which fail once the
     * user has left the tab.
     */
    class QueryThread extends Thread {
        @Override
        public void run() {
            super.run();
            threadRunning = true;
            // maxValue is reset here because the loop below recomputes it from the new day.
            maxValue = 0f;
            
            Calendar calendar = (Calendar) currentCalendar.clone();
            // Sets hour 0 of the window's day; the smaller fields were already zeroed, and dateStr
            // below is only logged.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            String dateStr = mActivity.getString(R.string.date_format2, calendar, calendar, calendar, calendar, calendar);
            Log.v("www", "str7 "+dateStr);
            // stepDatas is cleared before the query, so a null result leaves every hour at zero.
            // In that case the totals are not touched and keep the previous query's values.
            for (int i = 0; i < stepDatas.length; i++) {
                stepDatas[i] = 0;
            }
            int[] datas = ExerciseLog.querySportDataForUI(mActivity, calendar);
            if (datas != null) {
                Log.v("www", "datas "+datas.length);
                Person userInfo = Person.getPersonFromPreference(mActivity);
                SportDataCalculation sportCal = new SportDataCalculation(userInfo.height, userInfo.weight,
                        userInfo.age, userInfo.gender);
                SportDataCalculation.OutputData out = sportCal.calcuRunningData(datas);
                total_distance = out.total_distance;
                total_calories = out.total_calories;
                totalSteps = 0;
                // every 12 samples are summed into one hour
                for (int i = 0; i < datas.length; i++) {
                    totalSteps += datas[i];
                    // For example, sample 30 goes to hour 2; an array longer than 288 samples
                    // would index past stepDatas.
                    int index = i / 12;
                    stepDatas[index] += datas[i];
                }
                for (int i = 0; i < stepDatas.length; i++) {
                    if (stepDatas[i] > maxValue)
                        maxValue = stepDatas[i];
                }
                // Both branches post MSG_DATA_INIT, which clears threadRunning and dismisses the
                // dialog, so the query state ends even on a null result.
                mHandler.sendEmptyMessage(MSG_DATA_INIT);
            } else {
                mHandler.sendEmptyMessage(MSG_DATA_INIT);
            }
        }
        
    }
    
}
