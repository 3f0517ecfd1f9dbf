/*
 * An accessibility service that turns notification events into an app-internal broadcast carrying
 * the posting package's name. It configures itself once on connection to receive only
 * notification-state changes. PhoneEventListener registers for this broadcast action.
 */
package com.ixdenix.eventlistener;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class NotiService extends AccessibilityService {

	private boolean isInit = false;
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if(event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED){
			// Skips events with no attached notification, empty text (an empty text list prints as
			// "[]") or no package name.
			if (event.getParcelableData() != null && !event.getText().toString().equals("[]") && event.getPackageName() != null) {  
				Intent it = new Intent("com.ixdenix.notificationchanged");
				it.putExtra("package_name", event.getPackageName());
				// Limiting the broadcast to this app's package keeps other apps from receiving it.
				it.setPackage(getPackageName());
				sendBroadcast(it);
            	}
			
		}

	}

	@Override
	public void onInterrupt() {
		isInit = false;
	}
	
	@Override
	public void onServiceConnected() {
		// The flag keeps a reconnect from reapplying the settings; onInterrupt clears it so the
		// next connection reconfigures. The 2000 ms timeout throttles same-type events to at most
		// one delivery per two seconds.
		if (!isInit){
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
            info.notificationTimeout = 2000;
            this.setServiceInfo(info);
            isInit = true;
        }

	}


}
