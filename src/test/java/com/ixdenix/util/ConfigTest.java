/*
 * Tests Config and Person against the app's shared preferences, written directly through settings
 * so raw values can be set. The alarm clock preference is a count of quarter hours added to
 * today's calendar from util.getCustomCalendar. The phone and sms alarm types are each the
 * position of the first true flag among all, addressbook and specify under their own prefix.
 * Person saves, reads back and clears its fields without touching the token Config stored.
 */
package com.ixdenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Config config = new Config(context);
    private final SharedPreferences settings =
            context.getSharedPreferences("com.ixdenix.bracelet_preferences", Context.MODE_PRIVATE);

    /**
     * commit() writes before returning, so the next Config read sees the flags.
     */
    private void flags(String prefix, boolean all, boolean addressbook, boolean specify) {
        settings.edit().putBoolean(prefix + "all", all).putBoolean(prefix + "addressbook", addressbook)
                .putBoolean(prefix + "specify", specify).commit();
    }

    @Test
    public void clockTimeIsTodayInQuarterHourSteps() {
        Calendar midnight = util.getCustomCalendar(Calendar.getInstance());
        assertEquals(midnight.getTimeInMillis(), config.getClockTime().getTimeInMillis());
        settings.edit().putInt("pref_alarm_clock_time", 34).commit();
        // 34 quarter hours is 8.5 hours, giving 08:30; 95 gives 23:45, the last quarter of the
        // day. With nothing set, the result is the calendar itself.
        assertEquals(midnight.getTimeInMillis() + (8 * 60 + 30) * 60000L, config.getClockTime().getTimeInMillis());
        settings.edit().putInt("pref_alarm_clock_time", 95).commit();
        assertEquals(midnight.getTimeInMillis() + (23 * 60 + 45) * 60000L, config.getClockTime().getTimeInMillis());
    }

    @Test
    public void alarmTypeIsTheFirstTrueFlagInOrderAllAddressbookSpecify() {
        flags("pref_alarm_phone_", false, false, true);
        // Specify alone gives 2; addressbook with specify gives 1; all gives 0 whatever the others
        // are. Unset sms flags give 0.
        assertEquals(2, config.getPhoneAlarmType());
        assertEquals("sms flags are its own", 0, config.getSMSAlarmType());
        flags("pref_alarm_phone_", false, true, true);
        assertEquals(1, config.getPhoneAlarmType());
        flags("pref_alarm_phone_", true, true, true);
        assertEquals(0, config.getPhoneAlarmType());

        flags("pref_alarm_sms_", false, true, true);
        assertEquals(1, config.getSMSAlarmType());
        flags("pref_alarm_sms_", false, false, true);
        assertEquals(2, config.getSMSAlarmType());
    }

    @Test
    public void personIsReadBackAndClearedWithoutTouchingConfig() {
        Person p = new Person();
        p.name = "Ann";
        p.email = "ann@example.org";
        p.city = "Lyon";
        p.district = "2e";
        p.gender = 1;
        p.age = 41;
        p.height = 165;
        p.weight = 58;
        p.saveToPreference(context);
        config.saveTokenAndId("tok", "12");

        Person q = Person.getPersonFromPreference(context);
        assertArrayEquals(new Object[] {"Ann", "ann@example.org", "Lyon", "2e", 1, 41, 165, 58},
                new Object[] {q.name, q.email, q.city, q.district, q.gender, q.age, q.height, q.weight});

        // Clearing resets name to "", gender to 0, and age, height and weight to -1, while the
        // token saved through Config stays.
        q.clearPreference(context);
        q = Person.getPersonFromPreference(context);
        assertArrayEquals(new Object[] {"", 0, -1, -1, -1}, new Object[] {q.name, q.gender, q.age, q.height, q.weight});
        assertEquals("tok", config.getToken());
    }
}
