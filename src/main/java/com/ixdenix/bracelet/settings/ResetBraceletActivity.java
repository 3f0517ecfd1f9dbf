/*
 * Wipes the bracelet and local app data after the user confirms a dialog. onCreate binds to
 * ImuManagerService through the inner ImuService wrapper, whose callbacks set or clear
 * imu_service, and onDestroy unbinds. resetBracelet sends reset and timer-off commands when the
 * service is bound, then disconnects. It also clears stored config, the Person profile and the
 * database, then restarts MainActivity with a "reset" flag.
 */
package com.ixdenix.bracelet.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.ImuManagerService;
import com.ixdenix.bracelet.ImuServiceBindWrapper;
import com.ixdenix.bracelet.MainActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.util.Config;
import com.ixdenix.util.Person;

public class ResetBraceletActivity extends BaseActivity implements View.OnClickListener {
	
    private LinearLayout reset_btn;  
    /**
     * Stays null until the bind completes and again after a disconnect; resetBracelet checks it
     * before each use.
     */
    private ImuService service_wapper;
    private ImuManagerService imu_service = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomContentView(R.layout.set_resetbracelet);
        setBackground(R.drawable.preference_bg_s);
        service_wapper = new ImuService();
        service_wapper.bindManagerService(this);
        
        Init();
    }
    
    private void Init(){
        setupLeftNavigator(true, R.drawable.nav_back,this);
        setupMiddleNavigator(true, 0,R.string.initialize_bracelet_en,R.string.initialize_bracelet_ch,null);
        reset_btn = (LinearLayout)findViewById(R.id.reset_btn);
        reset_btn.setOnClickListener(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	service_wapper.unbindManagerService();
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.reset_btn:
            	// The reset runs only from the OK button; cancel just closes the dialog.
            	new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
    		     .setMessage( getString(R.string.reset_confirm) )
    		     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						resetBracelet();
    					}
    				})
    		     .setNegativeButton(android.R.string.cancel, null)
    			 .create().show();
                break;
            case R.id.nav_left:
            	finish();
            	break;
            default:
            	break;
        }
    }
    
    private void resetBracelet()
    {
    	// Becomes false if the service is not bound, the device is not connected, or resetImu
    	// reports failure. The timer calls still run while the service is bound, and the local
    	// wipe below happens in every case.
    	boolean cmdSend = true;
    	if ( imu_service == null )
		{
			cmdSend = false;
		}
		else{
			if ( !imu_service.isDeviceConnected() )
			{
				cmdSend = false;
			}
			if ( !imu_service.resetImu() )
			{
				cmdSend = false;
			}
			imu_service.configAlarmTimer(false, true);
			imu_service.configReminderTimer(false);
		}

		// A failure only shows a toast; it does not stop the local reset that follows.
		if ( cmdSend == false )
		{
			Toast.makeText(this, getString(R.string.ring_reset_failure), Toast.LENGTH_LONG).show();
		}

		if ( imu_service != null )
		{
			imu_service.disconnectBleDevice(true);
		}
		Config mConfig = new Config(this);
		mConfig.clearPreference();	// clear preference
		// Called after clearPreference so the version it records is not wiped with the rest.
		mConfig.setLastVersion();
		Person mPerson = Person.getPersonFromPreference(this);
		mPerson.clearPreference(this);
		
		// clear database
		ContentResolver resolver =  this.getContentResolver();
    	Uri CONTENT_URI = Uri.parse("content://com.ixdenix.imu.database/all"); // add "all" to URI
    	resolver.delete(CONTENT_URI,null,null); //delete all
    	
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		// MainActivity is started with "reset" set to true, and this screen then closes itself.
		bundle.putBoolean("reset", true);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
    }
    
    /**
     * Forwards the bind callbacks into imu_service, so a tap before the connection arrives runs
     * the reset with no device commands.
     */
    private class ImuService extends ImuServiceBindWrapper
	{
		@Override
		public void serviceConnected(ImuManagerService service) 
		{
			imu_service = service;
		}
		
		@Override
		public void serviceDisconnected() 
		{
			imu_service = null;
		}
	}
}
