package com.ixdenix.bleapi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Scans for and connects to BLE devices through the vendor GATT SDK.
 */
public abstract class BleManager {

	public interface BleCallback {
		void onFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
	}

	protected BleCallback mBleCallback;

	protected BleManager(Context context, BleCallback callback) {
		mBleCallback = callback;
	}

	/**
	 * enableBle runs after construction, so the subclass's fields exist when the profile proxy
	 * comes back.
	 */
	public static BleManager createBleManager(Context context, BleCallback callback) {
		BleManager manager = new BleManagerSamsung(context, callback);
		manager.enableBle(context);
		return manager;
	}

	protected abstract void enableBle(Context context);

	protected abstract void disableBle();

	public abstract boolean scanBleDevice();

	public abstract void stopScan();

	public abstract BleDevice connectBleDevice(BluetoothDevice device, BleDevice.BleDeviceCallback callback);

	public abstract void disconnect();
}
