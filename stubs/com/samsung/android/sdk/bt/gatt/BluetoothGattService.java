// Stand-in for the vendor BLE SDK's GATT service (com.samsung.android.sdk.bt.gatt); the SDK can't be had.
package com.samsung.android.sdk.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists characteristics; getCharacteristic returns the first UUID match or null, addCharacteristic
 * sets its service.
 */
public class BluetoothGattService {
	private final UUID mUuid;
	private final List<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

	public BluetoothGattService(UUID uuid) {
		mUuid = uuid;
	}

	public UUID getUuid() {
		return mUuid;
	}

	public List<BluetoothGattCharacteristic> getCharacteristics() {
		return mCharacteristics;
	}

	public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		for (BluetoothGattCharacteristic ch : mCharacteristics) {
			if (ch.getUuid().equals(uuid)) {
				return ch;
			}
		}
		return null;
	}

	public void addCharacteristic(BluetoothGattCharacteristic characteristic) {
		characteristic.mService = this;
		mCharacteristics.add(characteristic);
	}
}
