/*
 * Relays an incoming alarm broadcast as a new app-wide broadcast that carries the alarm time.
 */
package com.ixdenix.bracelet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Intent i = new Intent("com.ixdenix.broadcast.alarm");
		// If the incoming intent has no alarmTime extra, the current time in milliseconds is sent
		// instead.
		i.putExtra("alarmTime", intent.getLongExtra("alarmTime", Calendar
				.getInstance().getTimeInMillis()));
		context.sendBroadcast(i);

	}
}
