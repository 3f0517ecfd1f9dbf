/*
 * A check box in a group of mutually exclusive ones: clicking it always checks it and unchecks
 * every box linked to it.
 */
package com.ixdenix.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

public class MutexCheckBoxPreference extends CheckBoxPreference
{
    private ArrayList<MutexCheckBoxPreference> mMutexArray;
    
    public MutexCheckBoxPreference(Context context)
    {
        super(context);
        mMutexArray=new ArrayList<MutexCheckBoxPreference>();
    }

    public MutexCheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mMutexArray=new ArrayList<MutexCheckBoxPreference>();
    }

    public MutexCheckBoxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mMutexArray=new ArrayList<MutexCheckBoxPreference>();
    }
    
    /**
     * Links the two boxes in both directions. The identity check ends the mutual call, because the
     * reverse call finds this box already listed and returns.
     */
    public void AddMutexCheckBox(MutexCheckBoxPreference mutexcheckbox)
    {
        for(int i=0; i<mMutexArray.size(); i++)
        {
            if ( mutexcheckbox== mMutexArray.get( i))
            {
                return;
            }
        }
        mMutexArray.add(mutexcheckbox);
        mutexcheckbox.AddMutexCheckBox( this);
    }
    
    @Override
    public void onClick()
    {
        // A click never unchecks. The partners below are cleared whether or not the change
        // listener accepts true.
        setChecked( true);
        if ( callChangeListener( true))
        {
            persistBoolean( true);
        }
        for(int i=0; i<mMutexArray.size(); i++)
        {
            mMutexArray.get( i).setChecked( false);
        }
    }
}
