// Stand-in for the vendor BLE SDK's GATT descriptor (com.samsung.android.sdk.bt.gatt); the SDK can't be had.
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

/**
 * Holds UUID, permissions and a value starting as the disable-notification bytes; setValue always
 * returns true.
 */
public class BluetoothGattDescriptor {
	public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
	public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};
	public static final int PERMISSION_READ = 0x01;
	public static final int PERMISSION_WRITE = 0x10;

	private final UUID mUuid;
	private final int mPermissions;
	private byte[] mValue = DISABLE_NOTIFICATION_VALUE;
	BluetoothGattCharacteristic mCharacteristic;

	public BluetoothGattDescriptor(UUID uuid, int permissions) {
		mUuid = uuid;
		mPermissions = permissions;
	}

	public UUID getUuid() {
		return mUuid;
	}

	public int getPermissions() {
		return mPermissions;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return mCharacteristic;
	}

	public byte[] getValue() {
		return mValue;
	}

	public boolean setValue(byte[] value) {
		mValue = value;
		return true;
	}
}
