/*
 * A read-only dialog that shows one reminder's title, content, date and time in text views. Like
 * the edit dialog, it inflates and looks up its views in the constructor, so the setters and
 * button setters work before show, and onCreate only attaches the view. All three action rows
 * start hidden. Each row appears only when setLeftButton, setMiddleButton or setRightButton gives
 * it a label and listener.
 */
package com.ixdenix.bracelet.reminder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdenix.bracelet.R;

import java.util.Calendar;

public class QueryDetailDialog extends Dialog{

	private View view;
	private TextView dialogtitle;
	private TextView title;
	private TextView content;
	private TextView date;
	private TextView time;
	
	/**
	 * Only stored by setReminderId and returned by getReminderId; it is null until set.
	 */
	private String reminderId;
	private Calendar reminderDate;
	
	private Button right_btn;
	private Button middle_btn;
	private Button left_btn;
	private RelativeLayout left_ly;
	private RelativeLayout middle_ly;
	private RelativeLayout right_ly;
	private Context mContext;

	public QueryDetailDialog(Context context) {
		super(context,R.style.dialog);
		mContext = context;
		// init runs here so the setters can fill the views before the dialog is shown.
		init();
	}

	public QueryDetailDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		init();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches the view inflated in init; nothing is inflated here.
        this.setContentView(view);
    }
	
	public void init() {
		view = LayoutInflater.from(mContext).inflate(
				R.layout.remind_calendar_check, null);

		dialogtitle = (TextView) view.findViewById(R.id.dialog_title);
		date = (TextView) view.findViewById(R.id.date);
		time = (TextView) view.findViewById(R.id.time);
		title = (TextView) view.findViewById(R.id.title);
		content = (TextView) view.findViewById(R.id.content);

		left_btn = (Button) view.findViewById(R.id.left_btn);
		middle_btn = (Button) view.findViewById(R.id.middle_btn);
		right_btn = (Button) view.findViewById(R.id.right_btn);

		left_ly = (RelativeLayout) view.findViewById(R.id.left_ly);
		middle_ly = (RelativeLayout) view.findViewById(R.id.middle_ly);
		right_ly = (RelativeLayout) view.findViewById(R.id.right_ly);
		// The rows start GONE, so buttons without a setter call take no space.
		left_ly.setVisibility(View.GONE);
		middle_ly.setVisibility(View.GONE);
		right_ly.setVisibility(View.GONE);

		
	}

	public void setDialogTitle(String name) {
		dialogtitle.setText(name);
	}

	public void setTitle(String name) {
		this.title.setText(name);
	}

	public void setContent(String name) {
		this.content.setText(name);
	}

	public String getTitle(){
		return title.getText().toString();
	}
	
	public String getContent(){
		return content.getText().toString();
	}
	
	public String getReminderId() {
		return reminderId;
	}

	public void setReminderId(String reminderId) {
		this.reminderId = reminderId;
	}

	/**
	 * The dialog keeps the caller's Calendar object itself, so getReminderDate returns that same
	 * instance. The labels are formatted once here, with date_format_s and hour_minute, and do not
	 * follow later changes to that Calendar.
	 */
	public void setReminderDate(Calendar declareDate) {
		this.reminderDate = declareDate;
		this.date.setText(mContext.getString(R.string.date_format_s, declareDate,declareDate,declareDate));
		this.time.setText(mContext.getString(R.string.hour_minute, declareDate,declareDate));
	}

	public Calendar getReminderDate() {
		return reminderDate;
	}

	/**
	 * Shows the left row, labels it from resId and attaches l; the middle and right setters below
	 * work the same way for their rows.
	 */
	public void setLeftButton(int resId, View.OnClickListener l) {
		this.left_ly.setVisibility(View.VISIBLE);
		this.left_btn.setText(resId);
		this.left_btn.setOnClickListener(l);
		
	}
	public void setMiddleButton(int resId, View.OnClickListener l) {
		this.middle_ly.setVisibility(View.VISIBLE);
		this.middle_btn.setText(resId);
		this.middle_btn.setOnClickListener(l);
		
	}
	public void setRightButton(int resId, View.OnClickListener l) {
		this.right_ly.setVisibility(View.VISIBLE);
		this.right_btn.setText(resId);
		this.right_btn.setOnClickListener(l);
		
	}

	
}
