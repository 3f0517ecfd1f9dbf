/*
 * Binds a caller's Context to ImuManagerService and passes the bound service object to subclasses
 * through serviceConnected and serviceDisconnected. bindManagerService must run before
 * unbindManagerService, which unbinds through the Context stored there.
 */
package com.ixdenix.bracelet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class ImuServiceBindWrapper {

	protected Context mContext;

	private ServiceConnection imu_connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 调用外部类的serviceConnected
			ImuManagerService.ServerBinder binder = (ImuManagerService.ServerBinder) service;
			// The cast requires the binder to be ImuManagerService.ServerBinder, as it is when the
			// service runs in the same process.
			ImuManagerService imu_service = binder.getServiceInterface();
			serviceConnected(imu_service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceDisconnected();
		}
	};

	public boolean bindManagerService(Context contxt) {
		mContext = contxt;
		// 绑定服务ImuManagerService到传入的Context
		Intent intent = new Intent(contxt, ImuManagerService.class);
		// BIND_AUTO_CREATE starts the service if needed; false means the system could not bind,
		// and no connection callback should be expected.
		return contxt.bindService(intent, imu_connection,
				Context.BIND_AUTO_CREATE);
	}

	public void unbindManagerService() {
		mContext.unbindService(imu_connection);
	}

	public abstract void serviceConnected(ImuManagerService service);

	public abstract void serviceDisconnected();
}
