/*
 * Keeps the buddy running in the background: on creation it registers the app's receiver and may
 * start the worker thread, and on destruction it stops both and removes its notification. Notify
 * mode decides whether it runs in the foreground with a prepared notification or just posts an
 * ordinary one. The work itself lives in EyeBuddyApp; this service only orders those calls across
 * its lifecycle.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

public class EyeBuddyService extends Service {
    public boolean isForeground = false;
    private Notification notification;
    private final EyeBuddyServiceBinder binder = new EyeBuddyServiceBinder();

    public class EyeBuddyServiceBinder extends Binder {
        public EyeBuddyService getService() {
            return EyeBuddyService.this;
        }
    }

    private final EyeBuddyApp getMainApp() {
        return (EyeBuddyApp) this.getApplication();
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        final EyeBuddyApp mainApp = this.getMainApp();
        PowerManager pm = (PowerManager) mainApp.getSystemService(Context.POWER_SERVICE);
        // The thread starts now only if the screen is on and the app reports no preview running; a
        // missing PowerManager also means no start.
        boolean wantToStart = pm != null && pm.isScreenOn() && !mainApp.isPreviewIsRunning();
        mainApp.LogIt("EyeBuddyService.onCreate: previewIsRunning = " + mainApp.isPreviewIsRunning() + ", startThreadNow = " + wantToStart);

        this.isForeground = (mainApp.getNotifyMode() == EyeBuddyApp.NOTIFY_MODE_ALWAYS_WHEN_ACTIVE);
        if (this.isForeground)
            this.notification = mainApp.createNotification(EyeBuddyApp.NOTIFY_CAT_SLEEPING, null, 0L);
        else
            mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_SLEEPING, null);

        if (!mainApp.isPreviewIsRunning())
            mainApp.registerBuddyReceiver();

        if (wantToStart)
            mainApp.startBuddyThread(false);
    }

    public int onStartCommand(Intent intent, int flags, final int startId) {
        final EyeBuddyApp mainApp = this.getMainApp();
        mainApp.LogIt("EyeBuddyService.onStartCommand");
        // A START_STICKY restart by the system arrives with a null intent, which is recorded on
        // the app as a restart.
        if (intent == null) {
            mainApp.setServiceRestarted(true);
        }

        // startForeground runs on every start command, using the notification built in onCreate.
        if (this.isForeground && this.notification != null) {
            this.startForeground(EyeBuddyApp.NOTIFICATION_ID, this.notification);
            mainApp.notifyVisible = true;
        }
        return START_STICKY;
    }

    public void onDestroy() {
        final EyeBuddyApp mainApp = this.getMainApp();
        mainApp.LogIt("EyeBuddyService.onDestroy");
        mainApp.stopBuddyThread(false, null);
        mainApp.unregisterBuddyReceiver();

        // Clears whichever kind of notification onCreate set up.
        if (this.isForeground) {
            this.stopForeground(true);
            mainApp.notifyVisible = false;
        } else
            mainApp.cancelNotify();
    }
}
