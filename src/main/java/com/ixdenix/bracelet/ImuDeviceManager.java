/*
 * Keeps the paired device's numeric id and address in memory and saves them through Config as one
 * string of the form id_address, which the constructor reads back.
 */
package com.ixdenix.bracelet;

import android.content.Context;

import com.ixdenix.util.Config;

public class ImuDeviceManager {
	private Config mConfig;
	private Context mContext;
	public long mId = 0;
	public String mAddress = "";

	public ImuDeviceManager(Context context) {
		mContext = context;
		mConfig = new Config(mContext);
		InitLoad();
	}

	private void InitLoad() {
		String str = mConfig.getDeviceDetail();
		if (!"".equals(str)) {
			// A limit of -1 keeps trailing empty fields, so a stored "5_" splits into "5" and ""
			// instead of a single element.
			String[] tmp = str.split("_", -1);
			mId = Long.parseLong(tmp[0]);
			mAddress = tmp[1];
		}

	}

	public void removeDevice() {
		mId = 0;
		mAddress = "";
		mConfig.setDeviceDetail("");
	}

	public void saveDevice() {
		// An id of 0 with an empty address counts as no device and is stored as an empty string.
		if (mId == 0 && "".equals(mAddress)) {
			mConfig.setDeviceDetail("");
		} else {
			mConfig.setDeviceDetail(mId + "_" + mAddress);
		}
	}
}
