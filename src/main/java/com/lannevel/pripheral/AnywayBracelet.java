/*
 * Drives a wrist pedometer over either a BLE device or an audio-jack channel, with one channel per
 * instance chosen by the factory. Frames from both channels are unpacked and routed through
 * processCommand, which advances a connection handshake: connected command, then time sync, then
 * ID read. A Handler resends the current step every few seconds until its reply arrives. A
 * pedometer sync first queries the stored time range, then requests numbered packs and collects
 * them by index. It re-requests up to eight missing packs at a time and finally hands the
 * concatenated values to AnywayCallback.onPedometerData.
 */
package com.lannevel.pripheral;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixdenix.bleapi.BleDevice;
import com.ixdenix.bleapi.BleManager;
import com.ixdenix.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Acts as the callback for both channels, so BLE events and audio bytes land in the same handshake
 * and sync state.
 */
public class AnywayBracelet implements BleDevice.BleDeviceCallback, AudioJackChannel.DataCallback {
	/**
	 * Result codes passed as the first argument of onPedometerData.
	 */
	public static final int DATA_SYNC_ERROR = -1;
	public static final int DATA_SYNC_FINISHED = 0;
	public static final int DATA_SYNC_DATA = 1;
	public static final int DATA_SYNC_EMPTY = 10;
	
	/**
	 * Selects the transport in sendCommand and disconnect, and is reported as the channel argument
	 * of onConnectionChanged.
	 */
	public static final int USE_BLE = 0;
	public static final int USE_AUDIO = 1;
	
	/**
	 * Timeouts are in milliseconds; the MSG_ values tell the Handler which timeout fired.
	 */
	private static final int AUIDO_TIMEOUT = 4000;	
	private static final int SPORT_TIMEOUT = 4000;
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int SYNC_LONG_TIMEOUT = 5000;
	private static final int MSG_AUDIO_TIMEOUT = 1;
	private static final int MSG_SPORT_TIMEOUT = 2;
	private static final int MSG_CONNECT_TIMEOUT = 3;
	private static final int MSG_SYNC_TIMEOUT = 4;
	
    /**
     * Step for rounding bracelet times to 5-minute slots, one pedometer value per slot.
     */
    private static final long FIVE_MINUTES_MILL = (5 * 60 * 1000);	// 5 minutes
	
	/**
	 * ready is true only once the peripheral ID has been read; onPedometerData receives a result
	 * code, the start time of the first value and the values.
	 */
	public interface AnywayCallback {
		void onConnectionChanged(boolean is_connected, int channel, boolean ready);
		void onPedometerData(int code, long date, int[] data);
		void onNotify(byte[] data);
	}

	/**
	 * Handshake steps in the order they are reached; any disconnect drops back to NONE.
	 */
	private enum ConnectionState {
		NONE,
		CONNECTED,
		NOTIFICATION_REGISTERED,
		TIME_SYNCING,
		TIME_SYNCED,
		OK
	}
	
	private BleDevice mBleChannel;
	private AudioJackChannel mAudioChannel;
	private AnywayCallback mDataCallback;
	private int mUseChannel;
	/**
	 * Zero means no ID has been read yet, and isSameBracelet never matches on zero.
	 */
	private long mId = 0;
	
	private ConnectionState mConnectionState = ConnectionState.NONE;
	
	private PppCoder coder = new PppCoder();
	/**
	 * Runs every timeout on the looper of the thread that created the bracelet, so handshake and
	 * sync state are touched there.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	switch (msg.what) {
	    	// No keep-alive byte or decoded frame arrived within AUIDO_TIMEOUT, so the audio link
	    	// is treated as gone.
	    	case MSG_AUDIO_TIMEOUT:
	    		mAudioChannel.stopListening();
	    		if (mConnectionState != ConnectionState.NONE) {
	    			mConnectionState = ConnectionState.NONE;
	    			mDataCallback.onConnectionChanged(false, USE_AUDIO, false);
	    		}
	    		break;
	    		
	    	case MSG_SPORT_TIMEOUT:
	    		checkPedometerData();
	    		break;
	    		
	    	// Resends whichever handshake step is pending and re-arms itself; it stops once the
	    	// state leaves these three values, for example at OK or NONE.
	    	case MSG_CONNECT_TIMEOUT:
	    		if (mConnectionState == ConnectionState.NOTIFICATION_REGISTERED) {
		    		sendCommand(AnywayEvent.createPeripheralConnectedCommand());
		    		sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
	    		}
	    		else if (mConnectionState == ConnectionState.TIME_SYNCING) {
	    			sendCommand(AnywayEvent.syncTime());
	    			sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
	    		}
	    		else if (mConnectionState == ConnectionState.TIME_SYNCED) {
	    			readId();
		    		sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
	    		}
	    		break;
	    	
	    	// The range reply never arrived within SYNC_LONG_TIMEOUT, so the sync is abandoned
	    	// with an error.
	    	case MSG_SYNC_TIMEOUT:
	    		mSyncMode = SYNC_NONE;
	    		mDataCallback.onPedometerData(DATA_SYNC_ERROR, 0, new int[] {-1});
	    		break;
	    	}
	    }
    };
   
	
	/**
	 * The link result arrives later through onConnectionChanged(boolean), which starts the
	 * handshake.
	 */
	private AnywayBracelet(BleManager manager, BluetoothDevice dev, final AnywayCallback cb) {
		mDataCallback = cb;
		mBleChannel = manager.connectBleDevice(dev, this);
		mUseChannel = USE_BLE;
	}
	
	/**
	 * Listening starts at once; the handshake only begins when the first keep-alive byte reaches
	 * onData.
	 */
	private AnywayBracelet(AudioJackChannel audio, final AnywayCallback cb) {
		mDataCallback = cb;
		mAudioChannel = audio;
		audio.registerDataCallback(this);
		mUseChannel = USE_AUDIO;
		audio.startListening();
		mHandler.sendEmptyMessageDelayed(MSG_AUDIO_TIMEOUT, AUIDO_TIMEOUT);
	}
	
	public static boolean isSameBracelet(AnywayBracelet b1, AnywayBracelet b2) {
		return (b1.mId !=0 && b2.mId !=0 && b1.mId == b2.mId);
	}
	
	public long getId() {
		return mId;
	}
	
	public static AnywayBracelet connectAnywayBracelet(BleManager manager, BluetoothDevice dev, final AnywayCallback cb) {
		return new AnywayBracelet(manager, dev, cb);
	}
	
	public static AnywayBracelet connectAnywayBracelet(AudioJackChannel audio, final AnywayCallback cb) {
		return new AnywayBracelet(audio, cb);
	}
	
	/**
	 * Only switches the transport used by later sends; it opens no connection.
	 */
	public void setChannel(int ch) {
		mUseChannel = ch;
	}
	
	/**
	 * On BLE nothing is sent while unlinked and false is returned; an unknown channel value also
	 * returns false.
	 */
	public boolean sendCommand(byte[] cmd) {
		Log.v("www", "AnywayBracelet sendCommand " + mUseChannel + "  " + (mBleChannel != null && mBleChannel.isConnected()));
		boolean no_error = false;
		
		switch (mUseChannel) {
		case USE_AUDIO:
			no_error = AnywayEvent.sendCommandOnAudio(mAudioChannel, cmd);
			break;
			
		case USE_BLE:
			if (mBleChannel.isConnected()) {
				AnywayEvent.sendCommandOnBle(mBleChannel, cmd);
				no_error = true;
			}
			break;
		}
		
		return no_error;
	}

	/**
	 * Audio reports the loss immediately, while BLE reports it later through
	 * onConnectionChanged(false).
	 */
	public void disconnect() {
		switch (mUseChannel) {
		case USE_AUDIO:
			mAudioChannel.stopListening();
    		if (mConnectionState != ConnectionState.NONE) {
    			mConnectionState = ConnectionState.NONE;
    			mDataCallback.onConnectionChanged(false, USE_AUDIO, false);
    		}			
			break;
			
		case USE_BLE:
			mBleChannel.disconnect();
			break;
		}
	}
	
	private static final int SYNC_NONE = 0;
	private static final int SYNC_RANGE =1;
	private static final int SYNC_DATA = 2;
	private int mSyncMode = SYNC_NONE;
	private long mFromDate;
	private long lastSyncDate;
	
	/**
	 * mAskedPackNum counts packs still awaited in the current request, mAskedDataNum counts values
	 * still expected, and mPedometerData keeps packs sorted by index. mExpectedIdx advances only
	 * when the pack at exactly that index arrives. mLostNum is the size of the last retry request.
	 */
	private int mTotalPackNum = 0;
	private int mAskedPackNum = 0;
	private int mAskedDataNum = 0;
	private TreeMap<Integer, int[]> mPedometerData = new TreeMap<Integer, int[]>();
	private int mExpectedIdx = 0;
	private int mLostNum = 0;

	//进行同步
	public boolean syncPedometerData(Calendar mCal) {
		boolean no_error = true;

		mExpectedIdx = 0;
		mPedometerData.clear();
		if (sendCommand(AnywayEvent.queryPedometerDataRange())) {
			mSyncMode = SYNC_RANGE;
			lastSyncDate = mCal.getTimeInMillis();
			mLostNum = 0;
			mHandler.sendEmptyMessageDelayed(MSG_SYNC_TIMEOUT, SYNC_LONG_TIMEOUT);
		}
		else {
			no_error = false;
		}
		
		return no_error;
	}

	@Override
	public void onReadRssi(int rssi, boolean is_ok) {
	}

	@Override
	public void onReadComplete(UUID srv_uuid, UUID ch_uuid, byte[] val, boolean is_ok) {
	}

	/**
	 * A failed write ends any sync, so later pack replies are ignored by processPedometerData.
	 */
	@Override
	public void onWriteComplete(UUID srv_uuid, UUID ch_uuid, boolean is_ok) {
		if (!is_ok) {
			mSyncMode = SYNC_NONE;
		}
	}
	
	@Override
	public void onConnectionChanged(boolean is_connected) {
		if (is_connected) {
			mConnectionState = ConnectionState.CONNECTED;
			mBleChannel.registerNotification(AnywayEvent.BLE_SERVICE_UUID, AnywayEvent.BLE_UUID_20);
		}
		else {
			mConnectionState = ConnectionState.NONE;
			mDataCallback.onConnectionChanged(false, USE_BLE, false);
			mSyncMode = SYNC_NONE;
			mPedometerData.clear();
		}
	}

	@Override
	public void onCharacteristicChange(UUID srv_uuid, UUID ch_uuid, byte[] val) {
		Helper.logBytes("mira", "IN", val);
		// Frames that do not unpack to a command are dropped.
		byte[] cmd = AnywayEvent.unpackBleData(val);
		if (cmd != null) {
			processCommand(cmd);
		}
	}

	@Override
	public void onNotificationRegistered(UUID srv_uuid, UUID ch_uuid, boolean is_ok) {
		// Only the data characteristic starts the handshake, by sending the connected command and
		// arming its resend timer.
		if (ch_uuid.equals(AnywayEvent.BLE_UUID_20)) {
			mConnectionState = ConnectionState.NOTIFICATION_REGISTERED;
			sendCommand(AnywayEvent.createPeripheralConnectedCommand());
			mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
		}
	}
	
	@Override
	public void onData(byte[] data) {

	    // A lone 0x7E is the audio keep-alive; the first one starts the handshake at time sync,
	    // and each one pushes back the audio timeout.
	    if (data.length == 1 && (data[0] & 0xFF) == 0x7E)	// KA
	    {
			if (mConnectionState == ConnectionState.NONE) {
	    		mConnectionState = ConnectionState.TIME_SYNCING;
	    		sendCommand(AnywayEvent.syncTime());
	    	}
	    	
	    	mHandler.removeMessages(MSG_AUDIO_TIMEOUT);
    		mHandler.sendEmptyMessageDelayed(MSG_AUDIO_TIMEOUT, AUIDO_TIMEOUT);
	    }
	    else  {
	    	// One call may decode zero or several frames; the timeout is refreshed only when at
	    	// least one frame came out.
	    	ArrayList<byte[]> data_list = coder.decode(data, data.length);
	    	if (!data_list.isEmpty()) {
	    		for (byte [] d : data_list) {
	    			byte[] cmd = AnywayEvent.unpackAudioData(d);
	    			if (cmd != null) {
	    				processCommand(cmd);
	    			}
	    		}
	    		mHandler.removeMessages(MSG_AUDIO_TIMEOUT);
	    		mHandler.sendEmptyMessageDelayed(MSG_AUDIO_TIMEOUT, AUIDO_TIMEOUT);
	    	}
	    }
	}
	
	private void processCommand(byte[] data)
	{
		// The first byte is the command type. An ack for anything other than the connected command
		// falls through into the default notification handling.
		switch (data[0] & 0xFF) {
		case 2:	// ack
			if (data[1] == AnywayEvent.CMD_CONNECTED) {	// ack of the connected command
	    		if (mConnectionState == ConnectionState.NOTIFICATION_REGISTERED) {
	    			mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
	    			mConnectionState = ConnectionState.TIME_SYNCING;
	    		}
	    		sendCommand(AnywayEvent.syncTime());
	    		mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
	    		break;
	    	}
		default:
			// usual notification event
			if ((data[0] & 0xFF) != 16) {
		    	sendCommand(AnywayEvent.replyAck(true));
			}
	    	mDataCallback.onNotify(data);
	    	break;
			
	    // Types 6 and 10 both carry a pedometer pack.
	    case 6:
	    case 10:	// pedometer data pack
	    	processPedometerData(data);
	    	break;
	    
	    // Time is synced, so the ID is read next, under the same resend timer.
	    case 1:	// time synced
	    	if (mConnectionState == ConnectionState.TIME_SYNCING) {
	    		mConnectionState = ConnectionState.TIME_SYNCED;
	    		mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
				readId();
	    		mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
	    	}
	    	break;
	    
	    // The ID completes the handshake and the caller is told the bracelet is ready.
	    case 13:	// peripheral id
	    	if (mConnectionState == ConnectionState.TIME_SYNCED) {
	    		mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
	    		mConnectionState = ConnectionState.OK;
	    		mId = AnywayEvent.retrieveId(data);
	    		mDataCallback.onConnectionChanged(true, mUseChannel, true);
	    	}
	    	break;
	        
	    // The range holds two dates, at byte offsets 1 and 7. Example: range 10:02 to 11:58 with
	    // an older last sync gives toDate 11:55 and mFromDate 10:05. That is 110 minutes, so
	    // (110+29)/30 = 4 packs and 110/5 = 22 values.
	    case 14:	// pedometer data range
	        if (mSyncMode == SYNC_RANGE) {
	        	mHandler.removeMessages(MSG_SYNC_TIMEOUT);
	    		mFromDate = AnywayEvent.retrieveDate(data, 1).getTimeInMillis();
	    		long toDate = before5Date(AnywayEvent.retrieveDate(data, 7).getTimeInMillis());
	    		
	    		Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				mCalendar.setTimeInMillis(mFromDate);
				String fromDate = mCalendar.get(Calendar.YEAR) + "-" + mCalendar.get(Calendar.MONTH)+ "-" + mCalendar.get(Calendar.DAY_OF_MONTH) + " " + mCalendar.get(Calendar.HOUR_OF_DAY) + ":"+mCalendar.get(Calendar.MINUTE);
				mCalendar.setTimeInMillis(toDate);
				String toDateStr = mCalendar.get(Calendar.YEAR) + "-" + mCalendar.get(Calendar.MONTH)+ "-" + mCalendar.get(Calendar.DAY_OF_MONTH) + " " + mCalendar.get(Calendar.HOUR_OF_DAY) + ":"+mCalendar.get(Calendar.MINUTE);
				Log.v("zzz","receive syn time is "+fromDate +"      "+toDateStr);
				// Never re-read values from before the previous sync.
				if (lastSyncDate  > mFromDate) {
					mFromDate = lastSyncDate;
				}
				
				mFromDate = after5Date(mFromDate);
				
				if (mFromDate > toDate) {
					mTotalPackNum = 0;
				}
				else {
	    		long dur = (toDate - mFromDate) / (1000 * 60);	
	    		// one pack per started 30 minutes, one value per 5 minutes
	    		mTotalPackNum = (int)((dur + 29) / 30);
	    		mAskedDataNum = (int)(dur / 5);
				}
	    		
				mCalendar.setTimeInMillis(mFromDate);
				fromDate = mCalendar.get(Calendar.YEAR) + "-" + mCalendar.get(Calendar.MONTH)+ "-" + mCalendar.get(Calendar.DAY_OF_MONTH) + " " + mCalendar.get(Calendar.HOUR_OF_DAY) + ":"+mCalendar.get(Calendar.MINUTE);
				mCalendar.setTimeInMillis(toDate);
				toDateStr = mCalendar.get(Calendar.YEAR) + "-" + mCalendar.get(Calendar.MONTH)+ "-" + mCalendar.get(Calendar.DAY_OF_MONTH) + " " + mCalendar.get(Calendar.HOUR_OF_DAY) + ":"+mCalendar.get(Calendar.MINUTE);
				Log.v("zzz","query syn time is "+fromDate +"      "+toDateStr+"; mTotalPackNum is "+mTotalPackNum);
				
				Log.v("ddd","reveive range and " +
						" mFromDate is "+mFromDate+"; toDate is "+toDate+"; mTotalPackNum is "+mTotalPackNum);
				// Nothing new: report DATA_SYNC_EMPTY with the adjusted start time and acknowledge
				// the range reply.
				if (mTotalPackNum == 0) {
					mSyncMode = SYNC_NONE;
Log.v("ddd",
"any way mTotalPackNum = 0");					
					mDataCallback.onPedometerData(DATA_SYNC_EMPTY, mFromDate, new int[] {-1});
		    		sendCommand(AnywayEvent.replyAck(true));
				}
				else {
				mAskedPackNum = mTotalPackNum;

		    	// The start time is sent in GMT; the sport timer starts only when the request
		    	// actually went out.
		    	Calendar from = Calendar.getInstance(TimeZone.getTimeZone("GMT"));	// bracelet time is handled as GMT
		    	from.setTimeInMillis(mFromDate);
		    	
		    	if (sendCommand(AnywayEvent.syncPedometerData(from, mTotalPackNum))) {
		    		mHandler.sendEmptyMessageDelayed(MSG_SPORT_TIMEOUT, SPORT_TIMEOUT);
		    	        mSyncMode = SYNC_DATA;
		    	}
		    	else {
		    	        mSyncMode = SYNC_NONE;
		    	}
				}
	        }
	    	break;
		
	    case 15:
	    	mDataCallback.onNotify(data);
	    	break;
		}
	}
	/**
	 * Floors epoch milliseconds to a 5-minute boundary, for example 11:58:40 to 11:55.
	 */
	private long before5Date(long date) {
		return date/FIVE_MINUTES_MILL*FIVE_MINUTES_MILL;
	}
	
	/**
	 * Drops seconds, then rounds minutes up to a multiple of five, for example 10:02:30 to 10:05,
	 * while 10:00:30 becomes 10:00.
	 */
	private long after5Date(long date) {
		return (date/(60*1000)+4)/5*FIVE_MINUTES_MILL;
	}
	
	/**
	 * Packs arriving outside SYNC_DATA are ignored. Each stored pack lowers both outstanding
	 * counters.
	 */
	private void processPedometerData(byte[] data) {
	        if (mSyncMode == SYNC_DATA) {
		        int idx = AnywayEvent.retrievePedometerDataIdx(data);
		        int read_data;
		        
		        // Only the last pack index reads just the values left over, a whole pack when they
		        // fill it.
		        if (idx == mTotalPackNum - 1) {
		        	// With 22 values and 6 per pack, the last pack reads (22-1)%6+1 = 4 values.
		        	read_data = (mAskedDataNum - 1) % AnywayEvent.retrievePedometerDataNum(data) + 1;
		        }
		        else {
		        	read_data = mAskedDataNum;
		        }
		        
		        int[] sport_data = AnywayEvent.retrievePedometerData(data, read_data);
		        mPedometerData.put(idx, sport_data);
		        mAskedPackNum--;
		        mAskedDataNum -= sport_data.length;
		        
		        if (idx == mExpectedIdx) {
		        	mExpectedIdx++;
		        }
		        
		        mHandler.removeMessages(MSG_SPORT_TIMEOUT);
		        // Keep waiting while packs are outstanding and this was not the last index;
		        // otherwise check what is missing.
		        if (mAskedPackNum > 0 && idx < mTotalPackNum - 1) {
		        	mHandler.sendEmptyMessageDelayed(MSG_SPORT_TIMEOUT, SPORT_TIMEOUT);
		        }
		        else {
		        	checkPedometerData();
		        }
		}
	}

	/**
	 * Fills the caller's 8-slot array with missing indices from mExpectedIdx upward and returns
	 * how many it found.
	 */
	private int findLostData(int[] indies) {
		int n = 0;
		
		for (int i = mExpectedIdx; i < mTotalPackNum; i++) {
			if (!mPedometerData.containsKey(i)) {
				indies[n++] = i;
				if (n >= 8)
					break;
			}
		}
		return n;
	}
	
	/**
	 * Each pack arrival lowers mAskedPackNum, so an unchanged count equal to mLostNum means the
	 * retry brought nothing. The packs up to index mExpectedIdx-1 are delivered as a partial
	 * result. When mExpectedIdx is 0 no key matches the break, and every stored pack is included.
	 */
	private void checkPedometerData() {
		if (mAskedPackNum == mLostNum && mLostNum != 0) {	// none of the re-requested packs arrived
			int total = 0;
			
			for (Map.Entry<Integer, int[]> e : mPedometerData.entrySet()) {
				int[] d = e.getValue();
				total += d.length;
				
				if (e.getKey() == mExpectedIdx - 1) {
					break;
				}
			}
			
			int[] sport_data = new int[total];
			int off = 0;
			for (Map.Entry<Integer, int[]> e : mPedometerData.entrySet()) {
				int[] d = e.getValue();
				System.arraycopy(d, 0, sport_data, off, d.length);
				off += d.length;
				if (e.getKey() == mExpectedIdx - 1) {
					break;
				}
			}
			
			mDataCallback.onPedometerData(DATA_SYNC_ERROR, mFromDate, sport_data);
			mSyncMode = SYNC_NONE;
		}
		else if (mPedometerData.size() >= mTotalPackNum) {	// all data received successfully
			int total = 0;
			
			for (Map.Entry<Integer, int[]> e : mPedometerData.entrySet()) {
				int[] d = e.getValue();
				total += d.length;
			}
			int[] sport_data = new int[total];
			
			int off = 0;
			for (Map.Entry<Integer, int[]> e : mPedometerData.entrySet()) {
				int[] d = e.getValue();
				System.arraycopy(d, 0, sport_data, off, d.length);
				off += d.length;
			}
			
			mDataCallback.onPedometerData(DATA_SYNC_FINISHED, mFromDate, sport_data);
			mSyncMode = SYNC_NONE;
		}
		else {
			// Otherwise, up to eight missing packs are re-requested, and mAskedPackNum now counts
			// just those.
			int[] lost = new int[8];
			mLostNum = findLostData(lost);
			
	    	sendCommand(AnywayEvent.queryMissedPedometerData(lost, mLostNum));
	        mHandler.sendEmptyMessageDelayed(MSG_SPORT_TIMEOUT, SPORT_TIMEOUT);
	        mAskedPackNum = mLostNum;
		}
	}
	
	/**
	 * Returns whether the ID query could be sent; the reply is handled as type 13 in
	 * processCommand.
	 */
	private boolean readId() {
		return sendCommand(AnywayEvent.queryPeripheralId());
	}
}
