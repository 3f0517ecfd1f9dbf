/*
 * Applies the asset font when the useCustomFont attribute is set, loading it once into sTypeface,
 * which every instance shares.
 */
package com.ixdenix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixdenix.bracelet.R;

/**
 * TextView that takes the font in assets when custom:useCustomFont is true.
 */
public class CustomTextView extends TextView {
	private static final String FONT_FILE = "DejaVuSans.ttf";
	private static Typeface sTypeface;

	/**
	 * Reads no attributes, so a view made in code keeps the default font.
	 */
	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom, 0, 0);
		try {
			if (array.getBoolean(R.styleable.custom_useCustomFont, false)) {
				// Only the first view with the custom font loads the file; later views reuse it.
				if (sTypeface == null) {
					sTypeface = Typeface.createFromAsset(context.getAssets(), FONT_FILE);
				}
				setTypeface(sTypeface);
			}
		} finally {
			// In finally, so the TypedArray is released even if loading the font throws.
			array.recycle();
		}
	}
}
