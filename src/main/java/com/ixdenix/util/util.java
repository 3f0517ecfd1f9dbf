package com.ixdenix.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import java.math.BigDecimal;
import java.util.Calendar;

public class util {

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}

	/**
	 * A new calendar on the same date as cal, at 00:00:00.000; cal itself is left as it is.
	 */
	public static Calendar getCustomCalendar(Calendar cal) {
		Calendar day = (Calendar) cal.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	public static String formatFloat(float value, int decimals) {
		return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * The largest text size at which text fits in a box of maxW by maxH pixels.
	 */
	public static float getTextSize(String text, float maxW, float maxH, Paint paint) {
		Paint p = new Paint(paint);
		float size = 1;
		while (true) {
			p.setTextSize(size + 1);
			Rect bounds = getTextBounds(text, p);
			if (p.measureText(text) > maxW || bounds.height() > maxH) {
				break;
			}
			size++;
		}
		return size;
	}

	public static Rect getTextBounds(String text, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}
}
