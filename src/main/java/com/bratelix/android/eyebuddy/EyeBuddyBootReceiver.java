package com.bratelix.android.eyebuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EyeBuddyBootReceiver extends BroadcastReceiver {

	/**
	 * After boot completion starts the service if the user enabled it and
	 * the device has a front camera.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// MODE_MULTI_PROCESS reloads the file, so a value written by another process is seen.
			SharedPreferences prefs = context.getSharedPreferences("EyeBuddyPreferences",
					Context.MODE_MULTI_PROCESS);
			// The flag is stored as an int. Only 1 means enabled, and a missing key reads as 0.
			boolean serviceEnabled = (prefs.getInt("EyeBuddyServiceEnabled", 0) == 1);
			// -1 from getFrontCameraId means no front camera, and then the service is not started.
			if (serviceEnabled && (EyeBuddyApp.getFrontCameraId() != -1)) {
				context.startService(new Intent(context, getServiceClass()));
			}
		}
	}

	/**
	 * The service class to start; subclasses may override this method to
	 * return another service class.
	 * 
	 * @return EyeBuddyService class object.
	 */
	protected Class<?> getServiceClass() {
		return com.bratelix.android.eyebuddy.v2.EyeBuddyService.class; // the service of the app's main screen
	}

}
