/*
 * Shows the Bluetooth devices found during a scan, with a scanning indicator, and passes the
 * tapped device to a ConnectListener. The host drives it through founDevice, clearDevice and
 * setStatusSearching. These calls use views and the adapter made in onCreateView, so that method
 * must have run first. deviceData is one list shared by the fragment and the adapter.
 */
package com.ixdenix.bracelet.register;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixdenix.bracelet.R;
import com.ixdenix.util.util;
import com.ixdenix.widget.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements OnItemClickListener{
    public interface ConnectListener {
        void OnItemSelected(BluetoothDevice dev);
    }
    /**
     * getView builds a new CustomTextView on every call instead of reusing convertView. It shows
     * the device name centered in white, 50 dp tall.
     */
    class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {
        public DeviceAdapter(Context context, int textViewResourceId,
                List<BluetoothDevice> objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomTextView txt = new CustomTextView(getContext());
            // Reads the fragment's own list, which is the same list given to the super
            // constructor.
            BluetoothDevice dev = deviceData.get(position);
            txt.setText(dev.getName());
            txt.setTextSize(util.sp2px(getContext(), 12));
            txt.setTextColor(Color.WHITE);
            txt.setGravity(Gravity.CENTER);
            txt.setHeight(util.dip2px(getContext(), 50));
            return txt;
        }

    }
    private ConnectListener mCallback = null;
    private View mRootView = null;
    private boolean mIsSeraching = false;
    private View topDivder;
    private ArrayList<BluetoothDevice> deviceData = new ArrayList<BluetoothDevice>();
    private DeviceAdapter adapter;

    /**
     * The image is looked up again on every call. While searching it gets the frame animation and
     * starts it; otherwise it shows a still frame.
     */
    private void update_search_img(){
        ImageView img = (ImageView)mRootView.findViewById(R.id.search_img);
        if (mIsSeraching){
            img.setBackgroundResource(R.animator.scaning);
            AnimationDrawable anim = (AnimationDrawable)img.getBackground();
            anim.start();
        }else{
            img.setBackgroundResource(R.drawable.scaning_1);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.search, null);
        update_search_img();
        topDivder = mRootView.findViewById(R.id.top_divder);
        // The divider stays hidden until the first new device is added.
        topDivder.setVisibility(View.INVISIBLE);
        ListView list = (ListView)mRootView.findViewById(R.id.search_device_list);
        // Passing deviceData makes the fragment and the adapter share the same list. Each change
        // to it is followed by notifyDataSetChanged.
        adapter = new DeviceAdapter(mRootView.getContext(), 0, deviceData);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return mRootView;
    }

    public void setConnectListener(ConnectListener listener){
        mCallback = listener;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The position maps straight into deviceData, because the adapter is backed by the same
        // list.
        mCallback.OnItemSelected(deviceData.get(position));
    }
    public void setStatusSearching(boolean searching){
        mIsSeraching = searching;
        update_search_img();
    }
    public void founDevice(BluetoothDevice dev){
        // skip devices already in the list
        for (BluetoothDevice d:deviceData){
            if (d.getAddress().equals(dev.getAddress()))
                return;
        }
        // Two devices with the same address count as one, so an address seen again leaves the list
        // and the divider unchanged.
        topDivder.setVisibility(View.VISIBLE);
        deviceData.add(dev);
        adapter.notifyDataSetChanged();
    }
    public void clearDevice(){
        // The divider stays visible after the list is cleared.
        deviceData.clear();
        adapter.notifyDataSetChanged();
    }
}
