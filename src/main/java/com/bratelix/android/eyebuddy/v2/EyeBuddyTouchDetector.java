/*
 * Detects user touches through a tiny system overlay view whose listener records the time of each
 * touch. setDetectorEnabled adds or removes the overlay; while enabled, each touch sets a flag,
 * stores elapsedRealtime, optionally posts a notification and calls a registered callback. A
 * polling caller reads the touch once with checkTouch, which clears the flag. All state is guarded
 * by this object's lock, and window changes are posted to the main thread.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class EyeBuddyTouchDetector implements View.OnTouchListener {
    private final EyeBuddyApp mainApp;
    private final View touchView;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams touchViewParams;
    private boolean touchViewVisible = false;
    private boolean gotTouch = false;
    private long touchTime = 0L;

    public interface DetectorTouchCallback {
        public void onDetectorTouch();
    }

    public EyeBuddyTouchDetector(EyeBuddyApp newMainApp) {
        this.mainApp = newMainApp;
        this.touchView = new View(newMainApp);
        this.touchView.setOnTouchListener(this);
        this.windowManager = (WindowManager) this.mainApp.getSystemService(Context.WINDOW_SERVICE);
        // A 10 by 10 pixel translucent overlay pinned to the top-left corner; the flags keep it
        // from taking focus or blocking touches meant for other windows while asking to be told
        // about touches outside it.
        this.touchViewParams = new WindowManager.LayoutParams(
                10, 10,
                LayoutParams.TYPE_SYSTEM_ALERT,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        this.touchViewParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    private boolean notifyEnabled = false;
    private boolean detectorEnabled = false;
    private DetectorTouchCallback detectorTouchCallback = null;

    /**
     * Any real change clears the last touch, so a touch from before the switch is never reported
     * after it.
     */
    public synchronized void setDetectorEnabled(final boolean newEnabled) {
        if (newEnabled != this.detectorEnabled) {
            this.detectorEnabled = newEnabled;
            this.clearTouch();
            if (newEnabled)
                this.showTouchView();
            else
                this.hideTouchView();
        }
    }

    public synchronized void setNotifyEnabled(final boolean newEnabled) {
        if (newEnabled != this.notifyEnabled) {
            this.notifyEnabled = newEnabled;
        }
    }

    public synchronized boolean isNotifyEnabled() {
        return this.notifyEnabled;
    }

    private synchronized void showTouchView() {
        if (this.touchViewVisible || this.windowManager == null)
            return;
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            // The flag flips at once under the lock while addView is queued for the main thread,
            // so repeated calls before it runs do not queue a second add.
            this.touchViewVisible = true;
            Handler mainHandler = new Handler(mainLooper);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    windowManager.addView(touchView, touchViewParams);
                }
            });
        }
    }

    private synchronized void hideTouchView() {
        if (!this.touchViewVisible || this.windowManager == null)
            return;
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            // Same pattern for removal; removeViewImmediate also runs on the main thread.
            this.touchViewVisible = false;
            Handler mainHandler = new Handler(mainLooper);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    windowManager.removeViewImmediate(touchView);
                }
            });
        }
    }

    private synchronized void onTouch() {
        mainApp.LogIt("EyeBuddyTouchDetector.onTouch(), detectorEnabled = " + this.detectorEnabled + ", notifyEnabled = "
                + this.notifyEnabled + ", detectorTouchCallback " + ((this.detectorTouchCallback == null) ? "null" : "not null"));
        // Touches while disabled are ignored entirely. The callback runs while this object's lock
        // is held.
        if (this.detectorEnabled) {
            this.gotTouch = true;
            this.touchTime = SystemClock.elapsedRealtime();
            if (this.notifyEnabled)
                mainApp.showNotify(EyeBuddyApp.NOTIFY_CAT_TOUCH_DETECTED, null);
            if (this.detectorTouchCallback != null)
                this.detectorTouchCallback.onDetectorTouch();
        }
    }

    /**
     * Returns the time of the last touch once, then 0 until another touch arrives; also 0 while
     * disabled.
     */
    public synchronized long checkTouch() {
        long result = 0L;
        if (this.detectorEnabled && this.gotTouch) {
            this.gotTouch = false;
            result = this.touchTime;
        }
        return result;
    }

    public synchronized void clearTouch() {
        this.gotTouch = false;
        this.touchTime = 0L;
    }

    public synchronized void setDetectorTouchCallback(final DetectorTouchCallback newCallback) {
        this.detectorTouchCallback = newCallback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mainApp.LogIt("onTouch(), v = " + v + ",event = " + event);
        this.onTouch();
        // Returning false leaves the event unconsumed.
        return false;
    }
}
