/*
 * Hosts the day, week and year sport views as tabs that share one fragment container. Each tab tap
 * resets all three icons, highlights the tapped one and puts that tab's fragment in the container,
 * and the day tab is shown first. The back button finishes the activity. The share button
 * snapshots the root content view and passes what SaveViewImage returns to ShareActivity. The
 * activity also owns one progress dialog that fragments show with startQuery and hide with
 * stopQuery around their data loading.
 */
package com.ixdenix.bracelet.sport;

import android.app.Fragment;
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

public class SportActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The fragments are created once per activity, so switching back to a tab puts the same
     * instance, with its fields intact, back into the container.
     */
    private SportDayFragment dayFragment = new SportDayFragment();
    private SportWeekFragment weekFragment = new SportWeekFragment();
    private SportYearFragment yearFragment = new SportYearFragment();
    private ImageView dayBtn,weekBtn,yearBtn;
    private ProgressDialog mQueryDlg;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomContentView(R.layout.sport);
        setupLeftNavigator(true, R.drawable.nav_back, this);
        setupMiddleNavigator(true, R.drawable.nav_achievement_normal,
                R.string.sport_act_title_en, R.string.sport_act_title_zh, null);
        setupRightNavigator(true, R.drawable.nav_share, this);
        setBackground(R.drawable.sport_bg_s);

        dayBtn = (ImageView)findViewById(R.id.tab_day);
        weekBtn = (ImageView)findViewById(R.id.tab_week);
        yearBtn = (ImageView)findViewById(R.id.tab_year);
        findViewById(R.id.nav_left).setOnClickListener(this);
        findViewById(R.id.nav_right).setOnClickListener(this);
        dayBtn.setOnClickListener(this);
        weekBtn.setOnClickListener(this);
        yearBtn.setOnClickListener(this);
        // These are the same steps as a tab tap: clearing every icon first leaves only the day
        // icon highlighted, and then its fragment is shown.
        setUnselected();
        dayBtn.setImageResource(R.drawable.tab_day_selected);
        changeFragment(dayFragment);
    }
    
    private void setUnselected() {
        dayBtn.setImageResource(R.drawable.tab_day_bg);
        weekBtn.setImageResource(R.drawable.tab_week_bg);
        yearBtn.setImageResource(R.drawable.tab_year_bg);
    }

    /**
     * replace removes whichever fragment is in the container and adds this one; commit schedules
     * the change instead of running it at once.
     */
    private void changeFragment(Fragment fragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.cuntom_fragment, fragment);
        ft.commit();
    }
    
    /**
     * The non-cancelable dialog is created on first use and reused afterwards; both branches end
     * in show, so repeated calls never stack dialogs.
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
    
    /**
     * Has no effect when no dialog has been created yet or it is already hidden, so stray or
     * repeated calls change nothing.
     */
    public void stopQuery() {
        if (mQueryDlg != null && mQueryDlg.isShowing()) {
            mQueryDlg.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
                
                    // Share type 0 and the snapshot result go under keys read from string
                    // resources, so the receiver must look them up with the same resources.
                    Intent share = new Intent(this, ShareActivity.class);
                    share.putExtra(getString(R.string.share_type), 0);
                    share.putExtra(getString(R.string.share_image_uri_key),
                            SendViewSnapShot.SaveViewImage(this, findViewById(android.R.id.content)));
                    startActivity(share);
               
                break;
            default:
                break;
        }
    }
}
