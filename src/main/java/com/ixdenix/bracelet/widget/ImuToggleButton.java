/*
 * A toggle button that blanks its caption, on-text and off-text from every constructor, so neither
 * state shows any text.
 */
package com.ixdenix.bracelet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ImuToggleButton extends ToggleButton {

	public ImuToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ImuToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImuToggleButton(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Each of the three constructors calls this after the superclass has applied any XML
	 * attributes, so captions set in layouts are overwritten.
	 */
	private void init() {
        setText("");
        setTextOn("");
        setTextOff("");
	}
}
