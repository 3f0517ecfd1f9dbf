package com.ixdenix.widget;

import android.content.Context;
import android.util.AttributeSet;

/* TimeSeekBarPreference
 *    Special SeekBarPreference for time setup, each pos step representing 15 minutes
 */
public class TimeSeekBarPreference extends SeekBarPreference {

	public TimeSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected String Pos2Text(int pos, int max)
	{
		// Four steps per hour: pos 37 gives 9 hours and 1*15 minutes, "09:15".
		int time_hour = pos / 4;
		int time_min = (pos % 4)*15;
		return String.format("%02d:%02d", time_hour, time_min);
	}
}
