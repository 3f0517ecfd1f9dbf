// Stand-in for the vendor BLE SDK's GATT proxy (com.samsung.android.sdk.bt.gatt); the SDK can't be had.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The phone side of the link. It talks to the bracelets of {@link Peripheral}; every callback is
 * posted to the main looper, as the SDK delivers them later, never inside the call.
 */
public class BluetoothGatt implements BluetoothProfile {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothGattCallback mCallback;
	boolean mScanning = false;
	private final Set<String> mPending = new HashSet<String>();

	BluetoothGatt() {
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}

	public boolean registerApp(final BluetoothGattCallback callback) {
		mCallback = callback;
		post(new Runnable() {
			@Override
			public void run() {
				callback.onAppRegistered(0);
			}
		});
		return true;
	}

	public void unregisterApp() {
		mCallback = null;
	}

	void close() {
		mScanning = false;
		Peripheral.sProxies.remove(this);
	}

	public boolean startScan() {
		if (mCallback == null) {
			return false;
		}
		mScanning = true;
		for (Peripheral p : new ArrayList<Peripheral>(Peripheral.sInRange)) {
			found(p);
		}
		return true;
	}

	public void stopScan() {
		mScanning = false;
	}

	void found(final Peripheral p) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mScanning && mCallback != null && Peripheral.sInRange.contains(p)) {
					mCallback.onScanResult(p.getDevice(), p.mRssi, p.scanRecord());
				}
			}
		});
	}

	/** Connects now when the bracelet is in range, else when it comes into range. */
	public boolean connect(BluetoothDevice device, boolean autoConnect) {
		Peripheral p = Peripheral.find(device.getAddress());
		if (p != null && Peripheral.sInRange.contains(p)) {
			if (p.mGatt != this) {
				p.mGatt = this;
				stateChanged(device, BluetoothProfile.STATE_CONNECTED);
			}
		} else {
			mPending.add(device.getAddress());
		}
		return true;
	}

	void cameInRange(Peripheral p) {
		if (mPending.remove(p.getDevice().getAddress()) && p.mGatt == null) {
			p.mGatt = this;
			stateChanged(p.getDevice(), BluetoothProfile.STATE_CONNECTED);
		}
		if (mScanning) {
			found(p);
		}
	}

	public void cancelConnection(BluetoothDevice device) {
		mPending.remove(device.getAddress());
		Peripheral p = Peripheral.find(device.getAddress());
		if (p != null && p.mGatt == this) {
			p.unlink();
			stateChanged(device, BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	void stateChanged(final BluetoothDevice device, final int state) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onConnectionStateChange(device, 0, state);
				}
			}
		});
	}

	private Peripheral linked(BluetoothDevice device) {
		Peripheral p = Peripheral.find(device.getAddress());
		return (p != null && p.mGatt == this) ? p : null;
	}

	public boolean discoverServices(final BluetoothDevice device) {
		if (linked(device) == null) {
			return false;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onServicesDiscovered(device, linked(device) != null ? 0 : 1);
				}
			}
		});
		return true;
	}

	public List<BluetoothGattService> getServices(BluetoothDevice device) {
		Peripheral p = linked(device);
		return p == null ? new ArrayList<BluetoothGattService>() : p.mServices;
	}

	public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
		for (BluetoothGattService srv : getServices(device)) {
			if (srv.getUuid().equals(uuid)) {
				return srv;
			}
		}
		return null;
	}

	/** The bracelet that holds ch, when it is linked to this proxy. */
	private Peripheral linked(BluetoothGattCharacteristic ch) {
		Peripheral p = Peripheral.owner(ch);
		return (p != null && p.mGatt == this) ? p : null;
	}

	public boolean readDescriptor(final BluetoothGattDescriptor desc) {
		if (linked(desc.getCharacteristic()) == null) {
			return false;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onDescriptorRead(desc, linked(desc.getCharacteristic()) != null ? 0 : 1);
				}
			}
		});
		return true;
	}

	public boolean writeDescriptor(final BluetoothGattDescriptor desc) {
		final Peripheral p = linked(desc.getCharacteristic());
		if (p == null) {
			return false;
		}
		final byte[] value = desc.getValue();
		post(new Runnable() {
			@Override
			public void run() {
				int status = 1;
				if (p.mGatt == BluetoothGatt.this) {
					p.descriptorWritten(desc, value);
					status = 0;
				}
				if (mCallback != null) {
					mCallback.onDescriptorWrite(desc, status);
				}
			}
		});
		return true;
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
		return Peripheral.owner(ch) != null;
	}

	public boolean readCharacteristic(final BluetoothGattCharacteristic ch) {
		if (linked(ch) == null) {
			return false;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onCharacteristicRead(ch, linked(ch) != null ? 0 : 1);
				}
			}
		});
		return true;
	}

	/** The bracelet receives the value when the write completes, just before the callback. */
	public boolean writeCharacteristic(final BluetoothGattCharacteristic ch) {
		final Peripheral p = linked(ch);
		if (p == null || ch.getValue() == null) {
			return false;
		}
		final byte[] value = ch.getValue().clone();
		post(new Runnable() {
			@Override
			public void run() {
				int status = 1;
				if (p.mGatt == BluetoothGatt.this) {
					status = 0;
					p.received(ch, value);
				}
				if (mCallback != null) {
					mCallback.onCharacteristicWrite(ch, status);
				}
			}
		});
		return true;
	}

	void changed(final BluetoothGattCharacteristic ch, final byte[] value) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					ch.setValue(value);
					mCallback.onCharacteristicChanged(ch);
				}
			}
		});
	}

	public boolean readRemoteRssi(final BluetoothDevice device) {
		final Peripheral p = linked(device);
		if (p == null) {
			return false;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onReadRemoteRssi(device, p.mRssi, 0);
				}
			}
		});
		return true;
	}

	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		for (Peripheral p : Peripheral.sInRange) {
			if (p.mGatt == this) {
				list.add(p.getDevice());
			}
		}
		return list;
	}

	@Override
	public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
		List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		for (Peripheral p : Peripheral.sInRange) {
			for (int state : states) {
				if (getConnectionState(p.getDevice()) == state) {
					list.add(p.getDevice());
				}
			}
		}
		return list;
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		return linked(device) != null ? STATE_CONNECTED : STATE_DISCONNECTED;
	}

	@Override
	public void onServiceConnected(IBinder service) {
	}

	@Override
	public void onServiceDisconnected() {
	}

	@Override
	public BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
}
