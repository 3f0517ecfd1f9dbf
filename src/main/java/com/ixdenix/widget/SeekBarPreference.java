/*
 * An integer preference picked on a seek bar, with the value shown as text beside it. Dragging
 * updates the label at once. The value is stored only when the touch ends, and a change listener
 * can refuse it.
 */
package com.ixdenix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdenix.bracelet.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
    protected SeekBar mSeekbar;
    protected TextView mValueTxt;
    protected int mPos;
    /**
     * The bar's upper bound, taken from custom:maxValue, or 100 when unset.
     */
    protected int mMaxValue;
    
    @Override
    protected void onBindView(View view) 
    {
        super.onBindView(view);
        mSeekbar=(SeekBar)view.findViewById( R.id.SeekBarPreference_SeekBar);
        mSeekbar.setOnSeekBarChangeListener( this);
        mSeekbar.setMax( mMaxValue);
        mSeekbar.setProgress( mPos);
        mValueTxt=(TextView)view.findViewById( R.id.SeekBarPreference_ValueShow);
        mValueTxt.setText( Pos2Text( mPos, mSeekbar.getMax()));
    }

    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a= context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom,
                0, 0);
        mMaxValue= a.getInt( R.styleable.custom_maxValue, 100);
        a.recycle();
    }
    
    /**
     * Label for a bar position. The base ignores max and returns pos as digits, so 42 becomes
     * "42".
     */
    protected String Pos2Text(int pos, int max)
    {
        return String.valueOf( pos);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if ( mValueTxt!=null)
        {
            mValueTxt.setText( Pos2Text( progress, seekBar.getMax()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        int val= seekBar.getProgress();
        // Only a released value that differs is committed. If the listener refuses it, the bar and
        // label go back to the stored position.
        if ( mPos!= val)
        {
            if ( callChangeListener( val))
            {
                mPos=val;
                persistInt( mPos);
            } else 
            {
                seekBar.setProgress( mPos);
                mValueTxt.setText( Pos2Text( mPos, mSeekbar.getMax()));
            }
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index)
    {
        return typedArray.getInteger(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        if (restorePersistedValue) 
        {
            // The current mPos, 0 on first use, is the fallback when nothing is stored.
            mPos = this.getPersistedInt(mPos);
        } else 
        {
            mPos = (Integer)defaultValue;
            // Stored at once, so the next restore reads it back.
            persistInt(mPos);
        }
    }
}
