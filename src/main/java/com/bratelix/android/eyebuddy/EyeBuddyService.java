/*
 * Unbound sticky service that keeps the detector running in the background. onCreate shows the
 * sleeping notification, registers the app's receiver unless the preview is running, and starts
 * the detector thread at once if the screen is already on. onDestroy stops the thread, unregisters
 * the receiver and cancels the notification.
 */
package com.bratelix.android.eyebuddy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class EyeBuddyService extends Service {

	private final EyeBuddyApp getMainApp()
	{
		return (EyeBuddyApp)getApplication();
	}
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so clients cannot bind to the service.
		return null;
	}
	
	
	@Override
	public void onCreate()
	{
    	EyeBuddyApp mainApp = getMainApp();
    	mainApp.LogIt("EyeBuddyService.onCreate");

    	// try to start thread if screen is on and thread not started
    	boolean startThreadNow = false;
    	
    	PowerManager powerMgr = (PowerManager)mainApp.getSystemService(POWER_SERVICE);
    	if (powerMgr != null) {
    		// The thread starts immediately only when the screen is on and the preview activity
    		// does not already own it; if the power service is missing, the thread is not started
    		// here.
    		startThreadNow = powerMgr.isScreenOn() && !mainApp.isPreviewIsRunning(); 
    	}
    	mainApp.LogIt("EyeBuddyService.onCreate: previewIsRunning = "+mainApp.isPreviewIsRunning()+", startThreadNow = "+startThreadNow);
    	
		mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, null);

		// register receiver for screen on events
    	if (!mainApp.isPreviewIsRunning()) {
    		mainApp.registerBuddyReceiver();
    	}
    	
    	// start thread 
		if (startThreadNow) {
			mainApp.startBuddyThread(false);
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	EyeBuddyApp mainApp = getMainApp();
    	mainApp.LogIt("EyeBuddyService.onStartCommand");
    	
		// a null intent means the service was restarted by the system
		if (intent == null) {
	    	mainApp.setServiceRestarted(true);
       	}
		
	    // START_STICKY lets the system recreate the service and call this again with a null
	    // intent, which is the case recorded above.
	    return START_STICKY; 
	}
	

	@Override
	public void onDestroy()
	{
    	EyeBuddyApp mainApp = getMainApp();
    	mainApp.LogIt("EyeBuddyService.onDestroy");

    	// The thread is stopped before the receiver is removed and the notification cancelled.
    	mainApp.stopBuddyThread(false, null);
    	mainApp.unregisterBuddyReceiver();
		mainApp.cancelNotify();	
	}
	
}
