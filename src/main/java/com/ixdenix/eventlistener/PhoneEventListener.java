/*
 * Collects phone events from three sources and fans them out to registered callbacks as an integer
 * id plus a string. Call-state changes from the telephony service give incoming and answered
 * calls. NotiService broadcasts give new SMS and other app notifications. A call-log observer
 * detects new missed calls and missed calls that have since been seen. The constructor seeds the
 * missed-call state and registers all listeners. quit undoes those registrations, so it belongs
 * after construction and only once. Every dispatch walks the same callback list.
 */
package com.ixdenix.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class PhoneEventListener{
	
	private static final String TAG = "ddd";	
	/**
	 * Event ids passed as msgid to PhoneEventCallbak.onPhoneEvent; the value is a phone number, a
	 * package name or an empty string.
	 */
	public static final int SMS_RECEIVED = 1;
	public static final int CALL_INCOMING= 2;
	public static final int CALL_MISSED= 3;
	public static final int CALL_MISSED_READED= 4;
	public static final int NOTIFICATION_SHOW= 5;
	private ArrayList<PhoneEventCallbak> mCallbacks = new ArrayList<PhoneEventCallbak>();
	private  Context mContext;
	private String pkgName = "";
	
	private static final String MMS_PACKAGE = "com.android.mms";
	private static final String TALK_PACKAGE = "com.google.android.talk";
	private static final String NOTIFICATION_CHANGED = "com.ixdenix.notificationchanged";
	
	/**
	 * State shared between the constructor and the call-log observer: hasMisscall records an
	 * unseen new missed call, and readedIncoming counts missed calls whose NEW flag is not 1, used
	 * as a baseline.
	 */
	private PhoneCallListener mPhoneListener = new PhoneCallListener();
	private PowerManager pm;
	private boolean hasMisscall = false;
	private int readedIncoming = 0;
	private int phoneState = TelephonyManager.CALL_STATE_IDLE;
	
	/**
	 * pkg is this app's package name; it forms the component name that isNotiAccessibilityEnabled
	 * looks for.
	 */
	public PhoneEventListener(Context context, String pkg){
		Log.v(TAG,"listener");
		mContext = context;
		pkgName = pkg;
		// Missed calls that are unread and still new set hasMisscall, so a later read can be
		// reported even if it began before this object existed.
		Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
				null,
				CallLog.Calls.TYPE + " =? and " + CallLog.Calls.IS_READ + " =? and " + CallLog.Calls.NEW + " =?",
				new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "0", "1"}, 
				null);
		if (cursor != null) {
		if(cursor.getCount() > 0){
			hasMisscall = true;
		}
		cursor.close();
	
		// Baseline count of missed calls that are no longer new; the observer reports a read when
		// this count grows.
		cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
				null,
				CallLog.Calls.TYPE + " =? " + " and " + CallLog.Calls.NEW + " !=?",
				new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"}, 
				null); 
		
		if(cursor != null){
			readedIncoming = cursor.getCount();
			cursor.close();
		}
		}
		listenSystemPhone();	
		IntentFilter filter = new IntentFilter();
		filter.addAction(NOTIFICATION_CHANGED);
		mContext.registerReceiver(mReceiver, filter);
		pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true,
				mCallLogObserver); 
	}

	/**
	 * Ringing reports the incoming number. A move from ringing to off-hook means the call was
	 * answered, and is reported as CALL_MISSED_READED. phoneState is updated last, so the
	 * comparison sees the previous state.
	 */
	private class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_RINGING == state)
				CallIncoming(incomingNumber);
			if(phoneState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK)
				CallMissedReaded();
			phoneState = state;

		}

	}
	
	/**
	 * Returns the address of the first unread inbox message the provider returns, or null if there
	 * is none or the query fails.
	 */
	private String getSMSNumber() {
		String number = null;
		Cursor cur = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
				null, "read=?", new String[]{"0"}, null);
		if (cur != null) {
			if (cur.getCount() == 0) {
				cur.close();
			} else {
				cur.moveToFirst();
				number = cur.getString(cur.getColumnIndex("address"));
				cur.close();
			}
		}
		return number;
	}
	/**
	 * For messaging packages, the notification is reported as an SMS only when an unread message
	 * address is found. Any other package is reported as NOTIFICATION_SHOW.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(NOTIFICATION_CHANGED)) {
				String pkgname = intent.getStringExtra("package_name");
				Log.v("yyy", "package_name is " + pkgname);
				if(MMS_PACKAGE.equals(pkgname) || TALK_PACKAGE.equals(pkgname)){
					String number = getSMSNumber();
					if(number != null){
						SMSReceived(number);
					}
				}else {
					// One package name is rewritten to another before being reported.
					if("com.tencent.minihd.qq".equals(pkgname))
						pkgname = "com.tencent.mobileqq";
					NotifiacationShow(pkgname);
				}
			}
		}
	};

	private void listenSystemPhone() {
		TelephonyManager telephony = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private void unlistenSystemPhone() {
		TelephonyManager telephony = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Adding the same callback twice has no effect, so each event reaches it once.
	 */
	public void registerEventCallback(PhoneEventCallbak cb) {
		if (! mCallbacks.contains(cb)) mCallbacks.add(cb);
	}

	public void UnRegisterEventCallback(PhoneEventCallbak cb) {
		mCallbacks.remove(cb);
	}
	
	public boolean isPhoneIdle(){
		return phoneState == TelephonyManager.CALL_STATE_IDLE;
	}
	
	/**
	 * True while ringing or off-hook; isPhoneIdle is true only in the idle state.
	 */
	public boolean isPhoneOn() {
		return phoneState == TelephonyManager.CALL_STATE_RINGING || phoneState == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	private void SMSReceived(String number){
		for (PhoneEventCallbak cb:mCallbacks) {
			cb.onPhoneEvent(SMS_RECEIVED,number);
		}
	}
	
	private void CallIncoming(String number) {
		for (PhoneEventCallbak cb:mCallbacks) {
			cb.onPhoneEvent(CALL_INCOMING,number);
		}
	}
	private void CallMissed(String number) {
		for (PhoneEventCallbak cb:mCallbacks) {
			cb.onPhoneEvent(CALL_MISSED,number);
		}
	}
	
	private void CallMissedReaded() {
		for (PhoneEventCallbak cb:mCallbacks) {
			cb.onPhoneEvent(CALL_MISSED_READED,"");
		}
	}

	private void NotifiacationShow(String packagename) {
		for (PhoneEventCallbak cb:mCallbacks) {
			cb.onPhoneEvent(NOTIFICATION_SHOW,packagename);
		}
	}

	/**
	 * The service counts as enabled only if accessibility is on and the colon-separated
	 * enabled-services list holds "<pkgName>/com.ixdenix.eventlistener.NotiService", compared
	 * ignoring case. Otherwise the result is false, including when the setting is missing.
	 */
	public boolean isNotiAccessibilityEnabled() {
		int accessibilityEnabled = 0;
		final String NOTI_ACCESSIBILITY_SERVICE = pkgName+"/com.ixdenix.eventlistener.NotiService";
		boolean accessibilityFound = false;
		try {
			accessibilityEnabled = Settings.Secure.getInt(
					mContext.getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
			Log.v(TAG, "ACCESSIBILITY: " + accessibilityEnabled);
		} catch (Settings.SettingNotFoundException e) {
			Log.v(TAG,
					"Error finding setting, default accessibility to not found: "
							+ e.getMessage());
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(
				':');
		if (accessibilityEnabled == 1) {
			Log.v(TAG, "***ACCESSIBILIY IS ENABLED***: ");
			String settingValue = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			Log.v(TAG, "Setting: " + settingValue);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessabilityService = mStringColonSplitter.next();
					Log.v(TAG, "Setting: " + accessabilityService);
					if (accessabilityService
							.equalsIgnoreCase(NOTI_ACCESSIBILITY_SERVICE)) {
						Log.v(TAG,
								"We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
			Log.v(TAG,"***END***");
		} else {
			Log.v(TAG, "***ACCESSIBILIY IS DISABLED***");
		}

		return accessibilityFound;
	}

	/**
	 * The new-task flag is needed because mContext may not be an Activity.
	 */
	public void enableNotiAccessibility() {
	Intent intent = new Intent(
				Settings.ACTION_ACCESSIBILITY_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		mContext.startActivity(intent);
	}

	/**
	 * The Handler is created on the thread that constructs this object, so that thread needs a
	 * Looper. Change notifications are delivered there.
	 */
	private ContentObserver mCallLogObserver = new ContentObserver(
		    new Handler()) {
		            public void onChange(boolean selfChange) {
		               // If any unread new missed call exists, the first row's number is reported
		               // as CALL_MISSED and hasMisscall is set.
		               Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
		            		   new String[]{CallLog.Calls.NUMBER},
		            				CallLog.Calls.TYPE + " =? and " + CallLog.Calls.IS_READ + " =? and " + CallLog.Calls.NEW + " =?",
		            				new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "0", "1"}, 
		            				null); //判定是否为未接来电
		               if(cursor != null){
		            	   if(cursor.getCount() > 0){
		            		   cursor.moveToFirst();   
		            		   CallMissed(cursor.getString(0));
		            		   hasMisscall = true;
		            		   cursor.close();
		            	   }else{
		            		   cursor.close();
		            		   cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
		            				   null,
		            					CallLog.Calls.TYPE + " =? and " + CallLog.Calls.NEW + " !=?",
		            					new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"}, 
		            					null); 
		            		   if(cursor != null){
		            			   // Example: the baseline is 3. The user views a missed call, so
		            			   // its NEW flag clears and the count becomes 4. Since 4 > 3 and
		            			   // hasMisscall is true, CALL_MISSED_READED fires once, and
		            			   // hasMisscall is cleared until the next missed call.
		            			   int tmp = readedIncoming;
		            			   readedIncoming = cursor.getCount();
		            			   if(hasMisscall && readedIncoming > tmp){
		            				   CallMissedReaded();
		            				   hasMisscall = false;
		            			   }
		            			   cursor.close();
		            		   }
		            	   }    		   
		               }
		            }
	    };
	    
		public boolean isScreenOn() {
			return pm.isScreenOn();
		}
	    
	/**
	 * Unregisters everything the constructor registered; a second call would fail in
	 * unregisterReceiver. A null cb leaves the callback list untouched.
	 */
	public void quit(PhoneEventCallbak cb){
		unlistenSystemPhone();
		mContext.unregisterReceiver(mReceiver);
		mContext.getContentResolver().unregisterContentObserver(mCallLogObserver);
		if(cb != null)
			mCallbacks.remove(cb);
	}

	public interface PhoneEventCallbak{
	void onPhoneEvent(int msgid, String value);
	}
	
}
