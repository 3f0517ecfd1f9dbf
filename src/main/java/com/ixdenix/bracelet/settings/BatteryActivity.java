/*
 * Displays the bracelet's battery level as a percentage and one of six level images. When the
 * manager service connects, the activity registers itself as the service callback and requests a
 * battery query. onBatteryQuery stores the level in mBattery and posts a message, and mHandler
 * then redraws on the thread that created it. Until a reply arrives the screen shows 0%. onDestroy
 * unregisters the callback and unbinds.
 */
package com.ixdenix.bracelet.settings;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.ImuManagerService;
import com.ixdenix.bracelet.ImuServiceBindWrapper;
import com.ixdenix.bracelet.R;

public class BatteryActivity extends BaseActivity implements View.OnClickListener, ImuManagerService.ServiceCallBack {
	TextView battery_tv;
	ImageView battery_iv;

	private ImuManagerService imu_service = null;
	private ImuService service_wapper;
	private int mBattery = 0;

	/**
	 * Ordered by rising level; showBattery picks an index into this array.
	 */
	private int[] resId = {R.drawable.battery_0, R.drawable.battery_20, R.drawable.battery_40,
			R.drawable.battery_60, R.drawable.battery_80, R.drawable.battery_100,};
	
	private void showBattery(){
		// 设置文本
		battery_tv.setText(mBattery + "%");
		// 设置电池状态图
		int index;
		// Zero alone maps to index 0, and each later bracket is tested from the bottom up. For
		// example, 55 fails the checks below 20 and 40, passes the one below 60, and gets index 3,
		// the 60 image. Any value of 80 or more gets index 5.
		if (mBattery == 0)
			index = 0;
		else if (mBattery < 20)
			index = 1;
		else if (mBattery < 40)
			index = 2;
		else if (mBattery < 60)
			index = 3;
		else if (mBattery < 80)
			index = 4;
		else
			index = 5;
		battery_iv.setImageResource(resId[index]);
	}

	/**
	 * 使用一个Handler来实现子线程到主进程的消息传输。
	 * 
	 */
	private Handler mHandler = new Handler() {
		// 信息响应函数，用于刷新主进程的UI。
		@Override
		public void handleMessage(Message msg) {
			// The message's what value is ignored; any message just redraws from the current
			// mBattery.
			showBattery();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 切换布局
		setCustomContentView(R.layout.set_battery);
		// 背景
		setBackground(R.drawable.preference_bg_s);
		//连接底层服务
		service_wapper = new ImuService();
		service_wapper.bindManagerService(this);
		
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// imu_service is null if the service never connected or has already disconnected, so there
		// is nothing to unregister then.
		if (imu_service != null)
			imu_service.UnRegisterServiceCallBack(this);
		service_wapper.unbindManagerService();
	}

	// 初始化导航栏及界面控件
	private void init() {
		// 导航栏
		setupLeftNavigator(true, R.drawable.nav_back, this);
		setupMiddleNavigator(true, R.drawable.nav_flash_normal, R.string.records_battery_en, R.string.records_battery_ch,
				null);

		// 赋值：使对应布局文件中的各个空间，实际联系布局文件。
		battery_tv = (TextView) findViewById(R.id.battery_tv);
		battery_iv = (ImageView) findViewById(R.id.battery_iv);

		// 初始化“电池电量”和“电池状态图片”。
		showBattery();
	}

	// TODO: 随着布局文件中可单击控件的改变，也应改变这个函数。
	// 单击事件响应，主要为某个控件添加setOnclickListener()任务（由setupxxxNavigator()设置）。
	public void onClick(View v) {
		switch (v.getId()) {
		// 导航栏左侧按钮的事件处理
		case R.id.nav_left:
			finish();
			break;
		default:
			break;
		}
	}

	// 此定义是用于实现多个界面中后台回调函数的共通性。
	@Override
	public void onDeviceStatusChanged(boolean isConnected) {
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
	}

	@Override
	public void onPedometerData(boolean result) {
	}

	@Override
	public void onBatteryQuery(int battery) {
		mBattery = battery;
		// The level travels through the mBattery field, not the message, so the handler always
		// shows the latest value it reads.
		mHandler.sendEmptyMessage(1);
	}

	// 用于连接底层管理服务
	private class ImuService extends ImuServiceBindWrapper {
		public void serviceConnected(ImuManagerService service) {
			imu_service = service;
			imu_service.registerServiceCallBack(BatteryActivity.this);
			// 向底层管理模块请求更新电池电量
			imu_service.queryBattery();
		}

		public void serviceDisconnected() {
			imu_service = null;
		}
	}
}
