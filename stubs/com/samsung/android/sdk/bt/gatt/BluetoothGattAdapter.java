// Stand-in for the vendor BLE SDK's profile entry point (com.samsung.android.sdk.bt.gatt); the SDK can't be had.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands out the GATT proxy. As on a device, the proxy arrives later through the listener, on the
 * main looper, never inside the call.
 */
public class BluetoothGattAdapter {
	public static final int GATT = 7;

	public static boolean getProfileProxy(Context context, final BluetoothProfile.ServiceListener listener, final int profile) {
		if (profile != GATT) {
			return false;
		}
		final BluetoothGatt gatt = new BluetoothGatt();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Peripheral.sProxies.add(gatt);
				listener.onServiceConnected(profile, gatt);
			}
		});
		return true;
	}

	public static void closeProfileProxy(int profile, BluetoothGatt gatt) {
		if (gatt != null) {
			gatt.close();
		}
	}
}
