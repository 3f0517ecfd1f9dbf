/*
 * Connects a Bracelet to a fresh service, registers in-memory providers for the contacts and SMS
 * authorities, and opens the main screen on its alerts tab. Each test switches preferences with
 * tap(), then raises an event. For calls, that is a ringing state on the shadow TelephonyManager.
 * For SMS and IM, it is a notification event handed to NotiService. The test then counts how many
 * CMD_CALL or CMD_SMS commands the bracelet recorded. The filters checked are a saved number list,
 * the address book and all numbers.
 */
package com.ixdenix.bracelet;

import static com.ixdenix.bracelet.AppHost.app;
import static com.ixdenix.bracelet.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.ixdenix.bracelet.reminder.FilterCallActivity;
import com.ixdenix.bracelet.reminder.FilterSmsActivity;
import com.ixdenix.bracelet.reminder.ReminderTest;
import com.ixdenix.eventlistener.NotiService;
import com.lannevel.pripheral.AnywayEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Call, SMS and IM alerts, switched on the main screen's alerts page and sent to the bracelet. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	/**
	 * Set by mainScreenAlertsPage before each test and shared by the helpers.
	 */
	private ImuManagerService service;
	private Bracelet bracelet;
	private MainActivity main;

	/** A table of another app's provider (contacts, SMS inbox): rows as inserted, queries answered by SQLite. */
	public static class HostTable extends ContentProvider {
		/**
		 * Each provider instance gets its own in-memory database, so the two authorities
		 * registered in setup do not share rows.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path makes an in-memory database that lives only as long as this provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, mimetype TEXT, data1 TEXT)");
			db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, read INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Appends the new row id; SQLiteDatabase.insert gives -1 when the insert fails.
			return Uri.withAppendedPath(uri, "" + db.insert(uri.getLastPathSegment(), null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(uri.getLastPathSegment(), values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(uri.getLastPathSegment(), selection, args);
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is needed by the queries the app makes.
			return null;
		}
	}

	@Before
	public void mainScreenAlertsPage() {
		service = AppHost.startService();
		bracelet = new Bracelet();
		service.connectBleDevice(bracelet.peripheral.getDevice());
		idle();
		// Both authorities get both tables; contacts only use "phones" and SMS only "inbox".
		Robolectric.buildContentProvider(HostTable.class).create("com.android.contacts");
		Robolectric.buildContentProvider(HostTable.class).create("sms");
		// Tab 2 is the page whose preference keys tap() switches.
		main = MainScreen.open(2);
	}

	private void tap(String key) {
		MainScreen.tap(main, key);
	}

	/**
	 * Returns how many call alerts one ring caused, counted as the growth of the bracelet's
	 * CMD_CALL list.
	 */
	private int ring(String number) {
		int before = bracelet.sent(AnywayEvent.CMD_CALL).size();
		TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		// Returning to idle makes the next ring a fresh state change.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		idle();
		return bracelet.sent(AnywayEvent.CMD_CALL).size() - before;
	}

	@Test
	public void pageViewMadeAgainKeepsEachRowOnceAndItsHiddenRows() {
		PreferenceFragment prefs = MainScreen.prefs(main);
		int rows = prefs.getPreferenceScreen().getPreferenceCount();
		// Detaching and reattaching rebuilds the page view; the preference count must stay the
		// same, and the specify row must still open the filter screen.
		main.getFragmentManager().beginTransaction().detach(prefs).commitNow();
		main.getFragmentManager().beginTransaction().attach(prefs).commitNow();
		assertEquals(rows, prefs.getPreferenceScreen().getPreferenceCount());
		tap("pref_alarm_phone");
		tap("pref_alarm_phone_specify");
		MainScreen.next(FilterCallActivity.class);
	}

	@Test
	public void ringingCallAlertsTheBraceletAsTheFilterAllows() {
		// Call alerts start switched off, so even a later-allowed number gives no alert.
		assertEquals(0, ring("13800001111"));
		tap("pref_alarm_phone");
		tap("pref_alarm_phone_specify");
		// With the specify filter, only the saved number alerts.
		ReminderTest.saveNumber(FilterCallActivity.class, "13800001111");
		assertEquals(1, ring("13800001111"));
		assertEquals(0, ring("13800002222"));

		tap("pref_alarm_phone_addressbook");
		ContentValues contact = new ContentValues();
		contact.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		// Stored with spaces, yet a ring from the digits-only number must match it.
		contact.put("data1", "138 0000 2222");
		app().getContentResolver().insert(Phone.CONTENT_URI, contact);
		assertEquals(1, ring("13800002222"));
		assertEquals(0, ring("13800003333"));

		tap("pref_alarm_phone_all");
		assertEquals(1, ring("13800003333"));
		// Tapping the main switch again turns call alerts off whatever the filter.
		tap("pref_alarm_phone");
		assertEquals(0, ring("13800003333"));
	}

	/** A notification of another app, as the accessibility host hands it to NotiService. */
	private int notify(String pkg) {
		int before = bracelet.sent(AnywayEvent.CMD_SMS).size();
		NotiService noti = Robolectric.buildService(NotiService.class).create().get();
		noti.onServiceConnected();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		event.getText().add("new message");
		event.setParcelableData(new Notification());
		noti.onAccessibilityEvent(event);
		idle();
		return bracelet.sent(AnywayEvent.CMD_SMS).size() - before;
	}

	/**
	 * Adds an unread inbox row; since the notification carries no number, this is where the filter
	 * has to find the sender.
	 */
	private static void sms(String address) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("read", 0);
		app().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	@Test
	public void newSmsAlertsTheBraceletAsTheFilterAllows() {
		sms("+8613800001111");
		// SMS alerts start off, so the notification is ignored.
		assertEquals(0, notify("com.android.mms"));
		tap("pref_alarm_sms");
		assertEquals(1, notify("com.android.mms"));

		tap("pref_alarm_sms_specify");
		ReminderTest.saveNumber(FilterSmsActivity.class, "13800002222");
		// The unread sender 13800001111 is not on the saved list, so no alert.
		assertEquals(0, notify("com.android.mms"));
		// Null selection clears every inbox row, leaving the new sender as the only unread one.
		app().getContentResolver().delete(Uri.parse("content://sms/inbox"), null, null);
		sms("+8613800002222");
		// The sender's +86 prefix must still match the saved number without it.
		assertEquals(1, notify("com.android.mms"));

		tap("pref_alarm_sms_addressbook");
		// Address-book mode with an empty contacts table allows no one.
		assertEquals(0, notify("com.android.mms"));
		ContentValues contact = new ContentValues();
		contact.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		contact.put("data1", "13800002222");
		app().getContentResolver().insert(Phone.CONTENT_URI, contact);
		assertEquals(1, notify("com.android.mms"));
	}

	@Test
	public void imNotificationAlertsTheBraceletWhenItsAppIsOn() {
		// The IM main switch and two app switches are on; a third package never gets one.
		tap("pref_alarm_im");
		tap("pref_alarm_im_wechat");
		tap("pref_alarm_im_qq");
		assertEquals(1, notify("com.tencent.mm"));
		assertEquals(1, notify("com.tencent.minihd.qq"));
		assertEquals(0, notify("com.sina.weibo"));
		// A second tap turns that app off again.
		tap("pref_alarm_im_wechat");
		assertEquals(0, notify("com.tencent.mm"));

		// the news of another app's notification goes to this app alone
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The last broadcast must carry this action and be limited to the app's own package.
		assertEquals("com.ixdenix.notificationchanged", sent.get(sent.size() - 1).getAction());
		assertEquals(app().getPackageName(), sent.get(sent.size() - 1).getPackage());
	}
}
