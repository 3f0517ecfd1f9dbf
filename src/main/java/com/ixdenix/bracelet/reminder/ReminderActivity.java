/*
 * Lists stored reminders from the reminder content provider, latest date first, and lets the user
 * add, view, edit or delete them through dialogs. init queries the provider and hands the cursor
 * to the inner CursorAdapter, which fills each row and tags it with an Info snapshot of that row.
 * Tapping a row copies the tag into a detail dialog, whose modify button opens a pre-filled edit
 * dialog; the right navigator button opens an empty one. Saves and deletes go through static
 * ReminderLog calls keyed by the reminder's id string.
 */
package com.ixdenix.bracelet.reminder;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdenix.bracelet.BaseActivity;
import com.ixdenix.bracelet.R;
import com.ixdenix.imu.database.ReminderLog;

import java.util.Calendar;

public class ReminderActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * The column order fixes the indices bindView reads: 0 is the id, 1 the title, 2 the content,
     * 3 the date in epoch milliseconds.
     */
    private static final String[] REMINDER_PROJECTION = new String[]{
            "_id",
            "title",
            "content",
            "date",
    };
    /** 需要查询的排序条件 */
    private static final String REMINDER_SORT = "date DESC";
    /**
     * Stays null when the query returns no cursor; the list then gets no adapter and onDestroy
     * skips releasing it.
     */
    private ReminderAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomContentView(R.layout.remind_calendar);

        setupLeftNavigator(true, R.drawable.nav_back, this);
        setupMiddleNavigator(true, 0, R.string.calendar_reminder_en, R.string.calendar_reminder_ch, null);
        setupRightNavigator(true, R.drawable.nav_new, this);

        setBackground(R.drawable.alarm_bg_s);
        init();
    }

    private void init() {
        Cursor cursor = getContentResolver().query(ReminderLog.Reminder.CONTENT_URI,
                REMINDER_PROJECTION, null, null, REMINDER_SORT);
        if (cursor != null) {
            adapter = new ReminderAdapter(this, cursor);
            ListView listView = (ListView) (findViewById(R.id.list_calendar));
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor and drops its auto-requery observer.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    private void addReminder() {
        final EditReminderDialog dlg = new EditReminderDialog(this);
        dlg.setDialogTitle(getResources().getString(R.string.calendar_newcalendar));
        // 设置两个按钮
        dlg.setLeftBtn(R.string.calendar_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = dlg.getTitle();
                String content = dlg.getContent();
                String date = dlg.getDate();
                String time = dlg.getTime();
                // A date or time string of length four, or an empty title or content, counts as
                // incomplete; the toast shows and the dialog stays open for the user to finish.
                if (date.length() == 4 || time.length() == 4 || title.length() == 0 || content.length() == 0) {
                    // 内容不完整！
                    Toast.makeText(ReminderActivity.this, getString(R.string.integrity),Toast.LENGTH_SHORT).show();
                    return;
                }

                // The date is stored as the dialog Calendar's epoch milliseconds, the same unit
                // bindView reads back from column 3.
                ReminderLog.addReminder(ReminderActivity.this, title, content, dlg.getReminderDate()
                        .getTimeInMillis());

                dlg.dismiss();
            }
        });
        dlg.setRightBtn(R.string.calendar_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Both navigator buttons set up in onCreate report here, told apart by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_left:
                finish();
                break;

            case R.id.nav_right:
                addReminder();
                break;

            default:
                break;
        }
    }

    /**
     * Uses the same completeness check as addReminder, but the save updates the row named by
     * reminderId instead of inserting a new one.
     */
    private void modifyReminder(final String reminderId, String title, String content, Calendar date) {
        final EditReminderDialog dlg = new EditReminderDialog(this);
        dlg.setDialogTitle(getResources().getString(R.string.calendar_modifycalendar));
        dlg.setReminderId(reminderId);
        dlg.setTitle(title);
        dlg.setContent(content);
        dlg.setReminderDate(date);
        // 设置两个按钮
        dlg.setLeftBtn(R.string.calendar_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = dlg.getTitle();
                String content = dlg.getContent();
                String date = dlg.getDate();
                String time = dlg.getTime();
                if (date.length() == 4 || time.length() == 4 || title.length() == 0 || content.length() == 0) {
                    // 内容不完整！
                    Toast.makeText(ReminderActivity.this, getString(R.string.integrity),Toast.LENGTH_SHORT).show();
                    return;
                }

                ReminderLog.updateReminder(ReminderActivity.this, title, content, dlg.getReminderDate()
                        .getTimeInMillis(), dlg.getReminderId());

                dlg.dismiss();
            }
        });
        dlg.setRightBtn(R.string.calendar_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final QueryDetailDialog dlg = new QueryDetailDialog(this);
        dlg.setDialogTitle(getResources().getString(R.string.calendar_checkcalendar));
        // The tag is the Info that bindView attached to this row, so the dialog shows the values
        // read when the row was last bound.
        ReminderAdapter.Info info = (ReminderAdapter.Info) (view.getTag());
        dlg.setTitle(info.title);
        dlg.setContent(info.content);
        dlg.setReminderDate(info.date);
        dlg.setReminderId(info.id);

        // 设置三个按钮
        dlg.setLeftButton(R.string.calendar_modify, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail dialog is dismissed first, and its getters are still read afterwards
                // to seed the edit dialog.
                dlg.dismiss();
                modifyReminder(dlg.getReminderId(), dlg.getTitle(), dlg.getContent(), dlg
                        .getReminderDate());
            }
        });

        dlg.setMiddleButton(R.string.calendar_delete, new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes at once with no further confirmation, using the id string taken from
                // column 0.
                ReminderLog.removeReminder(ReminderActivity.this, dlg.getReminderId());

                dlg.dismiss();
            }
        });

        dlg.setRightButton(R.string.calendar_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * CursorAdapter calls newView only when a row view must be created and bindView for every row
     * shown, so all per-row data is set in bindView.
     */
    class ReminderAdapter extends CursorAdapter {

        class Info {
            public Info() {
                super();
            }

            public String id;
            public String title;
            public String content;
            public Calendar date;
        }

        public ReminderAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView time = (TextView) view.findViewById(R.id.time);
            TextView date = (TextView) view.findViewById(R.id.date);
            TextView title = (TextView) view.findViewById(R.id.title);

            // set time and date
            // 使用语言相关字符串作为时间和日期的格式。
            Calendar reminderDate = Calendar.getInstance();
            // Column 3 holds epoch milliseconds and becomes a Calendar in the device's default
            // time zone.
            reminderDate.setTimeInMillis(cursor.getLong(3));

            // The same Calendar fills every argument of the localized pattern, so each conversion
            // in it reads from one instant.
            time.setText(getString(R.string.hour_minute, reminderDate, reminderDate));
            date.setText(getString(R.string.date_format_s, reminderDate, reminderDate, reminderDate));

            title.setText(cursor.getString(1));

            // set tag
            Info info = new Info();
            info.id = cursor.getString(0);
            info.title = cursor.getString(1);
            info.content = cursor.getString(2);
            info.date = reminderDate;
            view.setTag(info);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent, so the item layout's root layout parameters are not
            // applied; bindView fills the content afterwards.
            View view = inflater.inflate(R.layout.reminder_calendar_listitem, null);
            return view;
        }
    }
}
