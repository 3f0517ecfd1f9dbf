/*
 * Edits the user's profile: onCreate loads a Person from preferences, Init wires the views and the
 * clear and gender listeners, and Init_personal_data copies the Person into the fields. Tapping
 * save copies the fields back into the same Person, shows a blocking progress dialog and uploads
 * it through ImuServiceClient with mJsonHandler. The handler writes the Person to preferences and
 * closes the screen only when the server reply is judged successful. Any failure keeps the screen
 * open and shows a toast. Negative numbers and a gender of -1 stand for values the user has not
 * set.
 */
package com.ixdenix.bracelet.settings;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.backend.ImuServiceClient;
import com.ixdenix.util.Person;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class PersonalActivity extends BaseActivity implements View.OnClickListener {
	
    private EditText person_name_et;
    private EditText person_age_et;
    private EditText person_height_et;
    private EditText person_weight_et;
    private EditText person_email_et;
    private EditText person_where_et;
    private EditText person_district_et;
    private TextView male;
    private TextView female;
    
    private ImageButton person_name_delete_btn;
    private ImageButton person_age_delete_btn;
    private ImageButton person_height_delete_btn;
    private ImageButton person_weight_delete_btn;
    private ImageButton person_email_delete_btn;
    private ImageButton person_where_delete_btn;
    private ImageButton person_district_delete_btn;
    
    /**
     * Holds MALE or FEMALE. onClick and Init_personal_data change it and then call setGender so
     * the check marks follow it, and save_personal_data copies it into the Person.
     */
    private int gender = MALE;
    
    /**
     * Created on the first save and reused on later saves; closeProgress dismisses it.
     */
    private ProgressDialog mWaitDlg;
    
    //默认为男性
    private static final int MALE = 0;
    private static final int FEMALE = 1;
    /**
     * Replaced in onCreate by the stored profile. save_personal_data edits this same object, and
     * the success handler persists it.
     */
    private Person mPerson = new Person();	// local Person

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomContentView(R.layout.set_personal);
        setBackground(R.drawable.preference_bg_s);
        mPerson = Person.getPersonFromPreference(this);	// get personal info from preference
        
        // Init must find the views before Init_personal_data can fill them, so the order of these
        // two calls matters.
        Init();
        Init_personal_data();
    }
    
    private void Init(){
        // The activity is passed as the navigators' listener, which is how the back and save taps
        // reach onClick as nav_left and nav_right.
        setupLeftNavigator(true, R.drawable.nav_back,this);
		setupRightNavigator(true, R.drawable.nav_save, this);
        setupMiddleNavigator(true, R.drawable.nav_head_normal, 
        		R.string.set_personal_data_en,R.string.set_personal_data_ch,null);
        person_name_et = (EditText)findViewById(R.id.person_name_et);
        male = (TextView)findViewById(R.id.male);
        female =(TextView)findViewById(R.id.female);     
        person_age_et = (EditText)findViewById(R.id.person_age_et);
        person_height_et = (EditText)findViewById(R.id.person_height_et);
        person_weight_et = (EditText)findViewById(R.id.person_weight_et);
        person_email_et = (EditText)findViewById(R.id.person_email_et);
        person_where_et = (EditText)findViewById(R.id.person_where_et);
        person_district_et = (EditText)findViewById(R.id.person_district_et);
        male.setOnClickListener(this);
        female.setOnClickListener(this);      
        person_name_delete_btn = (ImageButton)findViewById(R.id.person_name_delete_btn);
        person_age_delete_btn = (ImageButton)findViewById(R.id.person_age_delete_btn);
        person_height_delete_btn = (ImageButton)findViewById(R.id.person_height_delete_btn);
        person_weight_delete_btn = (ImageButton)findViewById(R.id.person_weight_delete_btn);
        person_email_delete_btn = (ImageButton)findViewById(R.id.person_email_delete_btn);
        person_where_delete_btn = (ImageButton)findViewById(R.id.person_where_delete_btn);
        person_district_delete_btn = (ImageButton)findViewById(R.id.person_district_delete_btn);
        person_name_delete_btn.setOnClickListener(this);
        person_age_delete_btn.setOnClickListener(this);
        person_height_delete_btn.setOnClickListener(this);
        person_weight_delete_btn.setOnClickListener(this);
        person_email_delete_btn.setOnClickListener(this);
        person_where_delete_btn.setOnClickListener(this);
        person_district_delete_btn.setOnClickListener(this);        
    }
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	// Dismisses a dialog still shown by a pending upload so it is not left on a destroyed
    	// activity.
    	closeProgress();
    }

    @Override
    public void onClick(View v) {
        // Each clear button empties only its own field. Gender taps update the field and redraw,
        // back closes without saving, and save starts the upload.
        switch(v.getId()){
            case R.id.person_name_delete_btn:
                person_name_et.setText("");
                break;
            case R.id.male:
                gender = MALE;
                setGender();
                break;
            case R.id.female:
                gender = FEMALE;
                setGender();
                break;
            case R.id.person_age_delete_btn:
                person_age_et.setText("");
                break;
            case R.id.person_height_delete_btn:
                person_height_et.setText("");
                break;
            case R.id.person_weight_delete_btn:
                person_weight_et.setText("");
                break;
            case R.id.person_email_delete_btn:
                person_email_et.setText("");
                break;
            case R.id.person_where_delete_btn:
                person_where_et.setText("");
                break;
            case R.id.person_district_delete_btn:
                person_district_et.setText("");
                break;
            case R.id.nav_left:
            	finish();
            	break;
            case R.id.nav_right:
            	save_personal_data();
            	break;
            default:
            	break;
        }
    }
    
    private void setGender(){
        // setCompoundDrawables draws each drawable within its own bounds, so the bounds are set to
        // the minimum size first; without them the check marks would not show.
        Drawable draw_img = getResources().getDrawable(R.drawable.imu_check_btn_on );
        draw_img.setBounds(0, 0, draw_img.getMinimumWidth(), draw_img.getMinimumHeight());
        Drawable unselected_img = getResources().getDrawable(R.drawable.imu_check_btn_off);
        unselected_img.setBounds(0, 0, unselected_img.getMinimumWidth(), unselected_img.getMinimumHeight());
        
        // The chosen option gets the "on" image at its right edge and the other gets the "off"
        // image, so exactly one appears checked.
        if(MALE == gender) {
            male.setCompoundDrawables(null, null, draw_img, null);
            female.setCompoundDrawables(null, null, unselected_img, null);
        } else {
            male.setCompoundDrawables(null, null, unselected_img, null);
            female.setCompoundDrawables(null, null, draw_img, null);
        }
    }
    
    private void Init_personal_data(){
        person_name_et.setText(mPerson.name);
        gender = mPerson.gender;
        // A stored gender of -1 means unset and is shown as male, so saving without touching
        // gender stores MALE.
        if(gender == -1) gender = MALE;
        setGender();
        // Numbers below zero mean unset and show as an empty field; for example a stored age of -1
        // displays blank while 30 displays "30".
        person_age_et.setText((mPerson.age<0) ? "" : String.valueOf(mPerson.age));
        person_height_et.setText((mPerson.height<0) ? "" : String.valueOf(mPerson.height));
        person_weight_et.setText((mPerson.weight<0) ? "" : String.valueOf(mPerson.weight));
        person_email_et.setText(mPerson.email);
        person_where_et.setText(mPerson.city);
        person_district_et.setText(mPerson.district);
    }
    
	private void save_personal_data()
	{
		String age = person_age_et.getText().toString();
        String height = person_height_et.getText().toString();
        String weight = person_weight_et.getText().toString();
        
		mPerson.name = person_name_et.getText().toString();
		mPerson.gender = gender;
		// Text that is not a whole number, such as "12a" or "70.5", throws NumberFormatException
		// and is stored as -1, which the next load shows as an empty field.
		try {
			mPerson.age = Integer.valueOf(age);
		} catch(NumberFormatException e) {
			mPerson.age = -1;
		}
		try {
			mPerson.height = Integer.valueOf(height);
		} catch(NumberFormatException e) {
			mPerson.height = -1;
		}
		try {
			mPerson.weight = Integer.valueOf(weight);
		} catch(NumberFormatException e) {
			mPerson.weight = -1;
		}
		mPerson.email = person_email_et.getText().toString();
		mPerson.city = person_where_et.getText().toString();
		// mPerson is changed here before the server answers. On a failed upload the in-memory copy
		// holds the edits while preferences keep the old values.
		mPerson.district = person_district_et.getText().toString();
		
		// show progress dialog
		if(mWaitDlg == null) {
			// The last argument makes the dialog not cancelable, so the back key does not dismiss
			// it; only closeProgress removes it.
			mWaitDlg = ProgressDialog.show(this, "", getString(R.string.data_upload), false, false);
		} else {
			mWaitDlg.show();
		}
		// The reply arrives later in mJsonHandler; nothing else happens on this screen until then.
		ImuServiceClient.updateUserInformation(mPerson, mJsonHandler); // save data to server
	}
    
    private void closeProgress()
    {
    	if ((mWaitDlg != null) && mWaitDlg.isShowing()) {
			mWaitDlg.dismiss();
		}
    }
    
    private JsonHttpResponseHandler mJsonHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			Log.v("jdoe", "status:"+statusCode+", response:"+response.toString());
			closeProgress();
			if(ImuServiceClient.analyzeResult(response)) {
				mPerson.saveToPreference(PersonalActivity.this);
				finish();
			} else {
            	Toast.makeText(PersonalActivity.this, getString(R.string.data_upload_failure), Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
			closeProgress();
        	Toast.makeText(PersonalActivity.this, getString(R.string.data_upload_failure), Toast.LENGTH_LONG).show();
		};
	};
}
