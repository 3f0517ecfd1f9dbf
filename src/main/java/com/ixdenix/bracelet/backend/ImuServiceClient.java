/*
 * Wraps one shared asynchronous HTTP client for the bracelet backend. Each request method builds
 * form parameters, adds the server root to a relative path, and passes the caller's JSON handler
 * to the library, so results arrive asynchronously. Calls that need a session send the token and
 * id held in static fields, so setAuthToken and setUserId must be called before them. The static
 * helpers at the end read a response object and return a success flag, a message id, the token,
 * the user id or a filled Person.
 */
package com.ixdenix.bracelet.backend;

import android.util.Log;

import com.ixdenix.bracelet.R;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.util.Person;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ImuServiceClient {
	private static final String BASE_URL = "https://203.0.113.10:3001/";
	private static final String USER = "user";
	private static final String AUTH_TOKEN = "auth_token";
	/**
	 * The key under which uploadSportData sends the JSON text built by buildUploadData.
	 */
	private static final String PEDOMETER_DATA = "data";
	private static final String SLEEP = "sleep";
	private static final String WAKE = "wakeup";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String VALID_DATE = "validate_date";
	private static final String BRACELET = "bracelet_code";

	/**
	 * Session token shared by every caller; it stays null until setAuthToken is called.
	 */
	private static String authToken;
	/**
	 * Used to build the users/<id>.json paths; if it was never set, string concatenation puts the
	 * text null into the path.
	 */
	private static String userId;
	/**
	 * A single client instance serves every request made through this class.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private static String getAbsoluteUrl(String relativeUrl) {
		// When the system property imu.server is set, it replaces BASE_URL as the root. The
		// relative path is appended without a separator, so the root must end with a slash.
		return System.getProperty("imu.server", BASE_URL) + relativeUrl;
	}

	public static void setAuthToken(String token) {
		authToken = token;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void get(String url, RequestParams params,
			JsonHttpResponseHandler responseHandler) {
		// Only the relative path is logged, not the full URL or the parameters.
		Log.v("ImuClient", "get: " + url);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params,
			JsonHttpResponseHandler responseHandler) {
		Log.v("ImuClient", "post:" + url);
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void put(String url, RequestParams params,
			JsonHttpResponseHandler responseHandler) {
		Log.v("ImuClient", "put:" + url);
		client.put(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void register(String email, String password,
			JsonHttpResponseHandler responseHandler) {
		RequestParams rps = new RequestParams();
		rps.put(EMAIL, email);
		rps.put(PASSWORD, password);
		post("account/register.json", rps, responseHandler);
	}

	public static void login(String email, String password,
			JsonHttpResponseHandler responseHandler) {
		RequestParams rps = new RequestParams();
		rps.put(EMAIL, email);
		rps.put(PASSWORD, password);
		post("account/login.json", rps, responseHandler);
	}

	public static void logout(JsonHttpResponseHandler responseHandler) {
		// The token travels as a form parameter, not as a header.
		RequestParams rps = new RequestParams(AUTH_TOKEN, authToken);
		post("account/logout.json", rps, responseHandler);
	}

	public static void retrievePassword(String email,
			JsonHttpResponseHandler responseHandler) {
		RequestParams rps = new RequestParams();
		rps.put(EMAIL, email);
		ImuServiceClient.post("account/reset_password.json", rps,
				responseHandler);
	}

	public static void getUserInformation(JsonHttpResponseHandler responseHandler) {
		// The path is built from the stored userId, so setUserId must be called first.
		RequestParams rps = new RequestParams(AUTH_TOKEN, authToken);
		get("users/" + userId + ".json", rps, responseHandler);
	}

	public static void updateUserInformation(Person info,
			JsonHttpResponseHandler responseHandler) {
		RequestParams rps = new RequestParams(AUTH_TOKEN, authToken);
		rps.put("user[district]", info.district);
		rps.put("user[name]", info.name);
		rps.put("user[gender]", String.valueOf(info.gender));
		// A value of -1 marks an unknown value and is sent as an empty string. It matches
		// getPersonalInfo, which stores -1 when the server field is missing or is not an integer.
		if (-1 == info.age) {
			rps.put("user[age]", "");
		} else {
			rps.put("user[age]", String.valueOf(info.age));
		}
		if (-1 == info.height) {
			rps.put("user[height]", "");
		} else {
			rps.put("user[height]", String.valueOf(info.height));
		}
		if (-1 == info.weight) {
			rps.put("user[weight]", "");
		} else {
			rps.put("user[weight]", String.valueOf(info.weight));
		}
		rps.put("user[email]", info.email);
		rps.put("user[city]", info.city);
		put("users/" + userId + ".json", rps, responseHandler);
	}

	/**
	 * Builds the JSON text by hand as one entry that pairs a timestamp with the step array.
	 * Calendar months count from zero, so 1 is added, and month and day are not padded. For
	 * example, month index 2, day 5, 8:07:09 and steps {3,0,12} give ["<year>-3-5
	 * 08:07:09.000000",[3,0,12]] inside {"data":[...]}. An empty array gives [].
	 */
	private static String buildUploadData(Calendar date, int[] steps) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(
				"{\"data\":[[\"%d-%d-%d %02d:%02d:%02d.000000\",[",
				date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
				date.get(Calendar.DAY_OF_MONTH),
				date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE),
				date.get(Calendar.SECOND)));
		// A comma goes before every element except the first, so the list never has a trailing
		// separator.
		for (int i = 0; i < steps.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(steps[i]);
		}
		sb.append("]]]}");
		return sb.toString();
	}

	public static void uploadSportData(String bracelet_id, Calendar date,
			int[] steps, JsonHttpResponseHandler responseHandler) {
		RequestParams rps = new RequestParams(AUTH_TOKEN, authToken);
		bracelet_id = "0";// the passed bracelet id is ignored, "0" is always sent
		rps.put(BRACELET, bracelet_id);
		Log.v("ImuClient", "bracelet_id" + bracelet_id);
		// The timestamp comes from the date passed in, not from the current time.
		String uploadData = buildUploadData(date, steps);
		rps.put(PEDOMETER_DATA, uploadData);
		Log.v("ImuClient", "buildUploadData:  " + uploadData);
		post("bracelet/upload.json", rps, responseHandler);
	}

	public static void uploadSleepSettings(SleepData sleepData,
			JsonHttpResponseHandler responseHandler) {
		RequestParams rps = new RequestParams(AUTH_TOKEN, authToken);
		Calendar cal = Calendar.getInstance();
		// sleepData.date is read as epoch milliseconds in the device's default time zone, and only
		// the calendar day is sent.
		cal.setTimeInMillis(sleepData.date);
		rps.put(VALID_DATE, String.format("%d-%d-%d",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH)));
		// Sleep and wake times are sent as HH:MM:00, so the seconds are always zero.
		rps.put(SLEEP, String.format("%02d:%02d:00", sleepData.sleepHour,
				sleepData.sleepMinute));
		rps.put(WAKE, String.format("%02d:%02d:00", sleepData.wakeHour,
				sleepData.wakeMinute));
		post("account/sleep_setting.json", rps, responseHandler);
	}

	/**
	 * Returns true only when status is exactly "OK". A missing or non-string status gives false
	 * and logs nothing.
	 */
	public static boolean analyzeResult(JSONObject data) {
		String status;
		boolean ok = false;
		try {
			status = data.getString("status");
			ok = status.equals("OK");
		} catch (JSONException e) {
		}
		return ok;
	}

	/**
	 * Maps each known error_code to its message id. An unknown code, or a missing or non-integer
	 * error_code, returns -1.
	 */
	public static int getErrorStringId(JSONObject data) {
		int errorStringId = -1;
		try {
			int error_code = data.getInt("error_code");
			switch (error_code) {
			case 0:
				errorStringId = R.string.err_param;
				break;
			case 100:
				errorStringId = R.string.err_verify_code;
				break;
			case 200:
				errorStringId = R.string.err_permission;
				break;
			case 301:
				errorStringId = R.string.err_email_exist;
				break;
			case 302:
				errorStringId = R.string.err_email_not_exist;
				break;
			case 303:
				errorStringId = R.string.err_invalid_login;
				break;
			case 400:
				errorStringId = R.string.err_misc;
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorStringId;
	}

	public static String getAuthToken(JSONObject data) {
		// Returns an empty string when the token key is absent.
		String token = "";
		try {
			token = data.getString(AUTH_TOKEN);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return token;
	}

	public static String getUserId(JSONObject data) {
		String id = "";
		try {
			// The id sits inside the user object. If either the object or the id is missing, the
			// result is "".
			JSONObject usr = data.getJSONObject(USER);
			id = usr.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Returns null only when there is no user object. Otherwise each field is read in its own try
	 * block, so one bad field does not stop the others.
	 */
	public static Person getPersonalInfo(JSONObject data) {
		Person person = null;
		JSONObject user;
		try {
			user = data.getJSONObject(USER);
			person = new Person();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// The log call reads the field first, so a missing field throws here and the fallback
			// below applies before any assignment.
			Log.v("ddd", "name:" + user.getString("name"));
			person.name = user.getString("name");
			// A "null" string, which a JSON null also yields through getString, becomes Java null.
			// A missing field becomes an empty string instead.
			if (null == person.name || "null".equalsIgnoreCase(person.name)) {
				person.name = null;
			}
		} catch (Exception e) {
			person.name = "";
		}
		try {
			Log.v("ddd", "gender:" + user.getInt("gender"));
			person.gender = user.getInt("gender");
		} catch (Exception e) {
			// Gender falls back to 0 when it is missing or not an integer.
			person.gender = 0;
		}
		try {
			Log.v("ddd", "age:" + user.getInt("age"));
			person.age = user.getInt("age");
		} catch (Exception e) {
			// The numeric fields fall back to -1, the same marker that updateUserInformation sends
			// as an empty value.
			person.age = -1;
		}
		try {
			Log.v("ddd", "height:" + user.getInt("height"));
			person.height = user.getInt("height");
		} catch (Exception e) {
			person.height = -1;
		}
		try {
			Log.v("ddd", "weight:" + user.getInt("weight"));
			person.weight = user.getInt("weight");
		} catch (Exception e) {
			person.weight = -1;
		}

		try {
			Log.v("ddd", "email:" + user.getString("email"));
			// Email, city and district follow the same null and empty rules as name.
			person.email = user.getString("email");
			if (null == person.email
					|| "null".equalsIgnoreCase(person.email)) {
				person.email = null;
			}
		} catch (Exception e) {
			person.email = "";
		}
		try {
			Log.v("ddd", "city:" + user.getString("city"));
			person.city = user.getString("city");
			if (null == person.city
					|| "null".equalsIgnoreCase(person.city)) {
				person.city = null;
			}
		} catch (Exception e) {
			person.city = "";
		}
		try {
			Log.v("ddd", "district:" + user.getString("district"));
			person.district = user.getString("district");
			if (null == person.district
					|| "null".equalsIgnoreCase(person.district)) {
				person.district = null;
			}
		} catch (Exception e) {
			person.district = "";
		}
		return person;
	}
}
