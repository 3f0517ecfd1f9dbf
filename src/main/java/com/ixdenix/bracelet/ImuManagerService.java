/*
 * Runs as a foreground service that keeps one BLE bracelet connected, passes phone events to it,
 * and reacts to key presses and data the bracelet sends back. Bound clients reach the service
 * through ServerBinder and receive scan, connection, pedometer and battery results through
 * registered ServiceCallBack objects. Connection, ringing and overlay work goes through mHandler
 * messages, while the BleManager and AnywayBracelet callbacks update isBleConnected and
 * target_address, which gate the commands sent to the bracelet. Reminder and clock timers are
 * armed with AlarmManager and re-armed each time their broadcast arrives, and system overlay
 * windows show reminders, alarms and disconnect warnings. Pedometer and sleep records are uploaded
 * one record at a time, and each HTTP success starts the next upload.
 */
package com.ixdenix.bracelet;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.lannevel.pripheral.AnywayBracelet;
import com.lannevel.pripheral.AnywayEvent;
import com.ixdenix.bleapi.BleManager;
import com.ixdenix.bracelet.backend.ImuServiceClient;
import com.ixdenix.eventlistener.PhoneEventListener;
import com.ixdenix.imu.database.CallLog;
import com.ixdenix.imu.database.ExerciseData;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.imu.database.ReminderLog;
import com.ixdenix.imu.database.SMSLog;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.util;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class ImuManagerService extends Service implements BleManager.BleCallback, AnywayBracelet.AnywayCallback,
		PhoneEventListener.PhoneEventCallbak{
	
	/**
	 * Returned from onBind for every intent; a client in the same process calls
	 * getServiceInterface on it to reach this service directly.
	 */
	private final ServerBinder mBinder = new ServerBinder();	
	/**
	 * BLE address of the bracelet to connect to or keep; empty means no device. Only a
	 * user-initiated disconnect resets it to empty, and that also stops a pending lost-device
	 * alarm from firing.
	 */
	private String target_address = "";
	
	/**
	 * What codes for mHandler: arg1 carries the ring length in seconds for MSG_START_ALARM and a
	 * from-user flag (1) for MSG_DISCONNECT_DEVICE.
	 */
	private static final int MSG_DISCONNECT_NOTIFY_DELAYED = 9;
	private static final int MSG_REMOVE_ALARM_VIEW = 8;
	private static final int MSG_REMOVE_REMINDER_VIEW = 7;
	private static final int MSG_CAMERA_TAKE = 6;
	private static final int MSG_STOP_ALARM = 5;
	private static final int MSG_START_ALARM = 4;
	private static final int MSG_DISCONNECT_DEVICE = 2;
	private static final int MSG_CONNECT_DEVICE = 1;
	
	/**
	 * Separate request codes for the reminder and clock PendingIntents, so each timer is cancelled
	 * and re-armed under its own code.
	 */
	private static final int REMINDER_TIMER_CODE = 0;
	private static final int ALARM_TIMER_CODE = 1;
	
	/**
	 * Minimum gap in milliseconds between two reminder-timer rebuilds triggered by
	 * ReminderChangeObserver.
	 */
	private static final long REMINDER_INEARVAL = 1000;
	
	private Config mConfig;	
	private ImuDeviceManager imuDeviceManager;
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	private BleManager mBleManager;
	private AnywayBracelet bleBracelet = null;
	
	/**
	 * Becomes true only after a connection that exposes the control service; sendCmd and startSync
	 * refuse to talk to the bracelet while it is false.
	 */
	private boolean isBleConnected = false;	
	/**
	 * Set by the camera on and off broadcasts; it decides whether a key press takes a photo or
	 * rings the phone.
	 */
	private boolean isCameraOn = false;
	
	private LayoutInflater notifyInflater;
	private View reminderView;
	private View alarmView;
	private View disconnectView;
	private WindowManager wm; 
	
    /**
     * Each flag records whether its overlay is attached to the WindowManager, so removeView is
     * only called for a view that was actually added.
     */
    private boolean hasDisconnectView = false;
    private boolean hasReminderView = false;
    private boolean hasAlarmView = false;
    
	/**
	 * Matches contact data rows of the phone mimetype whose number equals either the raw incoming
	 * number or its spaced form from addSpaceOfNumber.
	 */
	private static final String PHONE_ID_SELECTION = 
	    "mimetype = ? "
	    + " and (data1 = ? or data1 = ?)"; 
	
	private static final String[] PHONE_PROJECTION = { Phone._ID };
	
    private PhoneEventListener eventListener;
    private Ringtone ringPlayer;
    private Vibrator mVibrator;
    
    
    /**
     * With repeat index 0, the vibrator alternates 1000 ms off and 1000 ms on until MSG_STOP_ALARM
     * cancels it.
     */
    private static final long[] sVibratePattern = new long[] { 1000, 1000 };
    
	NotificationManager notificationManager;
	/**
	 * Package names loaded from R.array.apps_package; a package's position in this list selects
	 * its per-app setting in needImNotify.
	 */
	ArrayList<String> apps = new ArrayList<String>();
	
	/**
	 * Time of the last reminder-timer rebuild, used to throttle ReminderChangeObserver.
	 */
	private long lastReminderTime = 0;
	
	@Override
	public IBinder onBind(Intent intent) {	
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	//逻辑处理
	public class ServerBinder extends Binder {
		/**
		 * Returns the running service object itself, which a client in the same process can call
		 * directly.
		 */
		public ImuManagerService getServiceInterface() {
			return ImuManagerService.this;
		}
	}
	
	private ReminderChangeObserver reminderObserver;
	/**
	 * Listeners told about found devices, connection changes, pedometer sync results and battery
	 * levels; each is called directly from the triggering callback, on that callback's thread.
	 */
	private ArrayList<ServiceCallBack> mCallbacks = new ArrayList<ImuManagerService.ServiceCallBack>();
	
	/**
	 * Skips a callback that is already present (compared by equals), so registering the same
	 * callback twice still gives one notification per event.
	 */
	public void registerServiceCallBack(ServiceCallBack callBack) {
		if(!mCallbacks.contains(callBack)){
			mCallbacks.add(callBack);
		}
	}
	
	public void UnRegisterServiceCallBack(ServiceCallBack callBack) {
		this.mCallbacks.remove(callBack);
	}
	
	/**
	 * Receives service events: a scanned device, a connection change (true once connected),
	 * whether a pedometer sync ended without DATA_SYNC_ERROR, and the battery level scaled by 100.
	 */
	public static interface ServiceCallBack {
		public void onDeviceFound(BluetoothDevice device);
		public void onDeviceStatusChanged(boolean isConnected);
		public void onPedometerData(boolean result);
		public void onBatteryQuery(int battery);
	}
	
	/**
	 * Builds the managers, registers the broadcast receiver, phone-event listener and reminder
	 * observer, prepares the overlays, and queues a reconnect to a saved bracelet. The queued
	 * MSG_CONNECT_DEVICE runs on the main thread only after onCreate returns, so all setup is
	 * complete before the connect starts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mConfig = new Config(this);
		mBleManager = BleManager.createBleManager(this, this);
		imuDeviceManager = new ImuDeviceManager(this);
		ringPlayer = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

	    RegisterReceiver();	
	    eventListener = new PhoneEventListener(this, "com.ixdenix.bracelet");
	    eventListener.registerEventCallback(this);
	    
	    String[] appNames = getResources().getStringArray(R.array.apps_package);
	    for(String name : appNames){
	    	apps.add(name);
	    }
	    
		// notifyForDescendants is true, so changes to single reminder URIs under CONTENT_URI also
		// trigger a timer rebuild.
		reminderObserver = new ReminderChangeObserver(new Handler()); 
		getContentResolver().registerContentObserver(ReminderLog.Reminder.CONTENT_URI, true, reminderObserver);

		initNotify();
		notifyInflater = LayoutInflater.from(this);
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// A stored address means a bracelet was paired before, so a reconnect is queued at
		// start-up.
		if(!"".equals(imuDeviceManager.mAddress)){
			target_address = imuDeviceManager.mAddress;
			mHandler.sendEmptyMessage(MSG_CONNECT_DEVICE);
		}
		// The service stays in the foreground under notification id 1; the lost-device
		// notification uses id 2, so the two never replace each other.
		Notification notification = new Notification();
		startForeground(1, notification);
	}
	
	@Override
	public void onDestroy() {
		// Undoes the three registrations made in onCreate.
		unregisterReceiver(mReceiver);
		eventListener.quit(this);
		getContentResolver().unregisterContentObserver(reminderObserver);
		super.onDestroy();
	}
	
	/**
	 * Built once in initNotify and posted under id 2 when the bracelet is lost; a reconnect or a
	 * user disconnect cancels it.
	 */
	Notification lostNotification;
	
	private void initNotify(){
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		Intent nfIntent = new Intent(this, MainActivity.class);
        // Tapping the lost-device notification opens MainActivity.
        PendingIntent contentItent =
                PendingIntent.getActivity(this, 0, nfIntent, 0);  
       
		builder.setShowWhen(false)
			.setContentTitle(getString(R.string.ring_lost))
			.setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
            .setTicker(getString(R.string.ring_lost))
			.setContentIntent(contentItent); 
		lostNotification = builder.build();
	} 
	
	private void RegisterReceiver(){
		// Camera state, reminder and clock timer firings, and overlay requests all reach the
		// service through these actions and are handled in mReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixdenix.camrea.on");
		filter.addAction("com.ixdenix.camrea.off");
		filter.addAction("com.ixdenix.broadcast.reminder");
		filter.addAction("com.ixdenix.broadcast.alarm");
		filter.addAction("com.ixdenix.broadcast.notify");
		registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Runs connection, ringing and overlay work on the main thread. Callers post messages instead
	 * of acting directly, so delayed steps (stopping the ring, the overlay timeout, the disconnect
	 * warning) can be cancelled with removeMessages.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_DEVICE:
				// Cleared first so a failed lookup leaves no stale bracelet; the returned bracelet
				// reports its results back through this service's callbacks.
				bleBracelet = null;
				BluetoothDevice device = adapter.getRemoteDevice(target_address);
				if(device != null)
					bleBracelet = AnywayBracelet.connectAnywayBracelet(mBleManager, device, ImuManagerService.this);
				break;
			case MSG_DISCONNECT_DEVICE:			
				// arg1 == 1 marks a user request: the stored device is forgotten and the address
				// emptied. Because isBleConnected is also set false here, a disconnect callback
				// that follows finds it false and posts no delayed warning.
				boolean raiseFromUser = msg.arg1 == 1;
				if(raiseFromUser){
					notificationManager.cancel(2);
					target_address = "";				
					imuDeviceManager.removeDevice();
				}
				
				Log.v("www", "service disconnect "+mBleManager);
				if(mBleManager!=null){
					mBleManager.disconnect();
				}			
				// Cleared here, not only in the callback, so sendCmd stops sending at once.
				isBleConnected = false;			
				bleBracelet = null;				
				break;
			// Timeout path for the reminder overlay, posted 30000 ms after it is shown; it
			// broadcasts finishnotify with type 0, just as the confirm button does.
			case MSG_REMOVE_REMINDER_VIEW: {
				if(hasReminderView){
					wm.removeView(reminderView);
					hasReminderView = false;
					Intent intent = new Intent("com.ixdenix.broadcast.finishnotify");
					Bundle b = new Bundle();
					b.putInt("type", 0);
					intent.putExtras(b);
					sendBroadcast(intent);
				}
				break;
			}
			case MSG_REMOVE_ALARM_VIEW: {
				if(hasAlarmView){
					wm.removeView(alarmView);
					hasAlarmView = false;
					Intent intent = new Intent("com.ixdenix.broadcast.finishnotify");
					Bundle b = new Bundle();
					b.putInt("type", 1);
					intent.putExtras(b);
					sendBroadcast(intent);
				}
				break;
			}
			// arg1 is the ring length in seconds; for example, 10 schedules MSG_STOP_ALARM after
			// 10000 ms. A request that arrives while the ringtone is already playing is ignored
			// and does not lengthen the ring.
			case MSG_START_ALARM:
				if(!ringPlayer.isPlaying()){
					ringPlayer.play();
					mVibrator.vibrate(sVibratePattern, 0);
					mHandler.sendEmptyMessageDelayed(MSG_STOP_ALARM, msg.arg1*1000);
				}
				break;
			case MSG_STOP_ALARM:
				mVibrator.cancel();	
				ringPlayer.stop();	
				break;
			case MSG_CAMERA_TAKE: {
				Intent intent = new Intent("com.ixdenix.camrea.take");
				sendBroadcast(intent);
				break;
			}
			// Posted 5000 ms after a lost connection, and a reconnect within that window removes
			// it. An empty address means the user disconnected, so nothing is raised.
			case MSG_DISCONNECT_NOTIFY_DELAYED: {
				if("".equals(target_address)){
					return;
				}
				int alarmSeconds = 10;
				
				// Rings only when the thief-alarm setting is on and eventListener.isPhoneOn() is
				// false; the ring lasts alarmSeconds, and the notification and NotifyActivity with
				// type 2 appear together with it.
				if(mConfig.needAlarmWhenThief() && !eventListener.isPhoneOn()){
					mHandler.obtainMessage(MSG_START_ALARM, alarmSeconds, 0).sendToTarget();
					notificationManager.notify(2, lostNotification);
					Intent nintent = new Intent(ImuManagerService.this, NotifyActivity.class);
					Bundle b = new Bundle();
					b.putInt("type", 2);
					nintent.putExtras(b);
					nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(nintent);
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {   
            // Actions outside the filter never arrive here; for the notify action, type 0, 1 or 2
            // selects the reminder, clock or disconnect overlay.
            String action = intent.getAction();
            if( action.equals("com.ixdenix.camrea.on")){
            	isCameraOn = true;
            }else if( action.equals("com.ixdenix.camrea.off")){
            	isCameraOn = false;
            }else if( action.equals("com.ixdenix.broadcast.reminder")){
            	// The reminderTime extra is set by configReminderTimer; the current time is only a
            	// fallback.
            	long time = intent.getLongExtra("reminderTime", Calendar.getInstance().getTimeInMillis());
            	// Without a connected bracelet nothing is shown or sent, but the timer below is
            	// still re-armed so the next reminder fires.
            	if( mConfig.needAlarmWhenMemo() && isDeviceConnected()){
                    // The bracelet is signalled with the same command that is sent for an incoming
                    // SMS.
                    byte[] cmd = AnywayEvent.createSMSEventCommand();
                    sendCmd(cmd);
                	
                	Intent nintent = new Intent(ImuManagerService.this, NotifyActivity.class);
                	Bundle b = new Bundle();
                	b.putInt("type", 0);
                	b.putLong("time", time);
                	nintent.putExtras(b);
                	nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	startActivity(nintent);
            	}
    			// Each firing arms the next reminder, so reminders chain one AlarmManager alarm at
    			// a time.
    			configReminderTimer(mConfig.needAlarmWhenMemo());            	
            }else if( action.equals("com.ixdenix.broadcast.alarm")){
            	// No bracelet command is sent here; the bracelet receives the clock time through
            	// setAlarmClock.
            	if( mConfig.needAlarmWhenClock() && isDeviceConnected()){
                	long time = intent.getLongExtra("alarmTime", Calendar.getInstance().getTimeInMillis());
                	Intent nintent = new Intent(ImuManagerService.this, NotifyActivity.class);
                	Bundle b = new Bundle();
                	b.putInt("type", 1);
                	b.putLong("time", time);
                	nintent.putExtras(b);
                	nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	startActivity(nintent);
            	}
    			// fromUser false makes getNextAlarm return 0 for a clock with no repeat days, so a
    			// one-shot alarm is not armed again after it fires.
    			configAlarmTimer(mConfig.needAlarmWhenClock(), false);
            }else if( action.equals("com.ixdenix.broadcast.notify")){
            	int type = intent.getIntExtra("type", -1);
            	long time = intent.getLongExtra("time", 0);
            	switch (type) {
				case 0:
					// Looks up the memo title by its scheduled time; if no title is found, no
					// overlay is shown.
					String memo = ReminderLog.getReminderTitle(ImuManagerService.this, time);
					if(memo!=null){
						showReminderNotify(memo);
					}
					break;
				case 1:
					Calendar alarm = Calendar.getInstance();
					alarm.setTimeInMillis(time);
					// The same Calendar fills both format arguments of R.string.hour_minute.
					String alarmTime = ImuManagerService.this.getString(R.string.hour_minute, alarm, alarm);
					showAlarmNotify(alarmTime);
					break;
				case 2:
					showDisconnectNotify();
					break;
				default:
					break;
				}
            }
        }
    };
    
    private String hardwareVersion = "";
    /**
     * True while a sleep upload chain runs, so uploadSleepData starts no second chain.
     */
    private boolean isSleepDataUploading = false;
    /**
     * Sleep records still to upload, head first; the head is removed only after the server accepts
     * it.
     */
    private ArrayList<SleepData> uploadSleepData = new ArrayList<SleepData>();
    /**
     * Exercise records still to upload, head first. It is null until the first sync, and a
     * non-empty list means a chain is in progress.
     */
    private ArrayList<ExerciseData> uploadData;
    
    //睡眠数据上传
    private JsonHttpResponseHandler  mJsonHandlerSleep = new JsonHttpResponseHandler(){
    	// On acceptance, stores the head record's date as the last uploaded sleep date, drops the
    	// record and sends the next one with this same handler. A rejected reply shows the
    	// server's error and abandons the rest, and the next uploadSleepData call queries again
    	// from the stored date.
    	@Override
    	public void onSuccess(int statusCode, JSONObject response) {
	    	Log.v("yuhang", "receive: "+statusCode+", json:"+response.toString());
	    	if(!ImuServiceClient.analyzeResult(response)){
	    		showMsg(ImuServiceClient.getErrorStringId(response));
	    		
	    		isSleepDataUploading = false;
	    		uploadSleepData.clear();
	    		return;
	    	}
	    	synchronized(uploadSleepData){
		    	SleepData sd = uploadSleepData.get(0);
		    	mConfig.setLastSetSleep(sd.date);
		    	uploadSleepData.remove(0);
		    	if(uploadSleepData.isEmpty()){
		    		showMsg(R.string.sync_success);
		    		isSleepDataUploading = false;
		    	}else{
		    		ImuServiceClient.uploadSleepSettings(uploadSleepData.get(0), mJsonHandlerSleep);
		    	}
	    	}
		};
		// A network failure abandons the chain the same way; the remaining records are queried
		// again from the last stored sleep date on the next call.
		@Override
		public void onFailure(int statusCode, Throwable t,
				JSONObject errorResponse) {
			super.onFailure(statusCode, t, errorResponse);
			Log.v("yuhang", "receive:"+statusCode+", json:"+errorResponse);
			t.printStackTrace();
			showMsg(R.string.err_network);
			
    		isSleepDataUploading = false;
    		uploadSleepData.clear();
		}
    };
    
    
    //数据上传
    private JsonHttpResponseHandler  mJsonHandler = new JsonHttpResponseHandler(){
    	// Each accepted record moves the network sync mark to the record's end: its date plus five
    	// minutes per step entry, so 24 entries add 7,200,000 ms. The next record is then sent
    	// with this same handler, so uploads run strictly one at a time.
    	@Override
    	public void onSuccess(int statusCode, JSONObject response) {
	    	Log.v("yuhang", "receive: "+statusCode+", json:"+response.toString());
	    	if(!ImuServiceClient.analyzeResult(response)){
	    		showMsg(ImuServiceClient.getErrorStringId(response));
	    		uploadData.clear();
	    		return;
	    	}
	    	ExerciseData ed = uploadData.get(0);
	    	mConfig.setNetworkLastSync(ed.date + ed.steps.length * 5*60*1000);
	    	uploadData.remove(0);
	    	if(uploadData.isEmpty()){
	    		showMsg(R.string.sync_success);
	    	}else{
	    		ExerciseData next = uploadData.get(0);
	    		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    		cal.setTimeInMillis(next.date);
	    		// The device id is formatted as lower-case hex, space-padded on the left to at
	    		// least eight characters, and the start time is passed as a GMT Calendar.
	    		ImuServiceClient.uploadSportData(String.format("%8x", imuDeviceManager.mId), cal, next.steps, this);
	    	}
    	}
		// Clearing the list lets the next onPedometerData start a fresh chain from the stored sync
		// mark.
		@Override
		public void onFailure(int statusCode, Throwable t,
				JSONObject errorResponse) {
			super.onFailure(statusCode, t, errorResponse);
			Log.v("yuhang", "receive:"+statusCode+", json:"+errorResponse);
			t.printStackTrace();
			showMsg(R.string.err_network);
			uploadData.clear();
		}
		@Override
		public void onFailure(int statusCode, Throwable t, String content) {
			// A reply that isn't JSON, such as an error page, ends the chain the same way.
			onFailure(statusCode, t, (JSONObject) null);
		}
    };

    /**
     * Shows the disconnect overlay. Unlike the other two overlays it has no timeout and goes away
     * only through its confirm button or a reconnect in onBleDeviceConnected.
     */
    private void showDisconnectNotify(){
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
         disconnectView = notifyInflater.inflate(R.layout.alarm_notify, null);
    	TextView titleTxt = (TextView) disconnectView.findViewById(R.id.title);
    	TextView summaryTxt = (TextView) disconnectView.findViewById(R.id.summary);
    	titleTxt.setText(getString(R.string.disconnect_title));
    	summaryTxt.setText(getString(R.string.disconnect_summary));
        
        disconnectView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (hasDisconnectView) {
					wm.removeView(disconnectView);
					hasDisconnectView = false;
					Intent intent = new Intent("com.ixdenix.broadcast.finishnotify");
					Bundle b = new Bundle();
					b.putInt("type", 2);
					intent.putExtras(b);
					sendBroadcast(intent);
				}
			}
		});
        // TYPE_SYSTEM_ALERT draws above other apps and needs the system-alert-window permission;
        // the size is 250 by 150 dp, converted to pixels by util.dip2px.
        wmlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmlp.format = PixelFormat.RGBA_8888;
        wmlp.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
        wmlp.gravity = Gravity.CENTER;
        wmlp.width = util.dip2px(this, 250);
        wmlp.height = util.dip2px(this, 150);
        wm.addView(disconnectView, wmlp);
        
        hasDisconnectView = true;
    }
    
    /**
     * Keeps one reminder overlay at a time: an existing one and its pending timeout are removed
     * first, then the new view is added and a fresh 30000 ms timeout is posted.
     */
    private void showReminderNotify(String title){
    	
    	if(hasReminderView){
    		wm.removeView(reminderView);
    		mHandler.removeMessages(MSG_REMOVE_REMINDER_VIEW);
    	}
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        reminderView = notifyInflater.inflate(R.layout.alarm_notify, null);
    	TextView titleTxt = (TextView) reminderView.findViewById(R.id.title);
    	TextView summaryTxt = (TextView) reminderView.findViewById(R.id.summary);
    	titleTxt.setText(getString(R.string.alarm_memo_title));
    	summaryTxt.setText(title);
        
        reminderView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Removing the timeout here stops MSG_REMOVE_REMINDER_VIEW from firing later for a
				// view already dismissed.
				if(mHandler.hasMessages(MSG_REMOVE_REMINDER_VIEW)){
					mHandler.removeMessages(MSG_REMOVE_REMINDER_VIEW);
				}
				if (hasReminderView) {
					wm.removeView(reminderView);
					hasReminderView = false;
					Intent intent = new Intent("com.ixdenix.broadcast.finishnotify");
					Bundle b = new Bundle();
					b.putInt("type", 0);
					intent.putExtras(b);
					sendBroadcast(intent);
				}
			}
		});
        wmlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmlp.format = PixelFormat.RGBA_8888;
        // The reminder overlay also turns the screen on, shows over the lock screen and keeps the
        // screen on while attached; the alarm and disconnect overlays do not.
        wmlp.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        wmlp.gravity = Gravity.CENTER;
        wmlp.width = util.dip2px(this, 250);
        wmlp.height = util.dip2px(this, 150);
        wm.addView(reminderView, wmlp);
        
        hasReminderView = true;
       
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_REMINDER_VIEW, 30000);
    }
    
    /**
     * Same replace-then-timeout pattern as showReminderNotify, for the clock alarm, with
     * finishnotify type 1.
     */
    private void showAlarmNotify(String title){
    	
    	if(hasAlarmView){
    		wm.removeView(alarmView);
    		mHandler.removeMessages(MSG_REMOVE_ALARM_VIEW);
    	}
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        alarmView = notifyInflater.inflate(R.layout.alarm_notify, null);
    	TextView titleTxt = (TextView) alarmView.findViewById(R.id.title);
    	TextView summaryTxt = (TextView) alarmView.findViewById(R.id.summary);
    	titleTxt.setText(getString(R.string.alarm_title));
    	summaryTxt.setText(title);
        
        alarmView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mHandler.hasMessages(MSG_REMOVE_ALARM_VIEW)){
					mHandler.removeMessages(MSG_REMOVE_ALARM_VIEW);
				}
				if (hasAlarmView) {
					wm.removeView(alarmView);
					hasAlarmView = false;
					Intent intent = new Intent("com.ixdenix.broadcast.finishnotify");
					Bundle b = new Bundle();
					b.putInt("type", 1);
					intent.putExtras(b);
					sendBroadcast(intent);
				}
			}
		});
        wmlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmlp.format = PixelFormat.RGBA_8888;
        wmlp.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
        wmlp.gravity = Gravity.CENTER;
        wmlp.width = util.dip2px(this, 250);
        wmlp.height = util.dip2px(this, 150);
        wm.addView(alarmView, wmlp);
        
        hasAlarmView = true;
       
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_ALARM_VIEW, 30000);
    }
        
    /**
     * Cancels the pending reminder alarm and, when on is true and the memo setting allows, arms
     * one for the next reminder after now. A next time of 0 means there is none, and the timer
     * stays off.
     */
    public void configReminderTimer(boolean on){
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(this, ReminderReceiver.class);
	    // Intent extras are ignored when PendingIntents are matched, so this bare intent finds and
	    // cancels an alarm that was armed with a reminderTime extra.
	    PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), REMINDER_TIMER_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    alarmMgr.cancel(pendIntent);
	    if(mConfig.needAlarmWhenMemo() && on){//get next reminder time
		    Long next_time = ReminderLog.queryNextReminder(this, Calendar.getInstance().getTimeInMillis());
		    
		    if(next_time != 0){
				intent.putExtra("reminderTime", next_time);
				pendIntent = PendingIntent.getBroadcast(this, REMINDER_TIMER_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    // RTC_WAKEUP fires at the wall-clock time next_time even while the device sleeps.
			    alarmMgr.set(AlarmManager.RTC_WAKEUP, next_time, pendIntent);
			    
			    showT(next_time, "");
		    }
	    }
    }
    
    /**
     * Same cancel-then-arm scheme as configReminderTimer under ALARM_TIMER_CODE; fromUser goes to
     * getNextAlarm, so a clock with no repeat days is armed only when the user has just set it.
     */
    public void configAlarmTimer(boolean on, boolean fromUser){
       AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(this, AlarmReceiver.class);
	    PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), ALARM_TIMER_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    alarmMgr.cancel(pendIntent);
	    if( on ){//get next alarm time
		    Long next_time = getNextAlarm(fromUser);
		    
		    if(next_time != 0){
				intent.putExtra("alarmTime", next_time);
				pendIntent = PendingIntent.getBroadcast(this, ALARM_TIMER_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    alarmMgr.set(AlarmManager.RTC_WAKEUP, next_time, pendIntent);
			    
			    showT(next_time, "");
		    }
	    }
    }
    
    /**
     * Returns the next clock time in milliseconds, or 0 when no weekday is marked and the call is
     * not from the user. weeks is indexed by DAY_OF_WEEK - 1, so 0 is Sunday and 6 is Saturday.
     */
    private long getNextAlarm(boolean fromUser){
    	boolean repeat = false;
    	int weeks[] = mConfig.getClockRepeat();
    	for(int day : weeks){//is repeat alarm
    		if(day == 1){
    			repeat = true;
    			break;
    		}
    	}
    	if(repeat || fromUser){
            Calendar cc = mConfig.getClockTime();
            Calendar cn = Calendar.getInstance();
            
            int today = cn.get(Calendar.DAY_OF_WEEK) - 1;
            // A one-shot clock becomes a single marked day: today if its time is still ahead,
            // otherwise tomorrow.
            if(!repeat){
            	if(cn.getTimeInMillis() >= cc.getTimeInMillis()){
            		cn.add(Calendar.DATE, 1);
            	}
            	weeks[cn.get(Calendar.DAY_OF_WEEK) - 1] = 1;
            }
            cn = Calendar.getInstance();
            // Steps day index i and cc forward together one day at a time until a marked day falls
            // in the future, so i names cc's weekday as long as cc starts on today's date. At
            // least one day is marked here, so the loop ends within eight checks. Example:
            // Wednesday (i = 3) at 09:00, clock 07:00, only Monday marked: cc moves to Thursday,
            // Friday and Saturday, i wraps from 7 to 0 for Sunday, and the loop stops at i = 1
            // with cc on Monday 07:00.
            for(int i=today;; i++){
            	if(i > Calendar.SATURDAY-1){
            		i = Calendar.SUNDAY-1;
            	}
            	if(weeks[i] == 1 && cc.getTimeInMillis() > cn.getTimeInMillis()){
            		break;
            	}
            	cc.add(Calendar.DATE, 1);
            }
            return cc.getTimeInMillis();
    	}else{
    		return 0;
    	}
    }
    
    /**
     * Logs nextTimer, formatted with R.string.date_format2, under the given tag.
     */
    private void showT(long nextTimer, String Tag){
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(nextTimer);
    	String date = getString(R.string.date_format2, c ,c, c, c, c);
    	Log.v("ddd", Tag+":"+date);
    }
    
    public boolean isDeviceConnected(){
    	return isBleConnected;
    }
    
    public boolean startScan(){
    	return mBleManager.scanBleDevice();
    }
    
    public void stopScan(){
    	mBleManager.stopScan();
    }
    
    /**
     * A pending connect is dropped, so only the latest chosen address gets connected.
     */
    public void connectBleDevice(BluetoothDevice device){
    	if(mHandler.hasMessages(MSG_CONNECT_DEVICE)){
    		mHandler.removeMessages(MSG_CONNECT_DEVICE);
    	}
    	target_address = device.getAddress();
    	mHandler.sendEmptyMessage(MSG_CONNECT_DEVICE);
    }
    
    /**
     * Posts the disconnect so it runs on the handler thread; fromUser becomes arg1.
     */
    public void disconnectBleDevice(boolean fromUser){
    	mHandler.obtainMessage(MSG_DISCONNECT_DEVICE, fromUser?1:0, 0).sendToTarget();
    }
    
	/**
	 * The thief-change flag is cleared only when the command was actually sent, so
	 * onBleDeviceConnected resends the setting after the next connection.
	 */
	public void setAlarmWhenThief(boolean check){
		byte[] cmd = AnywayEvent.createAlertCommand(check);
		if(sendCmd(cmd)){
			mConfig.setThiefChange(false);
		}
	}
	   
	/**
	 * Repeats getNextAlarm's day marking to build the bracelet command, so a one-shot clock marks
	 * today or tomorrow. It re-arms the phone-side timer with fromUser true before sending.
	 */
	public void setAlarmClock(){
    	int weeks[] = mConfig.getClockRepeat();
        Calendar cc = mConfig.getClockTime();
    	boolean repeat = false;
    	for(int day : weeks){//is repeat alarm
    		if(day == 1){
    			repeat = true;
    			break;
    		}
    	}
        Calendar cn = Calendar.getInstance();
        
        int today = cn.get(Calendar.DAY_OF_WEEK) - 1;
        if(!repeat){
        	if(cn.getTimeInMillis() >= cc.getTimeInMillis()){
        		cn.add(Calendar.DATE, 1);
        	}
        	weeks[cn.get(Calendar.DAY_OF_WEEK) - 1] = 1;
        }
        
        Log.v("ddd", "mConfig.needAlarmWhenClock() "+mConfig.needAlarmWhenClock());
        
		configAlarmTimer(mConfig.needAlarmWhenClock(), true);
    	byte[] cmd = AnywayEvent.createTimeAlertCommand(weeks, cc, repeat, today, mConfig.needAlarmWhenClock());
    	// As with the thief setting, a failed send leaves the clock-change flag set for the next
    	// connection.
    	if(sendCmd(cmd)){
    		mConfig.setClockChange(false);
    	}
    }
    
    public void setSleepTime( long sleep, long wake){
    	byte[] cmd = AnywayEvent.createSleepCommand(sleep, wake);
    	sendCmd(cmd);
    }
    
    /**
     * Asks the bracelet for pedometer data since the last saved sync time, read as a GMT Calendar;
     * the results arrive in onPedometerData. Returns false when not connected.
     */
    private boolean startSync(){
    	long time = mConfig.getLastSync();
    	Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));  
    	date.setTimeInMillis(time);
    	Log.v("zzz", "start  Sync last date is "+getString(R.string.date_format2, date, date, date, date, date));
    	return isBleConnected ? bleBracelet.syncPedometerData(date) : false;
    }
    
    public boolean queryBattery(){
		byte[] cmd = AnywayEvent.createBatteryCommand();
		return sendCmd(cmd);
    }
    
    public boolean SyncExerciseDate() {
    	return startSync();
	}
    
    /**
     * Starts a sleep upload chain unless one is already running. Records since the last stored
     * sleep date are queried; if there are none, the given sd, when not null, is uploaded alone.
     * The first record goes out here, and mJsonHandlerSleep sends the rest.
     */
    public void uploadSleepData(SleepData sd ){
    	synchronized (uploadSleepData) {
        	if(!isSleepDataUploading){
        		long sync_time = mConfig.getLastSetSleep();
        		uploadSleepData = SleepLog.querySleepForUpload(this,sync_time);
        		
        		if(uploadSleepData.isEmpty()&& sd != null){
        			uploadSleepData.add(sd);
        			isSleepDataUploading = true;
        			ImuServiceClient.uploadSleepSettings(sd, mJsonHandlerSleep);
        		}else if(!uploadSleepData.isEmpty()){
        			SleepData data = uploadSleepData.get(0);
	        		isSleepDataUploading = true;
	        		ImuServiceClient.uploadSleepSettings(data, mJsonHandlerSleep);
        		}
        	}
		}
    }
    
	public boolean resetImu(){
		byte[] cmd = AnywayEvent.clearPedometerData();
		return sendCmd(cmd);
	}
	
    /**
     * All command paths pass through here; while disconnected it returns false without touching
     * bleBracelet.
     */
    private boolean sendCmd(byte cmd[]){
    	return isBleConnected ? bleBracelet.sendCommand(cmd):false;
    }
    
	/**
	 * Forwards each scan result to every registered callback; the RSSI and scan record are not
	 * passed on.
	 */
	@Override
	public void onFoundDevice(BluetoothDevice device, int nRssi, byte[] scanRecord) {
		for(ServiceCallBack callBack : mCallbacks){
			callBack.onDeviceFound(device);
		}
	}
	
	/**
	 * Only the USE_BLE channel changes the connection state; other channels are logged and
	 * ignored.
	 */
	@Override
	public void onConnectionChanged(boolean success, int channel, boolean hasContrelService) {
		Log.v("www", "onConnectionChanged "+success+"   "+channel+"  "+hasContrelService);
		
		if(channel == AnywayBracelet.USE_BLE){//main connect
			if(success){
				onBleDeviceConnected(hasContrelService);
			}else {
				onBleDeviceDisConnect();
			}
		}
	}
	
	/**
	 * Acts only when the control service is present. Order matters: isBleConnected is set before
	 * the pending thief and clock settings are pushed, because sendCmd refuses commands while it
	 * is false.
	 */
	private void onBleDeviceConnected(boolean hasContrelService){
		if(hasContrelService){
			if(mHandler.hasMessages(MSG_DISCONNECT_NOTIFY_DELAYED)){
				mHandler.removeMessages(MSG_DISCONNECT_NOTIFY_DELAYED);
			}
            // A reconnect cancels the pending disconnect warning, the lost-device notification,
            // any queued ring and any ring in progress.
            notificationManager.cancel(2);
            if(mHandler.hasMessages(MSG_START_ALARM)){
            	mHandler.removeMessages(MSG_START_ALARM);
            }
			mHandler.sendEmptyMessage(MSG_STOP_ALARM);
			
			// The address and then the bracelet id are saved, so a restart reconnects to this
			// bracelet and exercise uploads use this id.
			imuDeviceManager.mAddress = target_address;
			imuDeviceManager.saveDevice();
			
			isBleConnected = true;
			
			imuDeviceManager.mId = bleBracelet.getId();
			imuDeviceManager.saveDevice();
			
			if(mConfig.getThiefChange()){
				setAlarmWhenThief(mConfig.needAlarmWhenThief());
			}
			if(mConfig.getClockChange()){
				setAlarmClock();
			}
			for(ServiceCallBack callBack : mCallbacks){
				callBack.onDeviceStatusChanged(true);
			}
			// Reset before the query; the reply arrives in onNotify as type 16 and fills it again,
			// so getHardWare returns an empty string until then.
			hardwareVersion = "";
			byte[] cmd = AnywayEvent.queryHardWareVersion();
			sendCmd(cmd);
			
			if(hasDisconnectView){
				wm.removeView(disconnectView);
				hasDisconnectView = false;
				Intent intent = new Intent("com.ixdenix.broadcast.finishnotify");
				Bundle b = new Bundle();
				b.putInt("type", 2);
				intent.putExtras(b);
				sendBroadcast(intent);
			}	
			// Uploads any sleep records stored since the last upload; with null, nothing is sent
			// when there are none.
			uploadSleepData(null);
		}
	}
	
	/**
	 * Only a drop from the connected state notifies callbacks and starts the 5000 ms delay, so
	 * repeated failure callbacks raise a single warning.
	 */
	private void onBleDeviceDisConnect(){
		Log.v("ddd", "service isBleConnected "+isBleConnected);
		if(isBleConnected){
			isBleConnected = false;
			for(ServiceCallBack callBack : mCallbacks){
				callBack.onDeviceStatusChanged(false);
			}
			mHandler.sendEmptyMessageDelayed(MSG_DISCONNECT_NOTIFY_DELAYED, 5000);
		}
	}
	
	/**
	 * ACTION_CALL dials at once without asking the user and needs the CALL_PHONE permission;
	 * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
	 */
	private void makeCall(String tel){
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("tel://"+tel));
		startActivity(intent);
	}

	/**
	 * Reaches the hidden ITelephony through reflection on TelephonyManager. If the lookup fails,
	 * the method stays null, invoke then throws, the exception is caught, and null is returned.
	 */
	private static ITelephony getITelephony(Context context) { 
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(TELEPHONY_SERVICE);
		Class<TelephonyManager> c = TelephonyManager.class;
		Method getITelephonyMethod = null;
		ITelephony iTelephony = null;
		try {
			getITelephonyMethod = c.getDeclaredMethod("getITelephony"); 
			getITelephonyMethod.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		try {
			iTelephony = (ITelephony) getITelephonyMethod.invoke(mTelephonyManager);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return iTelephony;
	}
	
	public String getHardWare(){
		return hardwareVersion;
	}
	
	@Override
	public void onNotify(byte[] notify) {
		// Bytes are masked with 0xff so values above 127 compare as unsigned.
		int type = notify[0]&0xff;
		// 2: key event, 16: firmware version, 15: battery status
		if(type == 2){
			// Key codes: 1 takes a photo while the camera screen is on and otherwise rings the
			// phone for 10 seconds; 12 calls the SOS number if one is set; 13 ends the current
			// call while eventListener.isPhoneOn() is true.
			switch (notify[1]&0xff) {
			case 1:
				if(isCameraOn){
					mHandler.sendEmptyMessage(MSG_CAMERA_TAKE);
				 }
				else {
					mHandler.obtainMessage(MSG_START_ALARM, 10, 0).sendToTarget();
				}	
				break;
			case 12:
				String number = mConfig.getSOS();
				if(!"".equals(number)){
					makeCall(number);
				}
				break;
			case 13:
				if(eventListener.isPhoneOn()){
					// A null result makes endCall throw a NullPointerException, which the catch
					// below also absorbs.
					ITelephony telephony = getITelephony(this);
					try {
						telephony.endCall();
					} catch (Throwable e) {	// a platform without endCall throws an Error, not an Exception
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}else if(type == 16){
			hardwareVersion = AnywayEvent.retrieveHardVersion(notify);
		}else if(type == 15){
			float battery = AnywayEvent.retrieveBattery(notify);
			// The value is scaled by 100 and truncated by the cast, so 0.876 becomes 87.
			int bat = (int) (battery*100);
			Log.v("ddd", "battery is "+bat);
			for(ServiceCallBack callBack : mCallbacks){				
				callBack.onBatteryQuery(bat);
			}
		}
	}
	
	private void showMsg(int msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	
	
	/**
	 * Stores a pulled pedometer log, reports the result, then starts a server upload of exercise
	 * records since the network sync mark unless one is already running. Each log entry covers
	 * five minutes, so 12 entries starting at startTime end 3,600,000 ms later, and that end
	 * becomes the new local sync mark.
	 */
	@Override
	public void onPedometerData(int code, long startTime,
			int[] pedometerLog) {
		Log.v("ddd", "onPedometerData :"+(pedometerLog == null ? 0 : pedometerLog.length));
		// A single entry of -1 is treated as no data: nothing is stored and the sync mark does not
		// move.
		if(pedometerLog!=null&&pedometerLog.length==1&&pedometerLog[0]==-1){
			pedometerLog = null;
		}
		if(pedometerLog!=null){
			//show time
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis(startTime);
			String start_date = getString(R.string.date_format2, c ,c, c, c, c);
			c.setTimeInMillis(startTime + pedometerLog.length*5*60*1000);
			String end_date = getString(R.string.date_format2, c ,c, c, c, c);
			Log.v("zzz", "save syn time is "+start_date+"   "+end_date);
			
	        ExerciseLog.addPedometerData(this, startTime, pedometerLog);
	        mConfig.setLastSync(startTime + pedometerLog.length*5*60*1000);
		}
		for(ServiceCallBack callBack : mCallbacks){	
			Log.v("ddd", "onPedometerData call back");
			// Callbacks receive true for any code other than DATA_SYNC_ERROR, even when no data
			// came back.
			callBack.onPedometerData(code != AnywayBracelet.DATA_SYNC_ERROR);
		}
		if(uploadData != null && !uploadData.isEmpty()){
			return;	// an upload chain still runs on uploadData
		}
		
	    long sync_time = mConfig.getNetworkLastSync();
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));	        	
        cal.setTimeInMillis(sync_time);
    	Calendar end = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	// Records from the network sync mark up to now, in GMT; the first one is sent here and
    	// mJsonHandler chains the rest.
    	uploadData = ExerciseLog.queryDataForUploading(this,cal, end);
    	
    	if(!uploadData.isEmpty()){
    		//show time
    		ExerciseData ed = uploadData.get(0);
    		Calendar c = Calendar.getInstance();
	    	c.setTimeInMillis(ed.date);
			String date = getString(R.string.date_format2, c ,c, c, c, c);
			Log.v("ddd", "onPedometerData "+date+"   "+ed.steps.length);
			
    		cal.setTimeInMillis(ed.date);
    		ImuServiceClient.uploadSportData(String.format("%8x", imuDeviceManager.mId), cal, ed.steps, mJsonHandler);
    	}
    	ExerciseLog.querySportData(this);
	}
    
	private boolean sendSmsEvent(){
    	byte cmd[] = AnywayEvent.createSMSEventCommand();
    	return sendCmd(cmd);
    }
	
	/**
	 * True while an address is kept, even when the link is currently down.
	 */
	public boolean hasConnectedDevice(){
		return !"".equals(target_address);
	}
	
	/**
	 * Groups an 8-digit number as 4+4 and an 11-digit one as 3+4+4, so 12345678 becomes 1234 5678
	 * and 12345678901 becomes 123 4567 8901. Other lengths come back unchanged. Contacts saved in
	 * either form then match the selection.
	 */
	private String addSpaceOfNumber(String number){
		
		String newNumber = number;
		int len = number.length();
		
		if (len == 8) {
			String first = number.substring(0, 4);
			String last = number.substring(4, 8);
			
			newNumber = first+" "+last;
		} else if (len == 11) {
			String first = number.substring(0, 3);
			String secd = number.substring(3, 7);
			String last = number.substring(7, 11);
			newNumber = first+" "+secd+" "+last;
		}
		
		return newNumber;
	}
	
	/**
	 * Decides whether an incoming call from number should signal the bracelet; a null or empty
	 * number, or a disabled call setting, always gives false.
	 */
	private boolean needPhoneNotify(String number){
		Log.v("ddd", "needPhoneNotify "+number);
		if(number ==null ||"".equals(number)){
			return false;
		}
		if(!mConfig.needAlarmWhenPhone()){
			return false;
		}
		Log.v("ddd", "needPhoneNotify  TYPE"+mConfig.getPhoneAlarmType());
		// 0: all numbers, 1: contacts only, otherwise: numbers in the call log
		if(mConfig.getPhoneAlarmType() == 0){
			return true;
		}else if(mConfig.getPhoneAlarmType() == 1){
			Cursor phonesCursor = getContentResolver().query(Phone.CONTENT_URI, PHONE_PROJECTION, 
					PHONE_ID_SELECTION, new String[] { Phone.CONTENT_ITEM_TYPE, number, addSpaceOfNumber(number)}, null);
			// No matching contact row means the caller is not a contact; the cursor is closed on
			// both paths.
			if (null == phonesCursor || phonesCursor.getCount() == 0) {
				if (phonesCursor != null) {
					phonesCursor.close();
				}
				return false;
			}
			phonesCursor.close();
			return true;
		}else {
			return CallLog.hasNumber(this, number);
		}
	}
	
	/**
	 * SMS counterpart of needPhoneNotify, with its own setting and type, checking SMSLog instead
	 * of CallLog; the prefix stripping below applies to every branch after it.
	 */
	private boolean needSMSNotify(String number){
		if(number ==null ||"".equals(number)){
			return false;
		}
		
		if(!mConfig.needAlarmWhenSMS()){
			return false;
		}
		// strip the +86 country prefix
		if(number.startsWith("+86")){
			number = number.substring(3, number.length());
		}	
		// 0: all numbers, 1: contacts only, otherwise: numbers in the SMS log
		if(mConfig.getSMSAlarmType() == 0){
			return true;
		}else if(mConfig.getSMSAlarmType() == 1){
			Cursor phonesCursor = getContentResolver().query(Phone.CONTENT_URI, PHONE_PROJECTION, 
					PHONE_ID_SELECTION, new String[] { Phone.CONTENT_ITEM_TYPE, number, addSpaceOfNumber(number)}, null);
			if (null == phonesCursor || phonesCursor.getCount() == 0) {
				if (phonesCursor != null) {
					phonesCursor.close();
				}
				return false;
			}
			phonesCursor.close();
			return true;
		}else {
			Log.v("www", "number is "+number);
			return SMSLog.hasNumber(this, number);
		}
	}
	
	/**
	 * Only packages listed in apps can notify; position 3 reads the same per-app setting as
	 * position 1.
	 */
	private boolean needImNotify(String pkName){
		if(pkName ==null ||"".equals(pkName)){
			return false;
		}
		if(!mConfig.needAlarmWhenIM()){
			return false;
		}
		
		int index = apps.indexOf(pkName);
		if(index == -1){
			return false;
		}
		if(index==3){
			index = 1;
		}
		
		return mConfig.getIMAlarm(index);
	}

	/**
	 * Phone events are dropped while no bracelet is connected; an IM notification sends the same
	 * command as an SMS.
	 */
	@Override
	public void onPhoneEvent(int type, String contact) {
		Log.v("ddd", "onPhoneEvent :"+type+"   "+contact);
		if(isDeviceConnected()){
			// 1: SMS received, 2: incoming call, 5: IM notification
			switch (type) {
			case PhoneEventListener.SMS_RECEIVED:
				if(needSMSNotify(contact)){
					Log.v("ddd", "SMS_RECEIVED --");
					sendSmsEvent();
				}
				break;
			case PhoneEventListener.CALL_INCOMING:
				if(needPhoneNotify(contact)){
					Log.v("ddd", "CALL_INCOMING --");
					byte cmd[] = AnywayEvent.createCallIncomingCommand();
					sendCmd(cmd);	
				}
				break;
				
			case PhoneEventListener.NOTIFICATION_SHOW:
				if(needImNotify(contact)){
					Log.v("ddd", "SMS_RECEIVED --");
					sendSmsEvent();
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Throttles reminder table changes: the first change in any 1000 ms window rebuilds the timer,
	 * and the rest of that window is ignored.
	 */
	private class ReminderChangeObserver extends ContentObserver {
		  
		public ReminderChangeObserver(Handler handler) {   
		    super(handler);   
		}   
		  
		@Override   
		public void onChange(boolean selfChange) {   
			long now = System.currentTimeMillis();
			if(now - lastReminderTime >= REMINDER_INEARVAL){
				lastReminderTime  = now;
				configReminderTimer(mConfig.needAlarmWhenMemo());
			} 
		}   
	} 
}
