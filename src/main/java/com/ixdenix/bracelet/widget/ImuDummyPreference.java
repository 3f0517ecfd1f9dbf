/*
 * A Preference with no behavior of its own beyond the base class, built from XML attributes.
 */
package com.ixdenix.bracelet.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class ImuDummyPreference extends Preference {

	public ImuDummyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
