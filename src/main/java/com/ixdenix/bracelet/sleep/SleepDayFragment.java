/*
 * Shows one night of sleep as hourly bars, six hours at a time, with a ruler of hour labels and
 * totals for shallow, deep and overall sleep. onResume, and any flip past either end of the night,
 * start QueryThread. It loads the stored bed and wake times and the 5-minute samples, sums them
 * per hour into datas, and posts MSG_DATA_INIT so mHandler redraws on its own thread. A flip
 * inside the night only moves startNum by six and redraws from the existing datas. MSG_BAR_FLIP
 * slides the ruler, and onAnimationEnd settles it at startNum. A one-second gap between flips,
 * plus threadRunning, keeps flips from overlapping a query.
 */
package com.ixdenix.bracelet.sleep;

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
import android.widget.ImageView;

import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.widget.ImuBarView;
import com.ixdenix.bracelet.widget.ImuRulerView;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.SleepDataCalculation;
import com.ixdenix.util.util;
import com.ixdenix.widget.CustomTextView;

import java.util.Calendar;

public class SleepDayFragment extends Fragment implements Animator.AnimatorListener{

    /**
     * Message codes for mHandler: MSG_DATA_INIT redraws the bars, ruler and totals, and
     * MSG_BAR_FLIP runs the ruler slide.
     */
    private static final int MSG_DATA_INIT = 0;
    private static final int MSG_BAR_FLIP = 1;

    private SleepActivity mActivity;
    /**
     * Direction of the last accepted flip, read later by the MSG_BAR_FLIP handler to pick the
     * slide direction.
     */
    private boolean barFlipTolLeft = false;
    /**
     * Time in milliseconds of the last accepted flip; a flip less than 1000 ms after it is
     * ignored.
     */
    private long lastFilpTime = 0;
    /**
     * Set when QueryThread runs and cleared by MSG_DATA_INIT; flips are ignored while it is true.
     */
    private boolean threadRunning = false;
    /**
     * Index of the first hour bar in view, moved in steps of 6 and reset to 0 whenever the day
     * changes.
     */
    private int startNum = 0;

    private ImuRulerView rulerView;
    /**
     * Shown only during a flip, holding the old ruler range and labels while rulerView slides;
     * onAnimationEnd hides it again.
     */
    private ImuRulerView tmpRuler;
    /**
     * Animators of the last flip; onAnimationEnd removes this fragment as their listener.
     */
    private ObjectAnimator  animation;
    private ObjectAnimator  tmpAnimation;
    private CustomTextView ribbonZH, ribbonUS;
    private CustomTextView timeLeft, timeRight;

    /**
     * Bed and wake times of the night in view, written by QueryThread and read by setTimeName and
     * the MSG_DATA_INIT handler.
     */
    private SleepData sleep = null;
    /**
     * Day in view; a flip past the first or last bar moves it by one day.
     */
    private Calendar currentCalendar = util.getCustomCalendar(Calendar.getInstance());
    private ImuBarView dayBarView ;
    private CustomTextView totalTxt, shallowTxt, deepTxt;

    /**
     * Hours of shallow, deep and total sleep, derived from counts of 5-minute samples.
     */
    private float totalTime, shallowTime, deepTime;
    /**
     * One summed value per hour of the night, from bed hour to wake hour; set to null by
     * queryFailure.
     */
    private float[] datas;
    /**
     * Largest entry of datas, passed to the bar view as the top of its scale.
     */
    private float maxValue = 0;
    /**
     * Number of hour bars, counting a partial wake hour; setting it up is the job of QueryThread.
     */
    private int data_length = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The shared summary layout is reused; initStepData relabels its three boxes for sleep.
        View view = inflater.inflate(R.layout.exercise_fragment, null, false);

        initStepData(view);

        dayBarView = (ImuBarView) view.findViewById(R.id.bar_view);

        timeLeft = (CustomTextView) view.findViewById(R.id.time_left);
        timeRight = (CustomTextView) view.findViewById(R.id.time_right);

        ribbonZH = (CustomTextView) view.findViewById(R.id.ribbon_zh);
        ribbonUS = (CustomTextView) view.findViewById(R.id.ribbon_us);

        rulerView = (ImuRulerView) view.findViewById(R.id.ruler_view);
        tmpRuler  = (ImuRulerView) view.findViewById(R.id.ruler_tmpview);

        rulerView.setMinNumber(0);
        setRibbonData();

        // The cast requires the host to be a SleepActivity; the query thread and the handler use
        // it.
        mActivity =  (SleepActivity)getActivity();

        dayBarView.registerFlipCallback(new ImuBarView.BarViewFlip(){

            @Override
            public void onBarFlip(boolean toLeft) {

                Calendar cal = Calendar.getInstance();

                // With flips at 0 ms and 600 ms, only the first is accepted; a flip during a
                // running query is also dropped.
                if (cal.getTimeInMillis() - lastFilpTime >= 1000 && threadRunning == false) {

                    lastFilpTime = cal.getTimeInMillis();


                    // A flip toward the left shows the next six hours, and one toward the right
                    // shows the previous six.
                    if (toLeft) {

                        afterStartDate();

                    } else {

                        beforeStartDate();

                    }


                    // Stored before posting MSG_BAR_FLIP, because the handler reads it later.
                    barFlipTolLeft = toLeft;

                    setRibbonData();

                    // When no requery was needed, the flip method above has already queued
                    // MSG_DATA_INIT, so the bars are redrawn before this slide runs.
                    mHandler.sendEmptyMessage(MSG_BAR_FLIP);

                    // Holds the bar view's scale at 0 for 100 ms, so the bars stay collapsed until
                    // MSG_DATA_INIT grows them from 0 to 1.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(dayBarView, "scale", new float[]{0.0f, 0.0f}).setDuration(100);
                    animation.start();

                }
            }
        });

        return view;
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        // Each startQuery here and in the flip methods is matched by the stopQuery in the
        // MSG_DATA_INIT handler.
        mActivity.startQuery();
        new QueryThread().start();

    }

    /**
     * Labels the ruler's ends as morning or afternoon, using the hour at the window start and the
     * hour six later. With bed hour 22 and startNum 6, the left end is 28 % 24 = 4 (morning) and
     * the right end is 34 % 24 = 10 (morning).
     */
    private void setTimeName(){

        if((sleep.sleepHour + startNum)%24 < 12){

            timeLeft.setText(mActivity.getString(R.string.morning_us));

        }else{

            timeLeft.setText(mActivity.getString(R.string.afternoon_us));

        }

        if((sleep.sleepHour + startNum + 6)%24 < 12){

            timeRight.setText(mActivity.getString(R.string.morning_zh));

        }else{

            timeRight.setText(mActivity.getString(R.string.afternoon_zh));

        }

    }

    /**
     * Passes currentCalendar three times to each format, along with the hours in view. That count
     * is normally 6, is 6 + startNum when startNum is negative, and is 24 - startNum above 18;
     * startNum 20 gives 4.
     */
    private void setRibbonData (){

        int number = 6;

        if(startNum < 0){

            number = 6 + startNum;

        }else if(startNum > 18){

            number = 24 - startNum;

        }

        String zhStr = getString(R.string.day_format_sleep_zh, currentCalendar, currentCalendar, currentCalendar, String.valueOf(number));
        String usStr = getString(R.string.day_format_sleep_us, currentCalendar, currentCalendar, currentCalendar, String.valueOf(number));

        ribbonZH.setText(zhStr);
        ribbonUS.setText(usStr);

    }

    /**
     * From the first window (startNum below 6), this moves to the previous day at startNum 0 and
     * needs a new query. Otherwise it steps back six hours and redraws from the current datas.
     */
    private void beforeStartDate(){

        boolean requeryData = false;

        if(startNum - 6 < 0){

            currentCalendar.add(Calendar.DATE, -1);

            startNum = 0;

            requeryData = true;

        }else{

            startNum -= 6;

        }

        if(requeryData){

            mActivity.startQuery();
            new QueryThread().start();

        }else{

            mHandler.sendEmptyMessage(MSG_DATA_INIT);

        }

    }

    /**
     * It moves to the next day once startNum + 6 reaches data_length. With 9 bars, startNum 6
     * gives 12 >= 9, which means day + 1, startNum 0 and a new query.
     */
    private void afterStartDate(){

        boolean requeryData = false;

        if(startNum + 6 >= data_length){

            currentCalendar.add(Calendar.DATE, 1);

            startNum = 0;

            requeryData = true;

        }else{

            startNum += 6;

        }

        if(requeryData){

            mActivity.startQuery();
            new QueryThread().start();

        }else {

            mHandler.sendEmptyMessage(MSG_DATA_INIT);

        }

    }

    /**
     * Puts total, shallow and deep sleep labels on the layout's step, kilometer and calories
     * boxes. It keeps each box's data view for the handler to fill.
     */
    private void initStepData(View view){

        ImageView ribbon = (ImageView)view.findViewById(R.id.ribbon);
        ImageView ribbonLeft = (ImageView)view.findViewById(R.id.ribbon_left);
        ImageView ribbonRight = (ImageView)view.findViewById(R.id.ribbon_right);

        ribbon.setImageResource(R.drawable.sleep_ribbon);
        ribbonLeft.setImageResource(R.drawable.sleep_ribbon_left);
        ribbonRight.setImageResource(R.drawable.sleep_ribbon_right);

        View stepView = view.findViewById(R.id.step);
        View KMView = view.findViewById(R.id.kilometer);
        View CaloriesView = view.findViewById(R.id.calories);

        CustomTextView txt = null;

        txt = (CustomTextView)stepView.findViewById(R.id.summary_en);
        txt.setText(getString(R.string.sleep_day_total_en));

        txt = (CustomTextView)stepView.findViewById(R.id.summary_zh);
        txt.setText(getString(R.string.sleep_day_total_zh));

        totalTxt = (CustomTextView)stepView.findViewById(R.id.data);

        txt = (CustomTextView)KMView.findViewById(R.id.summary_en);
        txt.setText(getString(R.string.sleep_day_shallow_en));

        txt = (CustomTextView)KMView.findViewById(R.id.summary_zh);
        txt.setText(getString(R.string.sleep_day_shallow_zh));

        shallowTxt = (CustomTextView)KMView.findViewById(R.id.data);


        txt = (CustomTextView)CaloriesView.findViewById(R.id.summary_en);
        txt.setText(getString(R.string.sleep_day_deep_en));

        txt = (CustomTextView)CaloriesView.findViewById(R.id.summary_zh);
        txt.setText(getString(R.string.sleep_day_deep_zh));

        deepTxt = (CustomTextView)CaloriesView.findViewById(R.id.data);

    }

    /**
     * Runs the database queries off the UI thread and hands the result to mHandler. threadRunning
     * stays true until MSG_DATA_INIT is handled, which blocks flips in the meantime. The thread and
     * the handler read through mActivity, not getActivity() or getString(), which fail once the user
     * has left the tab.
     */
    class QueryThread extends  Thread{

        @Override
        public void run() {
            super.run();

            // Set inside the thread itself, so flips are blocked only from the moment the thread
            // runs.
            threadRunning = true;

            // Bed and wake times are read for the day before currentCalendar, while the samples
            // are read for currentCalendar. The clone leaves currentCalendar unchanged.
            Calendar tmpCalenadr = (Calendar)currentCalendar.clone();
            tmpCalenadr.add(Calendar.DATE, -1);

            sleep = SleepLog.querySleep(mActivity, tmpCalenadr.getTimeInMillis());

            if (sleep == null){

                queryFailure();

            }else{

                // Counts hours from bed hour to wake hour, wrapping midnight; 22:20 to 6:30 gives
                // (6 - 22 + 24) % 24 = 8, then 9 with the partial wake hour.
                data_length = (sleep.wakeHour - sleep.sleepHour + 24)%24;

                if(sleep.wakeMinute != 0){

                    data_length += 1;

                }

                // Reset so the maximum comes from this night only.
                maxValue = 0;

                int[] results = ExerciseLog.querySleepByday(mActivity.getApplicationContext(),currentCalendar,sleep);

                boolean queryedData = true;
                // A first entry of -1 means no samples, and the fragment then shows zeros through
                // queryFailure.
                if(results!=null && -1 == results[0]){

                    queryedData = false;
                }

                if ( results != null && queryedData ) {

                    SleepDataCalculation sdc=new SleepDataCalculation();
                    SleepDataCalculation.OutputData out_data = sdc.calcuSleepData(results);

                    // Each sample covers 5 minutes, so dividing by 12 gives hours; 90 deep samples
                    // make 7.5 hours.
                    shallowTime = (float)out_data.num_shllow_sleep_time/12;
                    deepTime = (float)out_data.num_deep_sleep_time/12;

                    totalTime = shallowTime + deepTime;

                    // A new array starts at zeros, and the loops below add into it.
                    datas = new float[data_length];

                    // Samples in the first, partial hour: a bed time of 22:20 leaves 12 - 4 = 8,
                    // and a bed time on the hour gives a full 12. The wake hour keeps only
                    // wakeMinute / 5 samples, which is 6 for 6:30; a wake time on the hour ends a
                    // full last hour, 12. A night within one hour, 22:00 to 22:45, is one bar of
                    // its 9 samples.
                    int sleepDataPoint = 12 - sleep.sleepMinute/5;
                    int wakeDataPoint = sleep.wakeMinute == 0 ? 12 : sleep.wakeMinute/5;

                    // Sum the 5-minute samples into one bar per hour
                    for(int i = 0; i < data_length;i++){

                        // The first bar takes only the samples before the first full hour, capped
                        // at the number of samples returned.
                        if(i == 0){

                            for( int j = 0;j < Math.min(sleepDataPoint, results.length); j++ ) {

                                datas[i] += results[j];

                            }

                        }else if(i == data_length - 1){

                            // Each later bar starts at offset (i - 1) * 12 + sleepDataPoint; with
                            // sleepDataPoint 8, bar 1 starts at sample 8 and bar 2 at sample 20.
                            for( int j = 0;j < wakeDataPoint; j++ ) {

                                datas[i] += results[(i-1)*12 + sleepDataPoint  + j];

                            }

                        }else{

                            for( int j = 0;j < 12; j++ ){

                                datas[i] += results[(i-1)*12 + sleepDataPoint  + j];

                            }

                        }

                    }

                    for(int i = 0; i < datas.length; i++){

                        if(datas[i] > maxValue){

                            maxValue = datas[i];

                        }

                    }

                    mHandler.sendEmptyMessage(MSG_DATA_INIT);

                }else {

                    queryFailure();

                }

            }
        }

    }

    /**
     * Zeroes the totals and drops datas, but still posts MSG_DATA_INIT so that threadRunning
     * clears and stopQuery runs.
     */
    private void queryFailure(){

        shallowTime = 0;
        deepTime = 0;
        totalTime = 0;
        datas = null;
        mHandler.sendEmptyMessage(MSG_DATA_INIT);

    }

    /**
     * Created without a Looper, so it runs on the thread that builds the fragment; QueryThread
     * posts here instead of touching views.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){

                case MSG_DATA_INIT:

                    threadRunning = false;

                    mActivity.stopQuery();

                    setTimeName();

                    // Gives data_length + 1 hour marks around the bars; bed hour 22 with 9 bars
                    // gives 22, 23, 0 through 7.
                    String[] str = new String[data_length +1];

                    int startH = sleep.sleepHour;

                    for(int i = 0; i < str.length;i++){

                        str[i] = String.valueOf((i + startH)%24);

                    }

                    rulerView.setMaxNumber(data_length);

                    // Resets the ruler to 0; after a flip, onAnimationEnd moves it to startNum.
                    rulerView.setStartNumber(0);
                    rulerView.setRulerTxt(str);

                    totalTxt.setText(String.format("%.2f",totalTime));
                    shallowTxt.setText(String.format("%.2f",shallowTime));
                    deepTxt.setText(String.format("%.2f",deepTime));

                    // Always six bar slots; in the last window fewer are copied and the rest stay
                    // 0, so 9 bars at startNum 6 copy 3. With no datas, all six stay 0.
                    int initDataLength = 6;

                    final float[] initData = new float[initDataLength];

                    if(datas != null){

                        if(data_length - startNum < 6){

                            initDataLength = data_length - startNum ;

                        }

                        for (int i = 0; i < initDataLength;i++){

                            initData[i] = datas[startNum + i];

                        }

                    }

                    String initStr = "";

                    for(int i = 0; i < initData.length;i++){

                        initStr += initData[i] + "  ";

                    }

                    Log.v("www", "str " + initStr);

                    dayBarView.initData(initData,maxValue);

                    // Grows the bars from 0 to full height over 500 ms.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(dayBarView, "scale", new float[]{0.0f, 1.0f}).setDuration(500);
                    animation.start();

                    break;

                case MSG_BAR_FLIP:

                    // The temporary ruler takes the ruler's current start, range and labels, so
                    // the old ruler stays visible while rulerView slides.
                    tmpRuler.setVisibility(View.VISIBLE);

                    tmpRuler.flipTmpView(barFlipTolLeft,rulerView.getStartNumber(),rulerView.getMaxNumber(),rulerView.getRulerTxt());

                    int view_width = rulerView.getWidth();

                    // The slide distance is the share of the ruler width left after 10 dp on each
                    // side. A 300 px ruler with 10 dp = 20 px gives (300 - 40) / 300 ≈ 0.87.
                    float scale_num = (float)(view_width - util.dip2px(getActivity(),10.0f) * 2)/view_width;

                    // A left flip slides rulerView to -scale_num and tmpRuler from 1 to 1 -
                    // scale_num; a right flip uses the mirrored signs.
                    if(barFlipTolLeft){

                        SleepDayFragment.this.animation = ObjectAnimator.ofFloat(rulerView, "scale", new float[] { 0.0f, -scale_num }).setDuration(500);
                        SleepDayFragment.this.animation.addListener(SleepDayFragment.this);

                        tmpAnimation = ObjectAnimator.ofFloat(tmpRuler, "scale", new float[]{1.0f, 1.0f-scale_num}).setDuration(500);
                        tmpAnimation.addListener(SleepDayFragment.this);

                        tmpAnimation.start();
                        SleepDayFragment.this.animation.start();

                    }else{

                        SleepDayFragment.this.animation = ObjectAnimator.ofFloat(rulerView, "scale", new float[] { 0.0f, scale_num }).setDuration(500);
                        SleepDayFragment.this.animation.addListener(SleepDayFragment.this);

                        tmpAnimation = ObjectAnimator.ofFloat(tmpRuler, "scale", new float[]{-1.0f, -(1.0f-scale_num)}).setDuration(500);
                        tmpAnimation.addListener(SleepDayFragment.this);

                        tmpAnimation.start();
                        SleepDayFragment.this.animation.start();

                    }

                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * When a flip animator ends, this hides the temporary ruler and moves the ruler to startNum.
     * It then sets the slide back to 0 and detaches this listener from both animators.
     */
    @Override
    public void onAnimationEnd(Animator animation) {

        tmpRuler.setVisibility(View.GONE);
        rulerView.setStartNumber(startNum);
        Log.v("ddd", "startNum   ---" + startNum);
        rulerView.setScale(0.0f);

        animation.removeListener(this);
        tmpAnimation.removeListener(this);

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
