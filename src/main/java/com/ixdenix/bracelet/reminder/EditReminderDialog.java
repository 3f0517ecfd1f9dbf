/*
 * A dialog for entering or editing a reminder's title, content, date and time. The constructor
 * inflates and wires the layout through init, so callers can fill the fields and add action
 * buttons before show, and onCreate only attaches that view. Tapping the date or time button opens
 * a platform picker. The picker's listener writes into the shared reminderDate Calendar and
 * rewrites that button's label, so reminderDate and the two labels change together. Each action
 * button stays hidden until its setter shows its row and attaches the caller's listener.
 */
package com.ixdenix.bracelet.reminder;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixdenix.bracelet.R;

import java.util.Calendar;

public class EditReminderDialog extends Dialog implements View.OnClickListener{
	private View view;
	private TextView dialogtitle;
	private EditText title;
	private EditText content;
	private Button date;
	private Button time;
	
	/**
	 * The dialog itself never reads this value; it is only stored by setReminderId and returned by
	 * getReminderId, and it stays null until set.
	 */
	private String reminderId = null;
	/**
	 * This is the working value that both pickers edit. It starts at construction time with
	 * seconds and milliseconds cleared, so a picked time lands on a whole minute, such as
	 * 09:30:00.000.
	 */
	private Calendar reminderDate;
	
	private Button left_btn;
	private Button middle_btn;
	private Button right_btn;
	
	private RelativeLayout left_ly;
	private RelativeLayout middle_ly;
	private RelativeLayout right_ly;
	
	private Context mContext;
	
	public EditReminderDialog(Context context) {
		super(context,R.style.dialog);
		mContext = context;
		
		reminderDate = Calendar.getInstance();
		reminderDate.set(Calendar.SECOND, 0);
		reminderDate.set(Calendar.MILLISECOND, 0);
		// Views are looked up here rather than in onCreate, so the setters below can be called
		// between construction and show without touching null fields.
		init();
	}

	public EditReminderDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		
		reminderDate = Calendar.getInstance();
		reminderDate.set(Calendar.SECOND, 0);
		reminderDate.set(Calendar.MILLISECOND, 0);
		init();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This attaches the view that init already built; no inflation happens here.
        this.setContentView(view);
    }

	private void init(){
		
		view = LayoutInflater.from(mContext).inflate(R.layout.remind_calendar_new, null);
		
		dialogtitle = (TextView) view.findViewById(R.id.dialog_title);
		title = (EditText) view.findViewById(R.id.title);
		content = (EditText) view.findViewById(R.id.content);
		
		date = (Button) view.findViewById(R.id.date);
		time = (Button) view.findViewById(R.id.time);
		
		left_btn = (Button) view.findViewById(R.id.left_btn);
		middle_btn = (Button) view.findViewById(R.id.middle_btn);
		right_btn = (Button) view.findViewById(R.id.right_btn);
		
		left_ly = (RelativeLayout) view.findViewById(R.id.left_ly);
		middle_ly = (RelativeLayout) view.findViewById(R.id.middle_ly);
		right_ly = (RelativeLayout) view.findViewById(R.id.right_ly);
		
		date.setOnClickListener(this);
		time.setOnClickListener(this);
		
		// Every action row starts GONE and takes no space until the matching setLeftBtn,
		// setMiddleBtn or setRightBtn makes it visible.
		left_ly.setVisibility(View.GONE);
		middle_ly.setVisibility(View.GONE);
		right_ly.setVisibility(View.GONE);
		
	}
	public void setDialogTitle(String name){
		dialogtitle.setText(name);
	}
	
	public void setTitle(String name){
		title.setText(name);
	}
	
	public String getTitle(){
		return title.getText().toString();
	}
	
	public void setContent(String name){
		content.setText(name);
	}
	
	public String getContent(){
		return content.getText().toString();
	}
	
	public void setReminderDate(Calendar cl){
		// The dialog stores a copy, so later picker edits change only the dialog's Calendar and
		// never the one the caller passed in.
		this.reminderDate = (Calendar)cl.clone();
		// Both labels are formatted from the same Calendar: it is passed as each of the three
		// arguments of date_format and each of the two arguments of hour_minute.
		date.setText(mContext.getString(R.string.date_format, reminderDate,reminderDate,reminderDate));
		time.setText(mContext.getString(R.string.hour_minute, reminderDate,reminderDate));
	}
	
	public Calendar getReminderDate(){
		// This returns the live Calendar that the pickers edit, not a copy.
		return reminderDate;
	}
	
	public String getDate(){
		return date.getText().toString();
	}
	
	public String getTime(){
		return time.getText().toString();
	}

	public String getReminderId() {
		return reminderId;
	}

	public void setReminderId(String reminderId) {
		this.reminderId = reminderId;
	}
	
	/**
	 * Shows the left row, labels it from the string resource resid and attaches l; calling it
	 * again replaces the earlier listener.
	 */
	public void setLeftBtn(int resid, android.view.View.OnClickListener l)
	{
		left_ly.setVisibility(View.VISIBLE);
		left_btn.setText(resid);
		left_btn.setOnClickListener(l);
	}
	
	public void setMiddleBtn(int resid, android.view.View.OnClickListener l)
	{
		middle_ly.setVisibility(View.VISIBLE);
		middle_btn.setText(resid);
		middle_btn.setOnClickListener(l);
	}
	
	public void setRightBtn(int resid, android.view.View.OnClickListener l)
	{
		right_ly.setVisibility(View.VISIBLE);
		right_btn.setText(resid);
		right_btn.setOnClickListener(l);
	}

	@Override
	public void onClick(View v) {
		// Only the date and time buttons reach this method, because init registers this dialog on
		// those two alone; action buttons use the caller's listeners.
		switch(v.getId())
		{
		case R.id.date:
			setDate();
			break;
		case R.id.time:
			setTime();
			break;
		}
	}
	
	DatePickerDialog.OnDateSetListener listener_date = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only the year, month and day change, so a time picked earlier is kept. monthOfYear
			// is zero-based, matching Calendar.MONTH.
			reminderDate.set(Calendar.YEAR, year);
			reminderDate.set(Calendar.MONTH, monthOfYear);
			reminderDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			date.setText(mContext.getString(R.string.date_format, reminderDate,reminderDate,reminderDate));
		}
	};
	
	/**
	 * Opens a picker preset to reminderDate's current day; the chosen date comes back through
	 * listener_date.
	 */
	public void setDate(){
		int y = reminderDate.get(Calendar.YEAR);
		int m = reminderDate.get(Calendar.MONTH);
		int d = reminderDate.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dlg = new DatePickerDialog(mContext, listener_date, y, m, d);
		dlg.show();
	}
	
	TimePickerDialog.OnTimeSetListener listener_time = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only the hour and minute change; the date part and the zeroed seconds are kept.
			reminderDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			reminderDate.set(Calendar.MINUTE, minute);
			
			time.setText(mContext.getString(R.string.hour_minute, reminderDate,reminderDate));
		}
	};
	
	public void setTime(){
		int h = reminderDate.get(Calendar.HOUR_OF_DAY);
		int m = reminderDate.get(Calendar.MINUTE);

		// The true flag asks for a 24-hour picker, preset to reminderDate's current hour and
		// minute.
		TimePickerDialog dlg = new TimePickerDialog(mContext, listener_time, h, m, true);
		dlg.show();
	}
}
