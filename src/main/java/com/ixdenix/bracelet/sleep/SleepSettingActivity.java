/*
 * Lets the user pick bed and wake times in 15-minute steps on two seek bars and sends them to the
 * bracelet. onCreate binds the manager service and starts QueryThread. That thread loads today's
 * stored times, notes whether now falls inside that window, and posts to mHandler to fill the
 * texts and bars. Confirm saves the times with SleepLog, passes them to the service and uploads
 * them as SleepData. The record's date moves one day later when the bed time has passed or the
 * window is already under way.
 */
package com.ixdenix.bracelet.sleep;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.ImuManagerService;
import com.ixdenix.bracelet.ImuServiceBindWrapper;
import com.ixdenix.bracelet.R;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.util;

import java.util.Calendar;

public class SleepSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 95 quarter hours after 0 reach 23:45, so progress 0 to 95 covers every quarter hour of a
     * day.
     */
    private int max = 95;
    /**
     * Bound in onCreate and unbound in onDestroy; its callbacks set and clear imu_service.
     */
    private ImuService service_wapper;
    private ImuManagerService imu_service = null;
    /**
     * True when the current time was inside the stored sleep window at load time.
     */
    private boolean sleepModm = false;


    private TextView bedTxt, wakeTxt;
    private SeekBar bedSeekBar, wakeSeekBar;
    /**
     * bedTime and wakeTime are created by QueryThread; each seek bar position counts quarter hours
     * added to todayTime.
     */
    private Calendar bedTime, wakeTime, todayTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setCustomContentView(R.layout.sleep_setting);

        this.setupLeftNavigator(true, R.drawable.nav_back, this);
        this.setupMiddleNavigator(true, R.drawable.nav_config_normal, R.string.sleep_setting_title_us, R.string.sleep_setting_title_zh, null);
        this.setupRightNavigator(false, R.drawable.nav_share, this);

        this.setBackground(R.drawable.sleep_bg_s);

        service_wapper = new ImuService();
        service_wapper.bindManagerService(SleepSettingActivity.this);

        todayTime = util.getCustomCalendar(Calendar.getInstance());

        findViewById(R.id.confirm).setOnClickListener(this);

        bedTxt = (TextView)findViewById(R.id.bed_time);
        wakeTxt = (TextView)findViewById(R.id.wake_time);

        bedSeekBar = (SeekBar)findViewById(R.id.bed_bar);
        wakeSeekBar = (SeekBar)findViewById(R.id.wake_bar);

        bedSeekBar.setMax(max);
        wakeSeekBar.setMax(max);

        bedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 30 gives 30 * 15 = 450 minutes, 7:30 after todayTime's time.
                bedTime.setTimeInMillis(todayTime.getTimeInMillis() + progress * 1000 * 60 *15);

                bedTxt.setText(getString(R.string.hour_minute,bedTime,bedTime));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        wakeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                wakeTime.setTimeInMillis(todayTime.getTimeInMillis() + progress * 1000 * 60 *15);

                wakeTxt.setText(getString(R.string.hour_minute,wakeTime,wakeTime));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Loads the stored times; the texts and bars are set when it posts back.
        new QueryThread().start();

    }

    @Override
    public void onDestroy (){

        super.onDestroy();
        service_wapper.unbindManagerService();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.nav_left : {
                finish();
                break;
            }

            case R.id.confirm:

                // Without a bound service nothing is saved, and confirm only closes the screen.
                if (imu_service != null) {
                    if (!imu_service.isDeviceConnected()) {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.ring_lost))
                                .setPositiveButton(getString(android.R.string.ok), null).create().show();

                        break;
                    }

                    // Current time to the minute, compared with the chosen bed time.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    // Choosing 22:00 at 23:10 makes bedTime not after now, so the record date
                    // moves to tomorrow and a notice is shown.
                    if (sleepModm || bedTime.after(cal) == false) {

                        todayTime.add(Calendar.DATE, 1);

                        Toast.makeText(this, getString(R.string.sleep_setting_notify), Toast.LENGTH_LONG).show();

                    }

                    // The same times go to the local log, the service and the upload, in that
                    // order.
                    SleepLog.saveSleep(this, bedTime.getTimeInMillis(), wakeTime.getTimeInMillis(), todayTime.getTimeInMillis());

                    imu_service.setSleepTime(bedTime.getTimeInMillis(), wakeTime.getTimeInMillis());

                    // The upload carries only hours, minutes and the record date.
                    SleepData sd = new SleepData();
                    sd.sleepHour = bedTime.get(Calendar.HOUR_OF_DAY);
                    sd.sleepMinute = bedTime.get(Calendar.MINUTE);

                    sd.wakeHour = wakeTime.get(Calendar.HOUR_OF_DAY);
                    sd.wakeMinute = wakeTime.get(Calendar.MINUTE);
                    sd.date = todayTime.getTimeInMillis();

                    imu_service.uploadSleepData(sd);
                }

                finish();

                break;
            default:

                break;
        }
    }

    private class ImuService extends ImuServiceBindWrapper {

        @Override
        public void serviceConnected(ImuManagerService service) {

            imu_service = service;

        }

        @Override
        public void serviceDisconnected() {

            imu_service = null;

        }
    }

    class QueryThread extends  Thread{

        @Override
        public void run() {
            super.run();

            SleepData sleepData = SleepLog.querySleep(SleepSettingActivity.this, todayTime.getTimeInMillis());

            bedTime = (Calendar)todayTime.clone();
            wakeTime = (Calendar)todayTime.clone();

            bedTime.set(Calendar.HOUR_OF_DAY, sleepData.sleepHour);
            bedTime.set(Calendar.MINUTE,sleepData.sleepMinute);

            wakeTime.set(Calendar.HOUR_OF_DAY, sleepData.wakeHour);
            wakeTime.set(Calendar.MINUTE, sleepData.wakeMinute);

            boolean beforeDay = false;

            // For 22:30 to 6:30, wake is not after bed, so bed moves back a day and the window
            // runs from 22:30 yesterday to 6:30 today.
            if(wakeTime.after(bedTime) == false) {

                bedTime.add(Calendar.DATE, -1);
                beforeDay = true;

            }

            Calendar tmpCalendar = Calendar.getInstance();

            // Currently inside the stored sleep window
            if(tmpCalendar.getTimeInMillis() >= bedTime.getTimeInMillis() && tmpCalendar.getTimeInMillis()<= wakeTime.getTimeInMillis()){

                sleepModm = true;
            }

            // Moved forward again afterwards so that bedTime stays on todayTime's date for the
            // seek bars and the confirm check.
            if(beforeDay) {

                bedTime.add(Calendar.DATE, 1);

            }

            // The handler ignores the message code and treats any message as the load finishing.
            mHandler.sendEmptyMessage(1);

        }

    }

    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            bedTxt.setText(getString(R.string.hour_minute,bedTime,bedTime));
            wakeTxt.setText(getString(R.string.hour_minute,wakeTime,wakeTime));

            // Quarter-hour index of each time; 22:30 gives 22 * 4 + 30 / 15 = 90. setProgress also
            // calls onProgressChanged, which rebuilds the time from todayTime.
            bedSeekBar.setProgress(bedTime.get(Calendar.HOUR_OF_DAY) * 4 + bedTime.get(Calendar.MINUTE) / 15);
            wakeSeekBar.setProgress(wakeTime.get(Calendar.HOUR_OF_DAY) * 4 + wakeTime.get(Calendar.MINUTE) / 15);

        }
    };
}
