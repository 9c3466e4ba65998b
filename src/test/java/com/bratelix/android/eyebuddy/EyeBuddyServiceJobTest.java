/*
 * Drives the whole path from the service switch on the paid main screen to a detected face,
 * checking each hand-off on the way. The test checks the switch, then confirms that a start of
 * EyeBuddyService was requested and that the enabled flag was set. It then gives the host a face
 * frame, starts the service and waits for the notification text to go from the user-started state
 * to the face-detected state, with a wake lock held. Unchecking the switch and stopping the
 * service must clear the thread, the flag and the lock together. notificationText is shared with
 * the thread-rules tests.
 */
package com.bratelix.android.eyebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.CompoundButton;

import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPrimary;
import com.bratelix.android.eyebuddy.v2.EyeBuddyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Issue 4's job: from switching the service on to the face notification and the held screen. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddyServiceJobTest {
	private final EyeBuddyHost host = new EyeBuddyHost();

	@After
	public void stopThread() {
		// The app object is shared across tests, so a thread left running here would carry into
		// the next test.
		EyeBuddyHost.app().stopBuddyThread(false, null);
	}

	static String notificationText() {
		// Reads the single notification the app posts under NOTIFICATION_ID and returns its text,
		// or null when nothing is posted; other tests rely on that null to show that no
		// notification is up.
		NotificationManager nm = (NotificationManager) EyeBuddyHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification n = shadowOf(nm).getNotification(EyeBuddyApp.NOTIFICATION_ID);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
	}

	@Test
	public void switchingTheServiceOnFindsTheFaceAndHoldsTheScreen() throws Exception {
		EyeBuddy2PaidPrimary primary = EyeBuddyHost.startApp();
		EyeBuddyApp app = EyeBuddyHost.app();
		app.setFaceScanInterval(200);
		CompoundButton serviceSwitch = (CompoundButton) primary.findViewById(com.bratelix.android.eyebuddy.v2.R.id.frag_service_switch);
		serviceSwitch.setChecked(true);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(com.bratelix.android.eyebuddy.v2.EyeBuddyService.class.getName(), started.getComponent().getClassName());
		assertTrue(app.isBuddyServiceEnabled());
		// The frame must be in place before startService so that the first scan already sees a
		// face.
		host.frame = TestFrames.load("face", 90);
		host.startService();

		// The two waits must pass in this order: the user-started text comes first, and the face
		// text only after a scan has run, which is why it gets the longer timeout.
		assertTrue(host.runUntil(() -> "Service is active, started by the user".equals(notificationText()), 3000));
		assertTrue(host.runUntil(() -> "Service is active, face detected".equals(notificationText()), 8000));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		serviceSwitch.setChecked(false);
		host.stopService();
		assertFalse(app.isBuddyThreadRunning());
		assertFalse(app.isBuddyServiceEnabled());
		assertFalse(lock.isHeld());
	}
}
