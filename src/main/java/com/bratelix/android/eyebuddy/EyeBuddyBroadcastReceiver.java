package com.bratelix.android.eyebuddy;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The constructor takes the app object, so this receiver can only be registered in code, not
 * declared in the manifest.
 */
public class EyeBuddyBroadcastReceiver extends BroadcastReceiver {
	private final EyeBuddyApp mainApp;
	public EyeBuddyBroadcastReceiver(final EyeBuddyApp _mainApp) {
		mainApp = _mainApp;
	}

	@Override
	public void onReceive(Context context, Intent intent ) {

			String action = intent.getAction();
			mainApp.LogIt("EyeBuddyBroadcastReceiver.onReceive action = " + action);
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// When the service runs on the lock screen it starts at SCREEN_ON. USER_PRESENT is
				// then ignored below, so onUserPresent is not called twice.
				if (mainApp.isServiceActiveOnLockScreen()) {
					// No unlock needed: start right now.
					mainApp.onUserPresent();
				} else {
					// Unlock needed: defer start to moment after unlocking.
					KeyguardManager km = (KeyguardManager) mainApp.getSystemService(Context.KEYGUARD_SERVICE);	
					mainApp.LogIt("EyeBuddyBroadcastReceiver.onReceive inRectrictedMode = " + km.inKeyguardRestrictedInputMode());
					// The screen is on with no keyguard, so start at once.
					if (!km.inKeyguardRestrictedInputMode()) {
						// Keyguard is not shown: the user is already present.
						mainApp.onUserPresent();
					} else {
						// Keyguard is shown: show the standby notification until unlocking.
						mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, mainApp.getString(R.string.due_to_app_binding));
					}
				}
			}
			if (action.equals(Intent.ACTION_USER_PRESENT)  ) {
				// Otherwise the start waits for unlock.
				if (!mainApp.isServiceActiveOnLockScreen()) {
					mainApp.onUserPresent();
				}
			}
			// Each action is tested separately rather than with else-if, and only one can match a
			// given intent.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mainApp.onScreenOff();
			}
	}
}
