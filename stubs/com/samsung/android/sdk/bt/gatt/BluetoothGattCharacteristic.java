// Stand-in for the vendor BLE SDK's GATT characteristic (com.samsung.android.sdk.bt.gatt); the SDK can't be had.
package com.samsung.android.sdk.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGattCharacteristic {
	public static final int PROPERTY_READ = 0x02;
	public static final int PROPERTY_WRITE = 0x08;
	public static final int PROPERTY_NOTIFY = 0x10;
	public static final int PERMISSION_READ = 0x01;
	public static final int PERMISSION_WRITE = 0x10;

	private final UUID mUuid;
	private final int mProperties;
	private final int mPermissions;
	private byte[] mValue;
	BluetoothGattService mService;
	private final List<BluetoothGattDescriptor> mDescriptors = new ArrayList<BluetoothGattDescriptor>();

	public BluetoothGattCharacteristic(UUID uuid, int properties, int permissions) {
		mUuid = uuid;
		mProperties = properties;
		mPermissions = permissions;
	}

	public UUID getUuid() {
		return mUuid;
	}

	public BluetoothGattService getService() {
		return mService;
	}

	public int getProperties() {
		return mProperties;
	}

	public int getPermissions() {
		return mPermissions;
	}

	public byte[] getValue() {
		return mValue;
	}

	public boolean setValue(byte[] value) {
		mValue = value;
		return true;
	}

	public List<BluetoothGattDescriptor> getDescriptors() {
		return mDescriptors;
	}

	public BluetoothGattDescriptor getDescriptor(UUID uuid) {
		for (BluetoothGattDescriptor desc : mDescriptors) {
			if (desc.getUuid().equals(uuid)) {
				return desc;
			}
		}
		return null;
	}

	public void addDescriptor(BluetoothGattDescriptor descriptor) {
		descriptor.mCharacteristic = this;
		mDescriptors.add(descriptor);
	}
}
