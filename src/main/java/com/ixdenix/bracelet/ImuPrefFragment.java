/*
 * Preference screen for the bracelet's reminders and tools, built from the preferences resource.
 * Phone and SMS reminder check boxes are linked as mutually exclusive groups. Changes add side
 * effects on top of the base class: they flag settings in Config, ask the hosting MainActivity to
 * apply anti-theft or alarm-clock changes, and open filter or reminder screens. Clicks open an SOS
 * number dialog or the camera and battery screens.
 */
package com.ixdenix.bracelet;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixdenix.bracelet.reminder.FilterCallActivity;
import com.ixdenix.bracelet.reminder.FilterSmsActivity;
import com.ixdenix.bracelet.reminder.ReminderActivity;
import com.ixdenix.bracelet.settings.BatteryActivity;
import com.ixdenix.bracelet.settings.CameraActivity;
import com.ixdenix.util.Config;
import com.ixdenix.widget.AutoHidePrefsFragment;
import com.ixdenix.widget.MutexCheckBoxPreference;

import java.util.ArrayList;

public class ImuPrefFragment extends AutoHidePrefsFragment {

	/**
	 * Each key is compared with Preference.getKey() or passed to findPreference, so it must match
	 * a key in the preferences resource.
	 */
	private final static String PREF_ALARM_THIEF = "pref_alarm_anti_thief";
	private final static String PREF_ALARM_PHONE_ALL = "pref_alarm_phone_all";

	private final static String PREF_ALARM_PHONE_ADDRESSBOOK = "pref_alarm_phone_addressbook";
	private final static String PREF_ALARM_PHONE_SPECIFY = "pref_alarm_phone_specify";
	private final static String PREF_ALARM_SMS_ALL = "pref_alarm_sms_all";

	private final static String PREF_ALARM_SMS_ADDRESSBOOK = "pref_alarm_sms_addressbook";
	private final static String PREF_ALARM_SMS_SPECIFY = "pref_alarm_sms_specify";
	private final static String PREF_ALARM_MEMO = "pref_alarm_memo";

	private final static String PREF_SOS = "pref_sos";
	private final static String PREF_CAMERA = "pref_camera";
	private final static String PREF_BATTERY = "pref_battery";

	private Config mConfig;

	/**
	 * Keys of the alarm-clock settings. A change to any of them is handled as a clock change; the
	 * repeated time key only adds a duplicate entry, which contains() treats the same.
	 */
	private String regKeys[] = { "pref_alarm_clock", "pref_alarm_clock_time",
			"pref_alarm_clock_sunday", "pref_alarm_clock_monday",
			"pref_alarm_clock_tuesday", "pref_alarm_clock_wednesday",
			"pref_alarm_clock_thursday", "pref_alarm_clock_friday",
			"pref_alarm_clock_saturday", "pref_alarm_clock_time" };

	/**
	 * Filled from regKeys in onCreateView and never cleared, so a view made again appends another
	 * copy, which leaves the membership test unchanged.
	 */
	private ArrayList<String> clockPre = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Preferences must be loaded before setMutexCheck, which looks them up by key. A view made
		// again on this instance keeps the screen and its links, so both are done once.
		if (getPreferenceScreen() == null) {
			addPreferencesFromResource(R.xml.preferences);

			setMutexCheck();
		}

		// Must exist before any change or click handler runs, since they all read or write
		// settings through it.
		mConfig = new Config(getActivity());

		for (String key : regKeys) {
			clockPre.add(key);
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		Log.v("ddd", "onPreferenceChange " + preference.getKey());

		if (preference.getKey().equals(PREF_ALARM_THIEF)) {
			Log.v("ddd", "newValue " + newValue);

			// The cast expects the fragment to be hosted by MainActivity and the new value to be
			// the Boolean from a check box.
			mConfig.setThiefChange(true);
			((MainActivity) getActivity()).setThiefAlarm((Boolean) newValue);
		} else if (preference.getKey().equals(PREF_ALARM_MEMO)) {
			// Only switching the memo reminder on opens the reminder screen; switching it off
			// opens nothing.
			if ((Boolean) newValue == true) {
				startActivity(new Intent(getActivity(), ReminderActivity.class));
			}
		} else if (clockPre.contains(preference.getKey())) {
			// Any of the clock keys marks the clock as changed and asks MainActivity to apply it
			// with a delay.
			mConfig.setClockChange(true);
			((MainActivity) getActivity()).setClockDelayed();

		} else if (preference.getKey().equals(PREF_ALARM_PHONE_SPECIFY)) {
			// No check on newValue here, so the filter screen opens whether the box is being
			// checked or unchecked.
			Intent phoneIntetn = new Intent(getActivity(),
					FilterCallActivity.class);
			startActivity(phoneIntetn);
		} else if (preference.getKey().equals(PREF_ALARM_SMS_SPECIFY)) {
			Intent smsIntetn = new Intent(getActivity(),
					FilterSmsActivity.class);
			startActivity(smsIntetn);
		}

		// Acceptance of the change is left to the base class; the branches above only add side
		// effects.
		return super.onPreferenceChange(preference, newValue);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		Log.v("ddd", "onPreferenceClick " + preference.getKey());

		if (preference.getKey().equals(PREF_SOS)) {
			// The layout carries its own save and cancel buttons, so the dialog has no builder
			// buttons and their listeners are attached to the inflated views after show().
			View textEntryView = LayoutInflater.from(getActivity()).inflate(
					R.layout.sos, null);
			final EditText sosTxt = (EditText) textEntryView
					.findViewById(R.id.number);
			sosTxt.setText(mConfig.getSOS());
			final AlertDialog dlg = new AlertDialog.Builder(getActivity())
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setView(textEntryView).create();
			dlg.show();
			textEntryView.findViewById(R.id.save_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String number = sosTxt.getText().toString();
							// An empty entry keeps the stored SOS number; the dialog closes either
							// way.
							if (number.length() > 0) {
								mConfig.setSOS(number);
							}
							dlg.dismiss();
						}
					});

			textEntryView.findViewById(R.id.cancel_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
		} else if (preference.getKey().equals(PREF_CAMERA)) {
			startActivity(new Intent(getActivity(), CameraActivity.class));
		} else if (preference.getKey().equals(PREF_BATTERY)) {
			startActivity(new Intent(getActivity(), BatteryActivity.class));
		}
		// Every click is reported as handled, including keys with no branch above.
		return true;
	}

	/**
	 * Links are registered from all to addressbook and specify, and from addressbook to specify,
	 * for the phone and the SMS group alike. Each key must exist on the loaded screen as a
	 * MutexCheckBoxPreference for these lookups and casts to work.
	 */
	private void setMutexCheck() {
		PreferenceScreen prefs = getPreferenceScreen();
		MutexCheckBoxPreference pref_alarm_phone_all = (MutexCheckBoxPreference) prefs
				.findPreference(PREF_ALARM_PHONE_ALL);
		MutexCheckBoxPreference pref_alarm_phone_addressbook = (MutexCheckBoxPreference) prefs
				.findPreference(PREF_ALARM_PHONE_ADDRESSBOOK);
		MutexCheckBoxPreference pref_alarm_phone_specify = (MutexCheckBoxPreference) prefs
				.findPreference(PREF_ALARM_PHONE_SPECIFY);

		pref_alarm_phone_all.AddMutexCheckBox(pref_alarm_phone_addressbook);
		pref_alarm_phone_all.AddMutexCheckBox(pref_alarm_phone_specify);
		pref_alarm_phone_addressbook.AddMutexCheckBox(pref_alarm_phone_specify);

		MutexCheckBoxPreference pref_alarm_sms_all = (MutexCheckBoxPreference) prefs
				.findPreference(PREF_ALARM_SMS_ALL);
		MutexCheckBoxPreference pref_alarm_sms_addressbook = (MutexCheckBoxPreference) prefs
				.findPreference(PREF_ALARM_SMS_ADDRESSBOOK);
		MutexCheckBoxPreference pref_alarm_sms_specify = (MutexCheckBoxPreference) prefs
				.findPreference(PREF_ALARM_SMS_SPECIFY);

		pref_alarm_sms_all.AddMutexCheckBox(pref_alarm_sms_addressbook);
		pref_alarm_sms_all.AddMutexCheckBox(pref_alarm_sms_specify);
		pref_alarm_sms_addressbook.AddMutexCheckBox(pref_alarm_sms_specify);

	}

}
