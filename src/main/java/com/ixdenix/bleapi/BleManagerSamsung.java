/*
 * Drives one BLE device through a vendor GATT profile proxy. enableBle requests the proxy,
 * onServiceConnected registers the app, and scans and connects are issued only once
 * onAppRegistered reports success. connectBleDevice connects at once if the address was already
 * seen in a scan; otherwise it scans and connects when the address appears. GATT callbacks forward
 * results to the tracked device's callback, and read or write completions post a handler message
 * so the device can run its next request. After an unexpected drop the connect is retried 4000 ms
 * later unless disconnect was called.
 */
package com.ixdenix.bleapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixdenix.util.Helper;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleManagerSamsung extends BleManager implements BluetoothProfile.ServiceListener {
	private BluetoothGatt mGatt;
	/**
	 * Set only when app registration reports status 0 and cleared when the proxy disconnects;
	 * scanBleDevice, stopScan, connectBleDevice and disconnect issue no GATT calls while it is
	 * false.
	 */
	private boolean gattReady = false;
	
	/**
	 * True while a scan runs only to find the pending device; while set, results are not passed to
	 * the found-device callback.
	 */
	private boolean initScan = false;
	/**
	 * Addresses seen in any scan, without duplicates; connectBleDevice uses it to choose between a
	 * direct connect and scanning first, and it is cleared only when the proxy disconnects.
	 */
	private ArrayList<String> devicesList = new ArrayList<String> ();
	private static final int MSG_AUTO_CONNECT_DELAYED = 1	;		
	private static final int MSG_AUTO_CMD_EXECUTE = 2;
	
	/**
	 * Cleared by the device's disconnect so a drop is not followed by a retry; each
	 * connectBleDevice sets it again.
	 */
	private boolean needAutoConnect = true;
	private BleDeviceSamsung bDevice = null;

    /**
     * Both cases check their targets again because the device or proxy may be gone by the time the
     * message runs.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTO_CONNECT_DELAYED:
				if(mGatt!=null&&bDevice!=null){
					mGatt.connect( bDevice.mDevice, false);
				}
				break;
			case MSG_AUTO_CMD_EXECUTE:
				if(bDevice!=null){
					bDevice.processNextRequest();
				}
				break;
			}
		}
    };

    private BluetoothGattCallback mSamsungCallback = new BluetoothGattCallback(){
    	@Override
    	public void onAppRegistered(int status) {
            Log.v("ttt", "onAppRegistered "+status);
    		// Status 0 counts as success; any other status registers again, so registration
    		// repeats until it succeeds. A device requested before registration finished is found
    		// by the scan started here.
    		if(status==0) {
    			gattReady = true;
    			if(bDevice!=null){
    	   			initScan = true;
    				mGatt.startScan();  			
        		}
    		}
    		else {
    			mGatt.registerApp(mSamsungCallback);
    		}
    	}    	
    	public void onConnectionStateChange(BluetoothDevice device, int status, int newState){
        	if(bDevice!=null){
        		bDevice.modifyConnectionState(newState==BluetoothProfile.STATE_CONNECTED);
            	
            	Log.v("ttt", "onConnectionStateChange "+newState +"  "+needAutoConnect+"   mGatt "+String.valueOf(mGatt));
            	// On any state other than connected, pending requests are dropped; the device is
            	// then released after an explicit disconnect, or a connect is retried 4000 ms
            	// later through the handler.
            	if(newState!=BluetoothProfile.STATE_CONNECTED){
                    BleManagerSamsung.this.bDevice.clearRequest();	
            		if(needAutoConnect==false){
                        BleManagerSamsung.this.bDevice = null;
                        
            		}
            		else{
                        mHandler.sendEmptyMessageDelayed(MSG_AUTO_CONNECT_DELAYED, 4000);
            		}
            	}
        	}
    	}
    	@Override
    	public void onServicesDiscovered(BluetoothDevice device, int status) {
        	if(status==0){
        		if(bDevice!=null){
        			// The device is reported connected to its callback only once discovery
        			// succeeds, with its state set first.
        			showServices(device);
                    bDevice.mDeviceState = BleDevice.STATE_SERVICES_DISCOVERED;
        			bDevice.mDevCallback.onConnectionChanged(true);
        		}
    		}
    	}
    	@Override
    	public void onScanResult(BluetoothDevice device, int rssi, byte[] record) {
    		// Recording the address even during a targeted scan lets a later connectBleDevice to
    		// the same address skip scanning.
    		if(!devicesList.contains(device.getAddress())){
                devicesList.add(device.getAddress());    			
    		}
    		// In the scan started to find the pending device, seeing it stops the scan and connects,
    		// but only while needAutoConnect is set, so a late result cannot undo an explicit
    		// disconnect. A scan the user started reports every result.
    		if(initScan&&bDevice!=null&& devicesList.contains(bDevice.getAddress())&&needAutoConnect){
    				initScan = false;
        			mGatt.stopScan();
        			mGatt.connect(bDevice.mDevice, false);
    		}
    		else{
    			// During the targeted scan, results for other devices are dropped instead of
    			// reported.
    			if(!initScan){
    				mBleCallback.onFoundDevice(device, rssi, record); //扫描回调
    			}
    		}
    	}
    	// Second step of registerNotification: the read client configuration descriptor is
    	// rewritten with the enable value. A failed read or a refused write is reported as a
    	// failed registration here; otherwise onDescriptorWrite reports the outcome.
    	public void onDescriptorRead(BluetoothGattDescriptor desc, int status) {
    		if(bDevice!=null){
    			if(status!=0||bDevice.enableNotification(desc)==false){
                    BluetoothGattCharacteristic ch = desc.getCharacteristic();
                    bDevice.mDevCallback.onNotificationRegistered(ch.getService().getUuid(), ch.getUuid(), false);
    			}
    		}
    	}
    	
        public void onDescriptorWrite(BluetoothGattDescriptor desc, int status) {
            BluetoothGattCharacteristic ch = desc.getCharacteristic();
            // Local notification delivery is switched on whatever the write status; the result
            // passed on reflects only status 0.
            mGatt.setCharacteristicNotification(ch, true);
            if(bDevice!=null)
            	bDevice.mDevCallback.onNotificationRegistered(ch.getService().getUuid(), ch.getUuid(), status==0);
        }
        public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
        	if(bDevice!=null)
        		bDevice.mDevCallback.onCharacteristicChange(ch.getService().getUuid(), ch.getUuid(), ch.getValue());
        }
        public void onCharacteristicRead(BluetoothGattCharacteristic ch, int status) {
            if(bDevice!=null){
                bDevice.mDevCallback.onReadComplete(ch.getService().getUuid(), ch.getUuid(), ch.getValue(), status==0);
                // Posting instead of running the next request here starts it from the handler,
                // outside this callback.
                mHandler.sendEmptyMessage(MSG_AUTO_CMD_EXECUTE);
            }
        }
        public void onCharacteristicWrite(BluetoothGattCharacteristic ch, int status) {
        	Log.v("www", "onCharacteristicWrite "+String.valueOf(bDevice));
            if(bDevice!=null){
                bDevice.mDevCallback.onWriteComplete(ch.getService().getUuid(), ch.getUuid(), status==0);
                mHandler.sendEmptyMessage(MSG_AUTO_CMD_EXECUTE);
            }
        }
        public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
            if(bDevice!=null){
                bDevice.mDevCallback.onReadRssi(rssi, status==0);
            }
        }
    };
        
	protected BleManagerSamsung(Context context, BleCallback callback){
		super(context, callback);
	}
	
	/**
	 * Logs every service, characteristic and descriptor of the device; nothing is stored.
	 */
	private void showServices(BluetoothDevice dev){
		List<BluetoothGattService> servs = mGatt.getServices(dev);
		for(BluetoothGattService srv: servs){
			Log.v("ddd", "found service "+srv.getUuid());
			List<BluetoothGattCharacteristic> chs = srv.getCharacteristics();
			for(BluetoothGattCharacteristic cha: chs){
				Log.v("ddd", "\tfound characteristic "+cha.getUuid()+"; permission="+cha.getPermissions()+"; property="+cha.getProperties());
				List<BluetoothGattDescriptor> descs = cha.getDescriptors();
				for(BluetoothGattDescriptor desc: descs){
					Log.v("ddd", "\t\tfound descriptor "+desc.getUuid()+"; permission="+desc.getPermissions()+"; val="+desc.getValue());
				}
			}
		}
	}
	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		Log.v("ttt", "gatt connected");
		switch (profile) {
        // Only the GATT profile, the one requested in enableBle, is kept. Registering the app here defers
        // any scan or connect until onAppRegistered reports success.
        case BluetoothProfile.GATT:
            mGatt = (BluetoothGatt) proxy;
            mGatt.registerApp(mSamsungCallback);
            break;
		}
		
	}

	@Override
	public void onServiceDisconnected(int profile) {
		Log.v("ttt", "gatt disconnected");
		switch (profile) {
        case BluetoothProfile.GATT:
        	// Resets all proxy state: device state, app registration, the proxy itself and the
        	// scan bookkeeping, so a later proxy connect starts over.
        	if (bDevice != null) {
            	bDevice.mDeviceState = BleDevice.STATE_NONE;            	
            }
        	gattReady = false;
        	mGatt.unregisterApp();
            BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT, mGatt);
            mGatt = null;
            initScan = false;
            devicesList.clear();
            break;
		}
	}
	
	

	@Override
	protected void enableBle(Context context) {
		Log.v("ttt", "start enableBle");
		// Asynchronous; the proxy arrives in onServiceConnected.
		BluetoothGattAdapter.getProfileProxy(context, this, BluetoothProfile.GATT);
	}

	@Override
	protected void disableBle() {}
	
	@Override
	public boolean scanBleDevice() {
		boolean ret = false;
		if(gattReady){
			// Stopping first ends any targeted scan, and clearing initScan sends every result to
			// the found-device callback.
			mGatt.stopScan();
			initScan = false;
			ret = mGatt.startScan();
		}
		return ret;
	}

	@Override
	public void stopScan(){
		if(gattReady)
			mGatt.stopScan();		
	}
	
	@Override
	public BleDevice connectBleDevice( BluetoothDevice device, BleDevice.BleDeviceCallback callback){
		// Replaces any tracked device without disconnecting it. If the proxy is not ready,
		// onAppRegistered later starts the scan that finds this device.
		bDevice = new BleDeviceSamsung();
		bDevice.mDevice = device;
		bDevice.mDevCallback = callback;
		needAutoConnect = true;
		if(gattReady){
			// Example: an address reported by an earlier scanBleDevice connects at once; an unseen
			// address starts a targeted scan and onScanResult connects when it appears.
			if(!devicesList.contains(device.getAddress())){
				initScan = true;
				mGatt.startScan();
			}
			else{
				mGatt.connect(device, false);
			}
		}
		return bDevice;
	}

	@Override
	public void disconnect(){
		if(bDevice!=null){
			bDevice.disconnect();
		}
	}
	
    class BleDeviceSamsung extends BleDevice{
        /**
         * The write's outcome arrives in onDescriptorWrite.
         */
        private boolean enableNotification(BluetoothGattDescriptor desc) {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);            
            return mGatt.writeDescriptor(desc);
        }
        
        protected boolean discoverServices(){
        	// Acts on the manager's tracked device, which is not necessarily this instance.
        	return bDevice==null?false:mGatt.discoverServices(bDevice.mDevice);
        }
        
        @Override
        public void disconnect(){
        	// Removing the pending retry and clearing needAutoConnect stops both the delayed
        	// connect and a targeted scan from reconnecting; the next non-connected state then
        	// releases bDevice.
        	mHandler.removeMessages(MSG_AUTO_CONNECT_DELAYED);
        	needAutoConnect = false;
        	if(gattReady){
        		mGatt.stopScan();
        		if(bDevice!=null)
        			mGatt.cancelConnection(bDevice.mDevice);
        	}
        	initScan = false;
        }
        @Override
		public void disableBT(){}
		
		@Override
		public boolean registerNotification( UUID srv_uuid, UUID chara_uuid){
			if(mGatt==null||bDevice==null)
				return false;
			else{
				// Only the descriptor is read here; onDescriptorRead continues by writing the
				// enable value.
				BluetoothGattCharacteristic ch = mGatt.getService(bDevice.mDevice, srv_uuid).getCharacteristic(chara_uuid);
				BluetoothGattDescriptor desc = ch.getDescriptor( CLIENT_CHAR_CONFIG_UUID );
				return mGatt.readDescriptor(desc);
			}
		}
		
		@Override
		public boolean read( UUID srv_uuid, UUID chara_uuid){
			if(mGatt==null||bDevice==null)
				return false;
			else{
				BluetoothGattCharacteristic ch = mGatt.getService(bDevice.mDevice, srv_uuid).getCharacteristic(chara_uuid);
				return mGatt.readCharacteristic(ch);
			}
		}
		
        @Override
        public boolean write( UUID srv_uuid, UUID chara_uuid, byte[] data) {
        	Log.v("www", "ble samsumg "+String.valueOf(mGatt)+"  "+String.valueOf(bDevice));

             if(mGatt==null||bDevice==null){
                 return false;
             }else {
                 Helper.logBytes("bletrace", "OUT2", data);
                 // Completion arrives in onCharacteristicWrite, which posts the next-request
                 // message.
                 BluetoothGattCharacteristic ch = mGatt.getService(bDevice.mDevice, srv_uuid).getCharacteristic(chara_uuid);
                 ch.setValue(data);
                 boolean r = mGatt.writeCharacteristic(ch);
                 Log.v("www", "ble samsumg write" + String.valueOf(r));
                 return r;
             }

        }
        @Override
		public boolean readRssi(){
			// Uses this instance's own device rather than the manager's bDevice; the value arrives
			// in onReadRemoteRssi.
			return (mGatt==null||bDevice==null)?false:mGatt.readRemoteRssi(mDevice);
		}
    }	
}
