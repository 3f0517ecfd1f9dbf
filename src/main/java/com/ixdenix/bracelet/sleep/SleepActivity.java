/*
 * Shows sleep data as day, week and year tabs in one fragment container. onCreate marks the day
 * tab and loads its fragment. Each tab tap clears all three tab images, highlights the tapped one
 * and swaps its fragment in. The three fragments are created once with the activity and reused on
 * every switch. startQuery and stopQuery manage one shared progress dialog, and the share button
 * sends a snapshot of the screen to ShareActivity.
 */
package com.ixdenix.bracelet.sleep;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.ShareActivity;
import com.ixdenix.widget.SendViewSnapShot;

public class SleepActivity extends BaseActivity implements View.OnClickListener {
	
	private ProgressDialog mQueryDlg;
	private ImageView dayBtn, weekBtn, yearBtn;
	
	private SleepDayFragment dayFragment = new SleepDayFragment();
	private SleepWeekFragment weekFragment = new SleepWeekFragment();
	private SleepYearFragment yearFragment = new SleepYearFragment();
	private FragmentManager fm;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(  savedInstanceState );
		super.setCustomContentView(R.layout.sport);
		setupLeftNavigator(true, R.drawable.nav_back,this);
        setupMiddleNavigator(true,R.drawable.nav_sleep_normal, 
        		R.string.sleep_act_title_en,R.string.sleep_act_title_zh,null);
        setupRightNavigator(true, R.drawable.nav_share, this);
		setBackground(R.drawable.sleep_bg_s);
		
		dayBtn = (ImageView) findViewById(R.id.tab_day);
		weekBtn = (ImageView) findViewById(R.id.tab_week);
		yearBtn = (ImageView) findViewById(R.id.tab_year);
		
		// Back and share are wired directly here as well, so onClick receives nav_left and
		// nav_right.
		findViewById(R.id.nav_left).setOnClickListener(this);
		findViewById(R.id.nav_right).setOnClickListener(this);
		
		dayBtn.setOnClickListener(this);
		weekBtn.setOnClickListener(this);
		yearBtn.setOnClickListener(this);
		
		// All tabs are reset before the day image is set, the same pattern onClick uses so only
		// one tab looks selected.
		setUnselected();
		dayBtn.setImageResource(R.drawable.tab_day_selected);
		
		fm = getFragmentManager();
    	changeFragment(dayFragment);
	}
	
	private void setUnselected() {
		dayBtn.setImageResource(R.drawable.tab_day_bg);
		weekBtn.setImageResource(R.drawable.tab_week_bg);
		yearBtn.setImageResource(R.drawable.tab_year_bg);
	}
    
    private void changeFragment(Fragment fragment) {
    	FragmentTransaction ft = fm.beginTransaction();
    	// replace drops whatever fragment is in the container and adds this one; commit applies
    	// the change asynchronously.
    	ft.replace(R.id.cuntom_fragment, fragment);
    	ft.commit();
    }
    
    /**
     * The dialog is built once with the dialog style and is not cancelable, so it stays until
     * stopQuery; later calls just show it again.
     */
    public void startQuery() {
    	if (mQueryDlg == null) {
            mQueryDlg = new ProgressDialog(this, R.style.dialog);
            mQueryDlg.setMessage(getString(R.string.querying));
            mQueryDlg.setTitle("");
            mQueryDlg.setIndeterminate(false);
            mQueryDlg.setCancelable(false);
            mQueryDlg.show();
        } else {
        	mQueryDlg.show();
        }
	}
	
	public void stopQuery() {
		// Does nothing when no dialog exists yet or it is already hidden.
		if (mQueryDlg != null && mQueryDlg.isShowing()) {
			mQueryDlg.dismiss();
        }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tab_day:
			setUnselected();
			dayBtn.setImageResource(R.drawable.tab_day_selected);
			changeFragment(dayFragment);
			break;
		case R.id.tab_week:
			setUnselected();
			weekBtn.setImageResource(R.drawable.tab_week_selected);
			changeFragment(weekFragment);
			break;
		case R.id.tab_year:
			setUnselected();
			yearBtn.setImageResource(R.drawable.tab_year_selected);
			changeFragment(yearFragment);
			break;
		case R.id.nav_left:
			finish();
			break;
		case R.id.nav_right:
			Intent share = new Intent(this, ShareActivity.class);
    		// SendViewSnapShot saves a snapshot of the root content view. Its result is passed
    		// under the share_image_uri_key string, along with a share type of 1.
    		share.putExtra(getString(R.string.share_type), 1);
    		share.putExtra(getString(R.string.share_image_uri_key),
    				SendViewSnapShot.SaveViewImage(this, findViewById(android.R.id.content)));
    		startActivity(share);
			break;
		}
	}

}
