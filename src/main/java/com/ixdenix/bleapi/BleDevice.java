package com.ixdenix.bleapi;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedList;
import java.util.UUID;

/**
 * A connected BLE device. Writes go through a queue: one is in flight at a time, and the manager
 * calls processNextRequest when it completes.
 */
public abstract class BleDevice {

	public interface BleDeviceCallback {
		void onReadRssi(int rssi, boolean is_ok);
		void onReadComplete(UUID srv_uuid, UUID ch_uuid, byte[] val, boolean is_ok);
		void onWriteComplete(UUID srv_uuid, UUID ch_uuid, boolean is_ok);
		void onConnectionChanged(boolean is_connected);
		void onCharacteristicChange(UUID srv_uuid, UUID ch_uuid, byte[] val);
		void onNotificationRegistered(UUID srv_uuid, UUID ch_uuid, boolean is_ok);
	}

	public static final UUID CLIENT_CHAR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static final int STATE_NONE = 0;
	private static final int STATE_CONNECTED = 1;
	static final int STATE_SERVICES_DISCOVERED = 2;

	public BluetoothDevice mDevice;
	public BleDeviceCallback mDevCallback;
	public int mDeviceState = STATE_NONE;

	private static class Request {
		UUID srv;
		UUID ch;
		byte[] data;
	}

	private final LinkedList<Request> mRequests = new LinkedList<Request>();
	private boolean mInFlight = false;

	public abstract void disconnect();

	public abstract void disableBT();

	public abstract boolean registerNotification(UUID srv_uuid, UUID chara_uuid);

	public abstract boolean read(UUID srv_uuid, UUID chara_uuid);

	public abstract boolean write(UUID srv_uuid, UUID chara_uuid, byte[] data);

	public abstract boolean readRssi();

	protected abstract boolean discoverServices();

	public boolean isConnected() {
		return mDeviceState == STATE_SERVICES_DISCOVERED;
	}

	public String getAddress() {
		return mDevice.getAddress();
	}

	/**
	 * On connection the services are discovered first; the manager reports the connection once
	 * they are. A lost connection is reported at once.
	 */
	public void modifyConnectionState(boolean connected) {
		if (connected) {
			mDeviceState = STATE_CONNECTED;
			discoverServices();
		} else {
			mDeviceState = STATE_NONE;
			mDevCallback.onConnectionChanged(false);
		}
	}

	/** Queues a write; it goes out at once when nothing is in flight. */
	public synchronized void addWriteRequest(UUID srv_uuid, UUID chara_uuid, byte[] data) {
		Request r = new Request();
		r.srv = srv_uuid;
		r.ch = chara_uuid;
		r.data = data;
		mRequests.add(r);
		if (!mInFlight) {
			sendNext();
		}
	}

	/** Called when the request in flight completed. */
	public synchronized void processNextRequest() {
		mInFlight = false;
		sendNext();
	}

	public synchronized void clearRequest() {
		mRequests.clear();
		mInFlight = false;
	}

	private void sendNext() {
		while (!mInFlight && !mRequests.isEmpty()) {
			Request r = mRequests.poll();
			mInFlight = write(r.srv, r.ch, r.data);
		}
	}
}
