/*
 * Stores and reads the app's settings through two Android SharedPreferences files opened through
 * the held Context. The TABLE_MANAGER file holds app state such as the auth token and user id,
 * sync and sleep timestamps, the step goal, the SOS number and change flags, with a getter and
 * setter for each. The TABLE_SETTING file holds alarm options that this class only reads, except
 * that clearPreference empties it. Every call opens the file afresh, and every write uses
 * commit(), which finishes writing before it returns. Getters fall back to fixed defaults when a
 * key has never been written.
 */
package com.ixdenix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Calendar;

public class Config {

    /**
     * Name of the preferences file behind every getter and setter that reads or writes app state.
     */
    private static final String TABLE_MANAGER = "ImuManager";
    /**
     * Preferences file read by the alarm getters; no method here writes a key to it, so its values
     * must be stored elsewhere in the program.
     */
    private static final String TABLE_SETTING = "com.ixdenix.bracelet_preferences";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LAST_VER = "last_ver";

    private static final String KEY_THIEF_CHANGE = "ThiefChange";
    private static final String KEY_CLOCK_CHANGE = "ClockChange";
    private static final String KEY_DEVICE_INFO = "DeviceInfo";
    private static final String KEY_LAST_SYNC = "LastSync";
    private static final String KEY_LAST_SET_SLEEP = "LastSetSleep";
    private static final String KEY_NETWORK_LAST_SYNC = "network_sync";
    private static final String KEY_GOAL = "goal";
    private static final String KEY_SLEEP_TIME = "sleep_time";
    private static final String KEY_WAKE_TIME = "wake_time";
    private static final String KEY_SOS = "SOS";

    private static final String KEY_ALARM_THIEF = "pref_alarm_anti_thief";
    private static final String KEY_ALARM_PHONE = "pref_alarm_phone";
    private static final String KEY_ALARM_SMS = "pref_alarm_sms";
    private static final String KEY_ALARM_IM = "pref_alarm_im";
    private static final String KEY_ALARM_MEMO = "pref_alarm_memo";
    private static final String KEY_ALARM_CLOCK = "pref_alarm_clock";
    /**
     * The position of each key is the number getPhoneAlarmType returns, so reordering these
     * changes what callers receive.
     */
    private static final String[] PHONE_KEYS = {
            "pref_alarm_phone_all",
            "pref_alarm_phone_addressbook",
            "pref_alarm_phone_specify"
    };
    /**
     * Same ordering rule as PHONE_KEYS, applied by getSMSAlarmType.
     */
    private static final String[] SMS_KEYS = {
            "pref_alarm_sms_all",
            "pref_alarm_sms_addressbook",
            "pref_alarm_sms_specify"
    };
    /**
     * getIMAlarm indexes this array directly, so the valid type ids are 0, 1 and 2.
     */
    private static final String[] IM_KEYS = {
            "pref_alarm_im_wechat",
            "pref_alarm_im_qq",
            "pref_alarm_im_weibo"
    };
    /**
     * Sunday comes first, so index i in getClockRepeat is day i with Sunday as 0; this is one less
     * than the Calendar.DAY_OF_WEEK constants, where Sunday is 1.
     */
    private static final String[] WEEK_KEYS = {
            "pref_alarm_clock_sunday",
            "pref_alarm_clock_monday",
            "pref_alarm_clock_tuesday",
            "pref_alarm_clock_wednesday",
            "pref_alarm_clock_thursday",
            "pref_alarm_clock_friday",
            "pref_alarm_clock_saturday"
    };
    /**
     * Holds a count of quarter hours since midnight, which getClockTime turns into an hour and
     * minute.
     */
    private static final String KEY_ALARM_CLOCK_TIME = "pref_alarm_clock_time";

    /**
     * Used on every call to open the preference files; kept for the life of this object.
     */
    private Context mContext;

    public Config(Context context) {
        mContext = context;
    }

    /**
     * Returns an empty string when no token has been saved, for example after clearPreference.
     */
    public String getToken() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getString(KEY_AUTH_TOKEN, "");
    }

    public String getUserId() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getString(KEY_USER_ID, "");
    }

    /**
     * Both values go in one editor and one commit, so they are written together.
     */
    public void saveTokenAndId(String token, String userid) {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(KEY_AUTH_TOKEN, token);
        editor.putString(KEY_USER_ID, userid);
        editor.commit();
    }

    /**
     * False until setThiefChange stores true.
     */
    public boolean getThiefChange() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_THIEF_CHANGE, false);
    }

    public void setThiefChange(boolean isChange) {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(KEY_THIEF_CHANGE, isChange);
        editor.commit();
    }
    /**
     * False until setClockChange stores true.
     */
    public boolean getClockChange() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_CLOCK_CHANGE, false);
    }

    public void setClockChange(boolean isChange) {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(KEY_CLOCK_CHANGE, isChange);
        editor.commit();
    }

    /**
     * Empty string when nothing has been stored.
     */
    public String getDeviceDetail() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getString(KEY_DEVICE_INFO, "");
    }

    public void setDeviceDetail(String detail) {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(KEY_DEVICE_INFO, detail);
        editor.commit();
    }

    /**
     * Stores the time exactly as passed; getLastSync returns 0 when it was never set.
     */
    public void setLastSync(long time) {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(KEY_LAST_SYNC, time);
        editor.commit();
    }

    public long getLastSync() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getLong(KEY_LAST_SYNC, 0);
    }

    /**
     * getLastSetSleep returns 0 when this has never been called.
     */
    public void setLastSetSleep(long time) {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(KEY_LAST_SET_SLEEP, time);
        editor.commit();
    }

    public long getLastSetSleep() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getLong(KEY_LAST_SET_SLEEP, 0);
    }

    /**
     * Kept under its own key, separate from setLastSync; getNetworkLastSync returns 0 when unset.
     */
    public void setNetworkLastSync(long time) {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(KEY_NETWORK_LAST_SYNC, time);
        editor.commit();
    }

    public long getNetworkLastSync() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getLong(KEY_NETWORK_LAST_SYNC, 0);
    }

    /**
     * Records the running app's version code so that isLastVersion can compare against it later.
     */
    public void setLastVersion() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(KEY_LAST_VER, Helper.getAppVersionCode(mContext));
        editor.commit();
    }

    /**
     * True only when the stored code equals the current version code; before setLastVersion has
     * run the stored value is 0, so the result is false unless Helper.getAppVersionCode returns 0.
     */
    public boolean isLastVersion() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        return Helper.getAppVersionCode(mContext) == pref.getInt(KEY_LAST_VER, 0);
    }

    public void setGoal(int goal) {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(KEY_GOAL, goal);
        editor.commit();
    }

    /**
     * Returns 10000 when no goal has been stored.
     */
    public int getGoal() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getInt(KEY_GOAL, 10000);
    }

    public void setSleepTime(long time) {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(KEY_SLEEP_TIME, time);
        editor.commit();
    }

    /**
     * A stored 0 counts as unset, so setSleepTime(0) cannot be told apart from never setting it.
     * In that case the hour and minute are set to 20:30 on the calendar that
     * util.getCustomCalendar returns for now, and its other fields stay as that call left them.
     */
    public long getSleepTime() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        long time = pref.getLong(KEY_SLEEP_TIME, 0);
        if (time == 0) {
            Calendar calendar = util.getCustomCalendar(Calendar.getInstance());
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 30);
            time = calendar.getTimeInMillis();
        }
        return time;
    }

    public void setWakeTime(long time) {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(KEY_WAKE_TIME, time);
        editor.commit();
    }

    /**
     * Same fallback as getSleepTime, but with 06:15; a stored 0 also reads as unset.
     */
    public long getWakeTime() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        long time = pref.getLong(KEY_WAKE_TIME, 0);
        if (time == 0) {
            Calendar calendar = util.getCustomCalendar(Calendar.getInstance());
            calendar.set(Calendar.HOUR_OF_DAY, 6);
            calendar.set(Calendar.MINUTE, 15);
            time = calendar.getTimeInMillis();
        }
        return time;
    }

    /**
     * Empty string when no number has been stored.
     */
    public String getSOS() {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        return pref.getString(KEY_SOS, "");
    }

    public void setSOS(String number) {
        SharedPreferences pref = mContext.getSharedPreferences(TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(KEY_SOS, number);
        editor.commit();
    }

    /**
     * Each alarm getter reads a boolean from the TABLE_SETTING file and returns false when the key
     * is absent.
     */
    public boolean needAlarmWhenThief() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_ALARM_THIEF, false);
    }

    public boolean needAlarmWhenPhone() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_ALARM_PHONE, false);
    }

    /**
     * Returns the index of the first key that is true. If only the second key is true, it returns
     * 1. It also returns 0 when none is true, so "first key set" and "nothing set" look the same
     * to the caller.
     */
    public int getPhoneAlarmType() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        for (int i = 0; i < PHONE_KEYS.length; i++) {
            if (pref.getBoolean(PHONE_KEYS[i], false)) {
                return i;
            }
        }
        return 0;
    }

    public boolean needAlarmWhenSMS() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_ALARM_SMS, false);
    }

    /**
     * Same first-true-index rule as getPhoneAlarmType, over SMS_KEYS.
     */
    public int getSMSAlarmType() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        for (int i = 0; i < SMS_KEYS.length; i++) {
            if (pref.getBoolean(SMS_KEYS[i], false)) {
                return i;
            }
        }
        return 0;
    }

    public boolean needAlarmWhenIM() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_ALARM_IM, false);
    }

    /**
     * A typeId outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public boolean getIMAlarm(int typeId) {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        return pref.getBoolean(IM_KEYS[typeId], false);
    }

    public boolean needAlarmWhenMemo() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_ALARM_MEMO, false);
    }

    public boolean needAlarmWhenClock() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_ALARM_CLOCK, false);
    }

    /**
     * Builds today's date at the stored quarter-hour slot with seconds and milliseconds zeroed.
     * For example, 26 gives hour 26/4 = 6 and minute (26%4)*15 = 30, so 06:30. When the key is
     * unset, the result is 00:00.
     */
    public Calendar getClockTime() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        int process = pref.getInt(KEY_ALARM_CLOCK_TIME, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, process / 4);
        calendar.set(Calendar.MINUTE, (process % 4) * 15);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Returns seven 0/1 flags, where index 0 is Sunday, following WEEK_KEYS; a missing key gives
     * 0.
     */
    public int[] getClockRepeat() {
        int[] repeat = new int[7];
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        for (int i = 0; i < WEEK_KEYS.length; i++) {
            if (pref.getBoolean(WEEK_KEYS[i], false)) {
                repeat[i] = 1;
            } else {
                repeat[i] = 0;
            }
        }
        return repeat;
    }

    /**
     * Empties both files, each with its own commit. Afterwards every getter returns its default,
     * including the built-in sleep and wake times.
     */
    public void clearPreference() {
        SharedPreferences pref = mContext.getSharedPreferences(
                TABLE_MANAGER, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();

        SharedPreferences preference = mContext.getSharedPreferences(
                TABLE_SETTING, Context.MODE_PRIVATE);
        editor = preference.edit();
        editor.clear();
        editor.commit();
    }
}
