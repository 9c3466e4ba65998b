/*
 * Turns screen and unlock broadcasts into calls on the app object. On screen on, the user is
 * reported present at once if the service is active on the lock screen or the keyguard is not
 * restricting input. Otherwise a sleeping notification is shown, and presence waits for
 * ACTION_USER_PRESENT, which acts only when the service is not active on the lock screen. Screen
 * off is always forwarded.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EyeBuddyBroadcastReceiver extends BroadcastReceiver {

	private final EyeBuddyApp mainApp;
	
	public EyeBuddyBroadcastReceiver(EyeBuddyApp inApp) {
		mainApp = inApp;
	}
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		mainApp.LogIt("EyeBuddyBroadcastReceiver.onReceive action = " + action);
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			if (mainApp.isServiceActiveOnLockScreen()) {
				mainApp.onUserPresent();
			}
			else {
				KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				mainApp.LogIt("EyeBuddyBroadcastReceiver.onReceive inRectrictedMode = " + 
					mKeyguardManager.inKeyguardRestrictedInputMode());
				if (!mKeyguardManager.inKeyguardRestrictedInputMode()) {
					mainApp.onUserPresent();
				}
				else {
					// screen is still locked: notify the user and wait for ACTION_USER_PRESENT
					String dueToAppBinding = mainApp.getString(R.string.due_to_app_binding);
					mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, dueToAppBinding);
				}
			}
		}
		// These are separate ifs rather than else branches; each broadcast carries one action, so
		// at most one of them matches.
		if (action.equals(Intent.ACTION_USER_PRESENT)) {
			if (!mainApp.isServiceActiveOnLockScreen()) {
				mainApp.onUserPresent();
			}
		}
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			mainApp.onScreenOff();
		}
	}

}
