package com.ixdenix.bracelet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ReminderReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// Re-broadcast the reminder; if the incoming intent has no reminderTime, the current time
		// is sent instead.
		Intent i = new Intent("com.ixdenix.broadcast.reminder");
		i.putExtra("reminderTime", intent.getLongExtra("reminderTime", Calendar
				.getInstance().getTimeInMillis()));
		context.sendBroadcast(i);

	}
}
