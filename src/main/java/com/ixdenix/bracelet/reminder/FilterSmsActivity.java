/*
 * The same number-list editor as the call filter, backed by the SMSLog.SMS provider table and
 * using SMS titles and hints. init loads the stored numbers as locked rows, or one blank editable
 * row when none exist. Each row's check control goes to editControl, which saves through
 * SMSLog.updateContact or addContact, or deletes through removeContact. editNumbers mirrors the
 * row count and hides the add button at five rows.
 */
package com.ixdenix.bracelet.reminder;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.widget.ImuEditText;
import com.ixdenix.imu.database.SMSLog;

import java.util.ArrayList;

public class FilterSmsActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Adapter data; the row positions are the indices given to editControl.
	 */
	private ArrayList<NumberInfo> list = new ArrayList<NumberInfo>();
	private ListView list_numbers;
	private NumbersAdapter adapter;
	private static final String[] SMS_PROJECTION = new String[] { "_id", "number" };
	private ImageButton add_btn;
	private TextView text;
	/**
	 * This mirrors list.size(); addbtnView compares it with 5 to show or hide add_btn.
	 */
	private int editNumbers = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setCustomContentView(R.layout.remind_filter_listpanel);
		setupLeftNavigator(true, R.drawable.nav_back, this);
		setupMiddleNavigator(true, 0, R.string.remind_sms_title_en, R.string.remind_sms_title_ch, null);
		setBackground(R.drawable.alarm_bg_s);
		init();
	}

	private void init()
	{
		Cursor sms_c = this.getContentResolver().query(SMSLog.SMS.CONTENT_URI, SMS_PROJECTION, null, null, null);
		if (sms_c != null && sms_c.getCount() > 0)
		{
			// Set from the cursor count, which matches the rows added in the loop below.
			editNumbers = sms_c.getCount();
			while (sms_c.moveToNext())
			{
				// Rows loaded from the provider are saved entries, so their state is false and
				// they are not editable.
				NumberInfo tmp = new NumberInfo(sms_c.getInt(0), sms_c.getString(1), false);
				list.add(tmp);
			}
		}
		if (sms_c != null)
			sms_c.close();
		// An empty table still yields one blank editable row with id -1, meaning not yet stored.
		if (editNumbers == 0)
		{
			editNumbers = 1;
			NumberInfo tmp = new NumberInfo(-1, "", true);
			list.add(tmp);
		}
		add_btn = (ImageButton) this.findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);
		if (editNumbers >= 5)
			add_btn.setVisibility(View.GONE);

		list_numbers = (ListView) this.findViewById(R.id.list_numbers);
		adapter = new NumbersAdapter(this);
		list_numbers.setAdapter(adapter);

		text = (TextView) this.findViewById(R.id.hint_en);
		text.setText(R.string.remind_sms_hint_en);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.nav_left:
			finish();
			break;
		case R.id.add_btn:
			// Added rows are unsaved (id -1) and open for typing.
			NumberInfo tmp = new NumberInfo(-1, "", true);
			list.add(tmp);
			adapter.notifyDataSetChanged();
			addbtnView(true);
			break;
		}
	}

	public class NumbersAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public NumbersAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final int index = position;
			// Rows are always freshly inflated, so the index captured for the click listener
			// matches the current position after each notifyDataSetChanged.
			convertView = inflater.inflate(R.layout.remind_filter_item, null);

			final ImuEditText phoneEdit = (ImuEditText) convertView.findViewById(R.id.phonenumber);
			convertView.setTag(phoneEdit);

			String number = list.get(position).number;
			boolean state = list.get(position).state;
			if (number.length() == 0)
				phoneEdit.setHintText(R.string.remind_sms_hint_ch);
			else
				phoneEdit.setText(number);
			// Editable rows use login_check_btn; saved rows use nav_wrong and refuse input.
			if (state)
			{
				phoneEdit.setImage(R.drawable.login_check_btn);
				phoneEdit.setEditEnable(true);
			}
			else
			{
				phoneEdit.setImage(R.drawable.nav_wrong);
				phoneEdit.setEditEnable(false);
			}

			phoneEdit.setCheckOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editControl(phoneEdit, index);
				}

			});
			phoneEdit.setEditFocusChangeListener(new View.OnFocusChangeListener()
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
				}

			});
			return convertView;
		}

	}

	private void editControl(ImuEditText phoneEdit, int index)
	{
		// state decides the action: true saves the typed number, false deletes the entry.
		boolean state = list.get(index).state;
		String number = phoneEdit.getText().toString();
		int id = list.get(index).id;
		if (state)
		{
			// A blank number is refused with a toast and nothing changes.
			if (number.length() == 0)
			{
				Toast.makeText(this, R.string.remind_please_input_number, Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				list.get(index).state = !state;
				list.get(index).number = number;
				// Stored entries are updated by id. New ones are inserted and take their id from
				// the Uri's last path segment, so a segment of 12 becomes id 12.
				if(id != -1)
					SMSLog.updateContact(this, number, String.valueOf(id));
				else
					list.get(index).id = Integer.parseInt(SMSLog.addContact(this, number).getLastPathSegment());
			}
		}
		else
		{
			// An unsaved entry (id -1) has nothing to remove from the provider.
			if(id != -1)
				SMSLog.removeContact(this, String.valueOf(id));
			// When only one row is left, it is cleared back to a blank editable row rather than
			// removed, so the list never becomes empty.
			if(editNumbers == 1)
			{
				list.get(index).id = -1;
				list.get(index).number = "";
				list.get(index).state = true;
			}
			else
			{
				list.remove(index);
				addbtnView(false);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public class NumberInfo
	{
		int id;
		String number;
		boolean state;

		NumberInfo(int _id, String _number, boolean _state)
		{
			this.id = _id;
			this.number = _number;
			this.state = _state;
		}
	}

	/**
	 * Adjusts editNumbers by one and shows add_btn only while fewer than 5 rows exist; for
	 * example, 5 hides it and 4 shows it.
	 */
	private void addbtnView(boolean bAdd)
	{
		if (bAdd)
			editNumbers++;
		else
			editNumbers--;
		if (editNumbers >= 5)
			add_btn.setVisibility(View.GONE);
		else
			add_btn.setVisibility(View.VISIBLE);
	}

}
