package com.ixdenix.bracelet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Started by the service with int "type" (0 memo, 1 alarm, 2 lost bracelet) and long "time". It
 * asks the service once to show its overlay and finishes when the service reports that overlay
 * of the same type closed.
 */
public class NotifyActivity extends Activity {
	private int mType;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("type", -1) == mType) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = getIntent().getIntExtra("type", -1);
		registerReceiver(mReceiver, new IntentFilter("com.ixdenix.broadcast.finishnotify"));
		if (savedInstanceState == null) {
			Intent intent = new Intent("com.ixdenix.broadcast.notify");
			intent.putExtra("type", mType);
			intent.putExtra("time", getIntent().getLongExtra("time", 0));
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
