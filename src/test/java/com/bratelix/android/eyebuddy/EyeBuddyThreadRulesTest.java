/*
 * Checks the rules under the background buddy thread directly through EyeBuddyApp, without the UI.
 * setUp gives the device a front camera, a 300 ms scan interval and a face frame. It also installs
 * a main-looper Handler that records every state message code the thread sends into messages.
 * waitFor then runs the host until a given code has arrived. Each test starts the thread itself,
 * or the service through the host. It then checks the state codes, the notification text, the wake
 * lock or whether the thread is running. tearDown stops the thread after every test.
 */
package com.bratelix.android.eyebuddy;

import static com.bratelix.android.eyebuddy.EyeBuddyServiceJobTest.notificationText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.bratelix.android.eyebuddy.v2.EyeBuddyApp;
import com.bratelix.android.eyebuddy.v2.EyeBuddyFragmentService;
import com.bratelix.android.eyebuddy.v2.EyeBuddyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The rules under the background job: tick outcomes, notify modes, proximity, errors, screen. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddyThreadRulesTest {
	private final EyeBuddyHost host = new EyeBuddyHost();
	/**
	 * Synchronized because the callback appends while the test polls it. Codes are only appended,
	 * in arrival order, so index 0 is the first state the thread reported and contains still sees
	 * old codes until clear is called.
	 */
	private final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
	private EyeBuddyApp app;

	@Before
	public void setUp() throws Exception {
		EyeBuddyHost.frontCamera(true);
		app = EyeBuddyHost.app();
		app.setFaceScanInterval(300);
		// The callback returns the boolean from add, which is true, so the Handler treats each
		// message as handled.
		app.setBuddyThreadStateCallback(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
		host.frame = TestFrames.load("face", 90);
	}

	@After
	public void tearDown() {
		app.stopBuddyThread(false, null);
	}

	/**
	 * Fakes the foreground task list as one task whose top activity sits in the given package, so
	 * that a bind record for that package matches.
	 */
	private void topTask(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Returns false if the code has not arrived within timeout ms. A code received before the call
	 * counts as well, unless messages was cleared.
	 */
	private boolean waitFor(int message, long timeout) throws Exception {
		return host.runUntil(() -> messages.contains(message), timeout);
	}

	@Test
	public void tickOutcomesShowTheirStateWithoutScanning() throws Exception {
		// A sleeping-mode record for the package made top below turns the tick into a SLEEP report
		// with no scan.
		EyeBuddyAppBindRecord reader = new EyeBuddyAppBindRecord("com.example.reader", EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		app.getAppBindRecords().add(reader);
		topTask("com.example.reader");
		app.startBuddyThread(false);
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_SLEEP, 3000));
		assertEquals("Service is sleeping (due to app binding).", notificationText());

		// The mode is changed on the live record without restarting the thread. The next tick
		// picks it up, holds the screen with a wake lock and reports SUN, and no BEGIN_SCAN
		// appears at any point.
		reader.setRecordMode(EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON);
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_SUN, 3000));
		assertEquals("Service is holding the screen on", notificationText());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(messages.contains(EyeBuddyFragmentService.CB_MSG_BEGIN_SCAN));

		// a touch since the last tick keeps the screen on in place of a scan
		app.getAppBindRecords().remove(reader);
		// The record is removed so that ticks no longer hold the screen, and the touch detector is
		// switched off and on. The loop then idles for up to 2 seconds of uptime until the window
		// manager holds a view that is not a SurfaceView; that view is the one touched below.
		app.setTouchDetectorEnabled(false);
		app.setTouchDetectorEnabled(true);
		View touchView = null;
		long end = SystemClock.uptimeMillis() + 2000;
		while (touchView == null && SystemClock.uptimeMillis() < end) {
			EyeBuddyHost.idle();
			for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
				if (!(view instanceof SurfaceView)) touchView = view;
		}
		// If the loop found no view, touchView is still null and this line throws. ACTION_OUTSIDE
		// at time 0 and position 0,0 is enough for the overlay to count a touch.
		touchView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_TOUCH_DETECTED, 3000));
		assertEquals("Service is active, touch detected", notificationText());
	}

	@Test
	public void stateMessagesAndTheWaitStage() throws Exception {
		app.startBuddyThread(false);
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_FACE_DETECTED, 8000));
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_BEGIN_WAIT, 2000));
		// The first state the thread reports must be BEGIN_SCAN, before any face or wait code.
		assertEquals(EyeBuddyFragmentService.CB_MSG_BEGIN_SCAN, (int) messages.get(0));
		// With a 60 second interval and the list cleared, the next wait lasts long enough to read
		// the stage, the wait time and a start time less than 60 s in the past.
		app.setFaceScanInterval(60000);
		messages.clear();
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_BEGIN_WAIT, 8000));
		assertEquals(14, app.getBuddyThreadRunStage());
		assertEquals(60000, app.getBuddyThreadMainWaitTime());
		assertTrue(SystemClock.elapsedRealtime() - app.getBuddyThreadMainWaitStartTime() < 60000);

		// Stopping in the middle of the long wait must end it at once: END_WAIT and then STOPPED,
		// each within 1 second rather than after the interval.
		app.stopBuddyThread(false, null);
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_END_WAIT, 1000));
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_STOPPED, 1000));
	}

	@Test
	public void aCoveredProximitySensorSkipsTheScan() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Adds a fake proximity sensor and the close-skip mode with threshold 1.0. The test waits
		// until the thread itself has registered as its listener, because an event sent earlier
		// would reach no listener. The reading 0 here leads to PROXY_CLOSED.
		shadowOf(sensors).addSensor(proximity);
		app.setSensorProxMode(EyeBuddyApp.PROX_MODE_CLOSE_SKIP, 1.0f);
		app.setBuddyServiceEnabled(true);
		app.startBuddyThread(false);
		assertTrue(host.runUntil(() -> shadowOf(sensors).hasListener(EyeBuddyHost.thread(), proximity), 2000));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_PROXY_CLOSED, 3000));
		assertEquals("Service is sleeping (due to proximity sensor).", notificationText());
		app.setSensorProxMode(EyeBuddyApp.PROX_MODE_CLOSE_NONE, 1.0f);
	}

	@Test
	public void aCameraWithoutFramesShowsAnError() throws Exception {
		// With no frame the camera delivers nothing. The thread then reports ERROR with the
		// no-frame text, and the 8 second wait leaves room for its timeout.
		host.frame = null;
		app.startBuddyThread(false);
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_ERROR, 8000));
		assertEquals("Service error: the camera sent no frame in time.", notificationText());
	}

	@Test
	public void notifyModes() throws Exception {
		// With the screen made non-interactive and the mode set to always-when-active, starting
		// the service still puts it in the foreground under the app's notification id.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		app.setNotifyMode(EyeBuddyApp.NOTIFY_MODE_ALWAYS_WHEN_ACTIVE);
		EyeBuddyService service = host.startService();
		assertTrue(service.isForeground);
		assertEquals(EyeBuddyApp.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
		host.stopService();

		// In only-when-enabled mode, starting the service posts nothing until showNotify is called
		// for a category. Switching to never removes the posted notification at once, yet an
		// explicit error call still shows its message with the category text.
		app.setNotifyMode(EyeBuddyApp.NOTIFY_MODE_ONLY_WHEN_ENABLED);
		host.startService();
		assertNull(notificationText());
		app.showNotify(EyeBuddyApp.NOTIFY_CAT_DETECTED, null);
		assertEquals("Service is active, face detected", notificationText());

		app.setNotifyMode(EyeBuddyApp.NOTIFY_MODE_NEVER);
		assertNull(notificationText());
		app.showNotify(EyeBuddyApp.NOTIFY_CAT_ERROR, "broken");
		assertEquals("Service error: broken.", notificationText());
		host.stopService();
	}

	@Test
	public void theScreenReceiverStopsAndRestartsTheThread() throws Exception {
		// The receiver is registered by hand. Screen off stops the thread and shows the screen-off
		// text. Screen on while the keyguard restricts input leaves the thread stopped with the
		// app-binding sleep text. Only USER_PRESENT restarts it. Each broadcast is followed by
		// idle so the receiver has run before the checks.
		app.registerBuddyReceiver();
		app.startBuddyThread(false);
		assertTrue(waitFor(EyeBuddyFragmentService.CB_MSG_BEGIN_WAIT, 8000));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		EyeBuddyHost.idle();
		assertFalse(app.isBuddyThreadRunning());
		assertEquals("Service is sleeping (screen is off).", notificationText());

		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		EyeBuddyHost.idle();
		assertFalse(app.isBuddyThreadRunning());
		assertEquals("Service is sleeping (due to app binding).", notificationText());

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		EyeBuddyHost.idle();
		assertTrue(app.isBuddyThreadRunning());
		app.unregisterBuddyReceiver();
	}
}
