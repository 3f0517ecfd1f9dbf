/*
 * Loads, saves and clears one Person in the private preferences file TABLE_PERSON. The load
 * defaults match the field initialisers, so a person never saved reads back the same as new
 * Person().
 */
package com.ixdenix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * The user's personal data, kept in its own preferences file. gender is 0 for male and 1 for
 * female; -1 means unknown for age, height and weight.
 */
public class Person {
	private static final String TABLE_PERSON = "ImuPerson";

	public String name = "";
	public String email = "";
	public String city = "";
	public String district = "";
	public int gender = 0;
	public int age = -1;
	public int height = -1;
	public int weight = -1;

	public Person() {
	}

	/**
	 * Each call reads the file afresh and returns a new object; changes to it are kept only after
	 * saveToPreference.
	 */
	public static Person getPersonFromPreference(Context context) {
		SharedPreferences pref = context.getSharedPreferences(TABLE_PERSON, Context.MODE_PRIVATE);
		Person person = new Person();
		person.name = pref.getString("name", "");
		person.email = pref.getString("email", "");
		person.city = pref.getString("city", "");
		person.district = pref.getString("district", "");
		person.gender = pref.getInt("gender", 0);
		person.age = pref.getInt("age", -1);
		person.height = pref.getInt("height", -1);
		person.weight = pref.getInt("weight", -1);
		return person;
	}

	public void saveToPreference(Context context) {
		SharedPreferences pref = context.getSharedPreferences(TABLE_PERSON, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("name", name);
		editor.putString("email", email);
		editor.putString("city", city);
		editor.putString("district", district);
		editor.putInt("gender", gender);
		editor.putInt("age", age);
		editor.putInt("height", height);
		editor.putInt("weight", weight);
		// commit writes synchronously, so the data is stored when this returns.
		editor.commit();
	}

	/**
	 * Removes every key in the file; the fields of this object keep their values.
	 */
	public void clearPreference(Context context) {
		SharedPreferences pref = context.getSharedPreferences(TABLE_PERSON, Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}
}
