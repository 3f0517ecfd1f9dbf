/*
 * A screen that edits a list of at most five phone numbers stored in the CallLog.Call provider
 * table. init loads the stored rows as saved entries, or a single blank editable entry when there
 * are none. NumbersAdapter draws each NumberInfo as an ImuEditText whose check control calls
 * editControl. editControl either saves an editable entry (an update by id, or an insert that
 * keeps the new id) or deletes a saved one. editNumbers tracks the row count and, through
 * addbtnView, decides whether the add button is shown.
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
import com.ixdenix.imu.database.CallLog;

import java.util.ArrayList;

public class FilterCallActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * This list backs the adapter; its positions are the indices that rows pass to editControl.
	 */
	private ArrayList<NumberInfo> list = new ArrayList<NumberInfo>();
	private ListView list_numbers;
	private NumbersAdapter adapter;
	private static final String[] CALL_PROJECTION = new String[] { "_id", "number" };
	private ImageButton add_btn;
	private TextView text;
	/**
	 * The row count is kept alongside list.size(); at 5 or more the add button is hidden.
	 */
	private int editNumbers = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setCustomContentView(R.layout.remind_filter_listpanel);
		setupLeftNavigator(true, R.drawable.nav_back, this);
		setupMiddleNavigator(true, 0, R.string.remind_phone_title_en, R.string.remind_phone_title_ch, null);
		setBackground(R.drawable.alarm_bg_s);
		init();
	}

	private void init()
	{
		Cursor call_c = this.getContentResolver().query(CallLog.Call.CONTENT_URI, CALL_PROJECTION, null, null, null);
		if (call_c != null && call_c.getCount() > 0)
		{
			// The cursor count equals the number of rows appended below, so editNumbers starts
			// equal to list.size().
			editNumbers = call_c.getCount();
			while (call_c.moveToNext())
			{
				// Stored rows start with state false, which means saved and locked from editing.
				NumberInfo tmp = new NumberInfo(call_c.getInt(0), call_c.getString(1), false);
				list.add(tmp);
			}
		}
		if (call_c != null)
			call_c.close();
		// With no stored numbers, one blank editable row is shown so the screen is never empty.
		// Its id of -1 means the row is not yet in the provider.
		if (editNumbers == 0)
		{
			editNumbers = 1;
			NumberInfo tmp = new NumberInfo(-1, "", true);
			list.add(tmp);
		}
		add_btn = (ImageButton) this.findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);
		// For example, five stored numbers hide the add button from the start.
		if (editNumbers >= 5)
			add_btn.setVisibility(View.GONE);

		list_numbers = (ListView) this.findViewById(R.id.list_numbers);
		adapter = new NumbersAdapter(this);
		list_numbers.setAdapter(adapter);

		text = (TextView) this.findViewById(R.id.hint_en);
		text.setText(R.string.remind_phone_hint_en);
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
			// A new row is blank and editable, with id -1, until its check control saves it.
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
			// Each call inflates a fresh row and ignores convertView, so each row's listeners
			// capture their own position. notifyDataSetChanged rebuilds all rows, which refreshes
			// those captured indices after a removal.
			convertView = inflater.inflate(R.layout.remind_filter_item, null);

			final ImuEditText phoneEdit = (ImuEditText) convertView.findViewById(R.id.phonenumber);
			convertView.setTag(phoneEdit);

			String number = list.get(position).number;
			boolean state = list.get(position).state;
			// An empty number shows the hint string instead of text.
			if (number.length() == 0)
				phoneEdit.setHintText(R.string.remind_phone_hint_ch);
			else
				phoneEdit.setText(number);
			// state true gives an editable field with login_check_btn; false locks the field and
			// shows nav_wrong.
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
		// A tap on an editable row tries to save it; a tap on a saved row deletes it.
		boolean state = list.get(index).state;
		String number = phoneEdit.getText().toString();
		int id = list.get(index).id;
		if (state)
		{
			// Empty input is refused with a toast, and the row stays editable.
			if (number.length() == 0)
			{
				Toast.makeText(this, R.string.remind_please_input_number, Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				list.get(index).state = !state;
				list.get(index).number = number;
				// A saved row is updated in place. A new row is inserted, and its id is parsed
				// from the last path segment of the returned Uri, so a Uri ending in 7 gives id 7.
				if(id != -1)
					CallLog.updateContact(this, number, String.valueOf(id));
				else
					list.get(index).id = Integer.parseInt(CallLog.addContact(this, number).getLastPathSegment());
			}
		}
		else
		{
			// The provider row is deleted only if this entry was ever saved, that is, its id is
			// not -1.
			if(id != -1)
				CallLog.removeContact(this, String.valueOf(id));
			// The last remaining row is reset to blank and editable instead of removed, so the
			// list always keeps one row and editNumbers stays 1.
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
	 * This keeps editNumbers in step with adds and removes. For example, 4 rows plus an add gives
	 * 5, which hides the button; removing one gives 4, which shows it again.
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
