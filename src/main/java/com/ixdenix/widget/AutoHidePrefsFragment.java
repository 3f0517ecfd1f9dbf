/*
 * Hides and shows the top-level preferences that depend on a two-state preference, following that
 * parent's checked state. onCreateView records the top-level preferences once. onStart maps each
 * two-state parent to its dependents, registers this fragment as listener on every recorded
 * preference and applies the current states. onPreferenceChange then adds or removes a parent's
 * dependents whenever it gets a new boolean value, and onStop drops the map.
 */
package com.ixdenix.widget;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AutoHidePrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * Parent to dependents, rebuilt on each onStart and empty while stopped, so a change arriving
     * then finds no list and does nothing.
     */
    private Map<Preference,List<Preference>> mChildPrefs;
    private ArrayList<Preference> mAllChildPrefs;
    
    public AutoHidePrefsFragment()
    {
        mChildPrefs= new TreeMap<Preference,List<Preference>>();
        mAllChildPrefs= new ArrayList<Preference>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        
        ListView lv= (ListView)root.findViewById( android.R.id.list);
        lv.setDividerHeight( 0);
        lv.setPadding(0, 0, 0, 0);
        // Top-level preferences are listed once the first view exists, before onStart can remove
        // any. Removed ones are no longer on the screen, so this list is the only way back to them
        // and a view made again on this instance keeps it.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if ( mAllChildPrefs.isEmpty())
        {
            for( int i=0; i<preferenceScreen.getPreferenceCount(); i++)
            {
                mAllChildPrefs.add( preferenceScreen.getPreference( i));
            }
        }
        
        return root;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        
        // Cleared here too, so a parent never lists the same dependent twice.
        mChildPrefs.clear();
        for(int i=0; i<mAllChildPrefs.size(); i++)
        {
            Preference p= mAllChildPrefs.get(i);
            // Parents get the listeners as well, since their changes are what drive the hiding.
            p.setOnPreferenceChangeListener(this);
            p.setOnPreferenceClickListener(this);
            String dep_key= p.getDependency();
            Preference pdep= preferenceScreen.findPreference(dep_key);
            if ( ( pdep== null) || !(pdep instanceof TwoStatePreference))
            {// No dependency prop name or the dependency prop is not established.
                continue;
            }
            
            List<Preference> deplist= mChildPrefs.get( pdep);
            if ( deplist==null)
            {
                deplist= new LinkedList<Preference>();
                mChildPrefs.put(pdep, deplist);
            }
            deplist.add( p);
            
            // This runs after each dependent is added, so by the end of the loop each parent's
            // whole list matches its state. For example, an unchecked parent has removed every one
            // of its dependents from the screen.
            set_child_visible( preferenceScreen, pdep, ( ( TwoStatePreference)pdep).isChecked());
        }
    }

    @Override
    public void onStop()
    {
        mChildPrefs.clear();
        super.onStop();
    }
    
    /**
     * Adds each dependent of parent when show is true and removes it when false. A preference with
     * no dependents has no list and is ignored.
     */
    private void set_child_visible(PreferenceScreen ps, Preference parent, Boolean show)
    {
        List<Preference> list= mChildPrefs.get( parent);
        if ( list==null)
        {
            return;
        }
        
        for(Preference p : list)
        {
            if ( show)
            {
                ps.addPreference( p);
            }
            else
            {
                ps.removePreference( p);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if ( newValue instanceof Boolean)
        {
            // Only boolean values toggle dependents; other preference types pass through.
            set_child_visible( getPreferenceScreen(), preference, (Boolean)newValue);
        }
        
        // Returning true lets every new value be stored.
        return true;
    }



    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Every click is reported as handled, with nothing done here.
        return true;
    }

}
