/*
 * Shows a menu of four store entries and opens each one's web address with whatever app handles
 * ACTION_VIEW. The activity is also the left navigation button's listener, so clicks on nav_left
 * close the screen. Each entry's click handler passes a fixed address to startUrl.
 */
package com.ixdenix.bracelet.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.R;

public class ImuMallActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout ly_tm,ly_jd,ly_hx,ly_diy;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomContentView(R.layout.set_imumall);
		// Passing the activity as listener routes the back button's click into the same onClick
		// switch as the store entries.
		setupLeftNavigator(true, R.drawable.nav_back, this);
		setupMiddleNavigator(true, 0, R.string.set_imu_mall_en,
				R.string.set_imu_mall_ch, null);
		setBackground(R.drawable.preference_bg_s);		
		init();
	}
	private void init() {
		ly_tm = (RelativeLayout) findViewById(R.id.mall_ly_tm);
		ly_jd = (RelativeLayout) findViewById(R.id.mall_ly_jd);
		ly_hx = (RelativeLayout) findViewById(R.id.mall_ly_hx);
		ly_diy = (RelativeLayout) findViewById(R.id.mall_ly_diy);
		
		ly_tm.setOnClickListener(this);
		ly_jd.setOnClickListener(this);
		ly_hx.setOnClickListener(this);
		ly_diy.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mall_ly_tm:
			//天猫
			startUrl("http://tmall-store.example/");
			break;
		case R.id.mall_ly_jd:
			startUrl("http://jd-store.example/shop/index.html");
			//京东
			break;
		case R.id.mall_ly_hx:
			startUrl("http://www.brand-site.example/");
			break;
		case R.id.mall_ly_diy:
			startUrl("http://www.diy-site.example/");
			//DIY
			break;
		case R.id.nav_left:
			finish();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Builds a plain view intent with no package set, so the system picks the app that opens the
	 * address.
	 */
	private void startUrl(String strUrl)
	{
		Uri uri = Uri.parse(strUrl);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		startActivity(intent);
	}
	

}
