// Stand-in for a bracelet on the air, the device side of the vendor BLE SDK stand-in; the device can't be had.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A bracelet that a test or run puts in range. It gets every value the app writes (kept in order,
 * and handed to its listener) and sends notification values back once the app has switched them
 * on. With none in range a scan finds nothing.
 */
public class Peripheral {
	public interface OnWriteListener {
		void onWrite(Peripheral bracelet, UUID characteristic, byte[] value);
	}

	private static final UUID CLIENT_CHAR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static final List<Peripheral> sKnown = new ArrayList<Peripheral>();
	static final List<Peripheral> sInRange = new ArrayList<Peripheral>();
	static final List<BluetoothGatt> sProxies = new ArrayList<BluetoothGatt>();

	private final BluetoothDevice mDevice;
	final int mRssi;
	final List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();
	private final List<BluetoothGattCharacteristic> mNotifying = new ArrayList<BluetoothGattCharacteristic>();
	private final List<byte[]> mWritten = new ArrayList<byte[]>();
	private OnWriteListener mListener;
	BluetoothGatt mGatt;

	public Peripheral(String address, int rssi) {
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		mRssi = rssi;
		sKnown.add(this);
	}

	/** Forgets every bracelet and proxy, so each run starts with an empty air. */
	public static void reset() {
		sKnown.clear();
		sInRange.clear();
		sProxies.clear();
	}

	static Peripheral find(String address) {
		for (Peripheral p : sKnown) {
			if (p.mDevice.getAddress().equals(address)) {
				return p;
			}
		}
		return null;
	}

	static Peripheral owner(BluetoothGattCharacteristic ch) {
		for (Peripheral p : sKnown) {
			for (BluetoothGattService srv : p.mServices) {
				if (srv.getCharacteristics().contains(ch)) {
					return p;
				}
			}
		}
		return null;
	}

	/** Adds a writable characteristic that can notify, with its client configuration descriptor. */
	public void addCharacteristic(UUID service, UUID characteristic) {
		BluetoothGattService srv = null;
		for (BluetoothGattService s : mServices) {
			if (s.getUuid().equals(service)) {
				srv = s;
			}
		}
		if (srv == null) {
			srv = new BluetoothGattService(service);
			mServices.add(srv);
		}
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(characteristic,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHAR_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		srv.addCharacteristic(ch);
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public void setOnWriteListener(OnWriteListener listener) {
		mListener = listener;
	}

	/** Every value the app wrote, oldest first. */
	public List<byte[]> getWritten() {
		return mWritten;
	}

	public boolean isConnected() {
		return mGatt != null;
	}

	public void putInRange() {
		if (!sInRange.contains(this)) {
			sInRange.add(this);
			for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(sProxies)) {
				gatt.cameInRange(this);
			}
		}
	}

	/** Goes out of reach: the link drops as the phone sees it. */
	public void leaveRange() {
		sInRange.remove(this);
		if (mGatt != null) {
			BluetoothGatt gatt = mGatt;
			unlink();
			gatt.stateChanged(mDevice, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	void unlink() {
		mGatt = null;
		mNotifying.clear();
	}

	byte[] scanRecord() {
		// one advertising structure: the flags, LE general discoverable
		return new byte[] {0x02, 0x01, 0x06};
	}

	void descriptorWritten(BluetoothGattDescriptor desc, byte[] value) {
		BluetoothGattCharacteristic ch = desc.getCharacteristic();
		desc.setValue(value);
		mNotifying.remove(ch);
		if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			mNotifying.add(ch);
		}
	}

	void received(BluetoothGattCharacteristic ch, byte[] value) {
		mWritten.add(value);
		if (mListener != null) {
			mListener.onWrite(this, ch.getUuid(), value);
		}
	}

	/**
	 * Sends a notification value to the connected phone. False when there is no link or the app
	 * has not switched notifications on for that characteristic.
	 */
	public boolean notify(UUID characteristic, byte[] value) {
		for (BluetoothGattCharacteristic ch : mNotifying) {
			if (ch.getUuid().equals(characteristic) && mGatt != null) {
				mGatt.changed(ch, value.clone());
				return true;
			}
		}
		return false;
	}
}
