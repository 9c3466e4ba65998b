/*
 * After the base setup runs, this points the app's main and preference screens at the paid
 * activity classes.
 */
package com.bratelix.android.eyebuddy.paid;

import com.bratelix.android.eyebuddy.v2.EyeBuddyApp;

public class EyeBuddy2PaidApp extends EyeBuddyApp {
	@Override
	public void onCreate() {
		super.onCreate();
		primaryActivityClass = EyeBuddy2PaidPrimary.class; 
		prefActivityClass    = EyeBuddy2PaidPreferenceActivity.class;
	}
}
