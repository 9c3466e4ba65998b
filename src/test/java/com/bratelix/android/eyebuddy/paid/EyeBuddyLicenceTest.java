package com.bratelix.android.eyebuddy.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.bratelix.android.eyebuddy.EyeBuddyHost;
import com.bratelix.android.eyebuddy.v2.EyeBuddyApp;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The licence check at each start, and the rules of the app's licence policy. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddyLicenceTest {
	/**
	 * One hour in milliseconds, used both as the install age and as the offset of stored answer
	 * times.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private EyeBuddyApp app;

	@Before
	public void setUp() throws Exception {
		EyeBuddyHost.frontCamera(true);
		app = EyeBuddyHost.app();
		installedAgo(HOUR);
	}

	/**
	 * Installs the app's own package info again with firstInstallTime set millis before now, so a
	 * test can put the install inside or outside the grace period.
	 */
	private void installedAgo(long millis) throws Exception {
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
		info.firstInstallTime = System.currentTimeMillis() - millis;
		shadowOf(pm).installPackage(info);
	}

	/** Writes a licence answer as an earlier check would have stored it. */
	private void storeAnswer(int response, long time) {
		String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		PreferenceObfuscator po = new PreferenceObfuscator(
				app.getSharedPreferences("EyeBuddySupplies", Context.MODE_PRIVATE),
				new AESObfuscator(new byte[20], app.getPackageName(), deviceId));
		po.putString("lastResponse", Integer.toString(response));
		po.putString("lastResponseTime", Long.toString(time));
		po.commit();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Besides the two seconds the tests allow for the answer, idleFor also runs everything posted
	 * to the main looper within that span.
	 */
	private static void serverAnswers() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void anUnlicensedStartShowsProgressThenTheUnlicensedDialogWhoseCloseStopsTheService() {
		// Set beforehand so that the negative button can be seen turning the service off again.
		app.setBuddyServiceEnabled(true);
		ActivityController<EyeBuddy2PaidPrimary> controller = Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		serverAnswers();
		AlertDialog unlicensed = (AlertDialog) ShadowDialog.getLatestDialog();
		// The answer replaces the progress dialog: it is dismissed, and the latest dialog is now
		// the unlicensed one.
		assertFalse(progress.isShowing());
		assertEquals(app.getString(R.string.license_check_msg_unlicensed), message(unlicensed));

		// Both buttons act on the same dialog object. The positive one opens the store page for
		// the paid package. The negative one stops EyeBuddyService, clears the enabled flag and
		// finishes the activity.
		unlicensed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EyeBuddyHost.idle();
		Intent store = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("market://details?id=com.bratelix.android.eyebuddy.paid", store.getDataString());

		unlicensed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		EyeBuddyHost.idle();
		assertEquals(com.bratelix.android.eyebuddy.v2.EyeBuddyService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(app.isBuddyServiceEnabled());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void policyRules() throws Exception {
		// a stored LICENSED answer lets the app in without asking the server
		storeAnswer(Policy.LICENSED, System.currentTimeMillis() - HOUR);
		Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup();
		serverAnswers();
		assertNull(ShadowDialog.getLatestDialog());

		// one stored in the future means the clock was set back: it is cleared, so the next start
		// asks the server
		storeAnswer(Policy.LICENSED, System.currentTimeMillis() + HOUR);
		Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup();
		serverAnswers();
		// This second start is the one whose dialog is checked below.
		Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup();
		serverAnswers();
		assertEquals(app.getString(R.string.license_check_msg_unlicensed), message(ShadowDialog.getLatestDialog()));

		// a fresh install is let in for its first 20 minutes
		ShadowDialog.reset();
		installedAgo(10 * 60 * 1000);
		Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup();
		serverAnswers();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void anApplicationErrorShowsItsCodeWithRetry() {
		ActivityController<EyeBuddy2PaidPrimary> controller = Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup();
		// Calls the callback directly instead of running a check. The message must name the error
		// constant followed by its number in brackets, and the positive button offers a retry.
		controller.get().applicationError(LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED);
		EyeBuddyHost.idle();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The licence check failed with an error: ERROR_NOT_MARKET_MANAGED ("
				+ LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED + ").", message(error));
		assertEquals(app.getString(R.string.license_check_btn_retry), error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}
}
