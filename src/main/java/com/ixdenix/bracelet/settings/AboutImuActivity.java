/*
 * Shows the about text together with the bracelet's hardware version, which is only known once the
 * manager service connects. onCreate binds through the inner wrapper, and its connection callback
 * stores the service and fills the text view; onDestroy unbinds.
 */
package com.ixdenix.bracelet.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.ImuManagerService;
import com.ixdenix.bracelet.ImuServiceBindWrapper;
import com.ixdenix.bracelet.R;

/*
 * “关于”屏幕，显示说明文字及硬件版本号。
 */
public class AboutImuActivity extends BaseActivity implements View.OnClickListener {

	private ImuManagerService imu_service = null;
	private ImuService service_wapper;
	private TextView verTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 切换布局
		setCustomContentView(R.layout.set_aboutimu);
		// 版本号文本
		verTxt = (TextView) findViewById(R.id.about);
		// 连接底层服务，从而获得硬件版本号
		service_wapper = new ImuService();
		// verTxt is assigned before binding because serviceConnected writes into it.
		service_wapper.bindManagerService(this);
		// 导航栏
		setupLeftNavigator(true, R.drawable.nav_back, this);
		setupMiddleNavigator(true, 0, R.string.set_about_imu_en, R.string.set_about_imu_ch, null);
		// 背景图
		setBackground(R.drawable.preference_bg_s);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 断开底层服务的连接
		service_wapper.unbindManagerService();
	}

	// 单击事件响应，为某个控件添加finish()任务（由setupxxxNavigator()设置）。
	public void onClick(View v) {
		// Only the left navigator registers this listener, so any click here closes the screen.
		finish();
	}

	// 用于连接底层管理服务，从而获得硬件版本号
	private class ImuService extends ImuServiceBindWrapper {
		public void serviceConnected(ImuManagerService service) {
			imu_service = service;
			// The version string comes from the bound service and is formatted into the version
			// resource below the about text.
			verTxt.setText(getString(R.string.about_imu) + "\n" + getString(R.string.vsrsion, imu_service.getHardWare()));
		}

		public void serviceDisconnected() {
			imu_service = null;
		}
	}
}
