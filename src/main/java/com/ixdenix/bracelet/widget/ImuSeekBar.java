/*
 * A SeekBar whose thumb and progress track are set from this app's drawables, whichever
 * constructor creates it.
 */
package com.ixdenix.bracelet.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.ixdenix.bracelet.R;

public class ImuSeekBar extends SeekBar {

    public ImuSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ImuSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImuSeekBar(Context context) {
        super(context);
        init(context);
    }

    /**
     * Runs after the superclass constructor, so it replaces any thumb or progress drawable given
     * in XML or a style.
     */
    private void init(Context context) {
        final Resources res = context.getResources();
        setThumb(res.getDrawable(R.drawable.imu_seekbar_thumb));
        setProgressDrawable(res.getDrawable(R.drawable.imu_seekbar_progress));
    }
}
