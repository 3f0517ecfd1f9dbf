/*
 * Provides a shared title-less activity frame whose layout holds a content slot and left, middle
 * and right navigation controls. Subclasses call setCustomContentView to inflate their own layout
 * into the slot, then the setup methods to show or hide each navigator and attach its click
 * handler. All of these look views up in the base layout, so they work only after onCreate has set
 * it.
 */
package com.ixdenix.bracelet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.base);
	}

	public void setCustomContentView(int layouyResId) {
		FrameLayout mContent = (FrameLayout) findViewById(R.id.custom_content);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no parent given, layout attributes on the child's root view are not applied before
		// it is added to the frame.
		View customView = inflater.inflate(layouyResId, null);
		mContent.addView(customView);
	}

	private void setupIconNavigator(int id, boolean visible, int resId,
			View.OnClickListener listener) {
		ImageView btn = (ImageView) findViewById(id);
		if (visible) {
			btn.setVisibility(View.VISIBLE);
			btn.setImageResource(resId);
			btn.setOnClickListener(listener);
		} else {
			// INVISIBLE rather than GONE keeps the button's space, so the rest of the bar does not
			// shift.
			btn.setVisibility(View.INVISIBLE);
		}
	}

	public void setupLeftNavigator(boolean visible, int resId,
			View.OnClickListener listener) {
		setupIconNavigator(R.id.nav_left, visible, resId, listener);
	}

	public void setupMiddleNavigator(boolean visible, int imgId, int enTextId,
			int zhTextId, View.OnClickListener listener) {
		View root = findViewById(R.id.nav_center);
		if (visible) {
			root.setOnClickListener(listener);

			ImageView icon = (ImageView) findViewById(R.id.nav_center_icon);
			TextView tv_e = (TextView) findViewById(R.id.nav_center_text_en);
			TextView tv_c = (TextView) findViewById(R.id.nav_center_text_zh);

			// A resource id of 0 means nothing to show, so that part is removed with GONE instead
			// of being set.
			if (imgId != 0) {
				icon.setImageResource(imgId);
			} else {
				icon.setVisibility(View.GONE);
			}

			if (enTextId != 0) {
				tv_e.setText(enTextId);
			} else {
				tv_e.setVisibility(View.GONE);
			}

			if (zhTextId != 0) {
				tv_c.setText(zhTextId);
			} else {
				tv_c.setVisibility(View.GONE);
			}
		} else {
			// Hiding the centre only changes the container's visibility and leaves its icon, texts
			// and listener as they were.
			root.setVisibility(View.INVISIBLE);
		}
	}

	public void setupRightNavigator(boolean visible, int resId,
			View.OnClickListener listener) {
		setupIconNavigator(R.id.nav_right, visible, resId, listener);
	}

	public void setBackground(int resId) {
		findViewById(android.R.id.content).setBackgroundResource(resId);
	}
}
