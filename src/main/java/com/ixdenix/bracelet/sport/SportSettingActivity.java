/*
 * Edits the daily step goal. The goal stored in Config is loaded into a focused field with the
 * cursor at its end. Confirm saves a non-empty, non-zero value and closes, while an invalid value
 * shows a dialog and keeps the screen open. The back button closes without saving, and the share
 * button is hidden.
 */
package com.ixdenix.bracelet.sport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.util.Config;

public class SportSettingActivity extends BaseActivity implements View.OnClickListener {
    private EditText stepEdt;
    private int max = 20000;
    private int currentValue = 0;
    private Config mConfig;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field takes focus at once, so the window resizes when the soft keyboard opens rather
        // than panning.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCustomContentView(R.layout.sport_setting);
        setupLeftNavigator(true, R.drawable.nav_back, this);
        setupMiddleNavigator(true, R.drawable.nav_config_normal, R.string.sport_setting_title_us,
                R.string.sport_setting_title_zh, null);
        setupRightNavigator(false, R.drawable.nav_share, this);
        setBackground(R.drawable.sport_bg_s);
        
        findViewById(R.id.confirm).setOnClickListener(this);
        mConfig = new Config(this);
        currentValue = mConfig.getGoal();
        
        stepEdt = (EditText) findViewById(R.id.data);

        stepEdt.setSelected(true);
        stepEdt.requestFocus();
        stepEdt.setText(String.valueOf(currentValue));
        // Placing the cursor after the prefilled digits makes typing append to them.
        stepEdt.setSelection(stepEdt.getText().length());
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                boolean invalid = false;
                // Only empty text and 0 are rejected here; Integer.parseInt throws on any text
                // that is not a whole number within int range.
                if (stepEdt.getText().length() == 0) {
                    invalid = true;
                } else {
                    currentValue = Integer.parseInt(stepEdt.getText().toString());
                    if (currentValue == 0)
                        invalid = true;
                }
                // The dialog's OK button only closes it; return keeps the activity open with the
                // stored goal unchanged.
                if (invalid) {
                    new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setMessage(getString(R.string.goal_invalid))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();

                    return;
                }
                mConfig.setGoal(currentValue);
                finish();
                break;
            case R.id.nav_left:
                finish();
                break;
            default:
                break;
        }
    }
}
