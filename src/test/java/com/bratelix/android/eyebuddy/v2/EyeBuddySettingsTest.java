/*
 * Checks that each change in the paid settings, the detection screen and the debug console reaches
 * both the app's getters and the common SharedPreferences. The @Before opens settings from the
 * main screen's options menu and builds the settings activity from the Intent the main activity
 * started. Tests call onPreferenceChange and onPreferenceClick directly, passing what a preference
 * would pass: the chosen label for a list, a Boolean for a check box. They reach the private
 * preferences through EyeBuddyHost.field by field name, so renaming a field breaks them.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bratelix.android.eyebuddy.EyeBuddyHost.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bratelix.android.eyebuddy.EyeBuddyHost;
import com.bratelix.android.eyebuddy.EyeBuddyLogger;
import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPreferenceActivity;
import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPrimary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, detection settings and the debug console: each change lands in the app and its preferences. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddySettingsTest {
	private EyeBuddyApp app;
	private EyeBuddy2PaidPreferenceActivity settings;

	@Before
	public void openSettingsFromTheMainScreen() throws Exception {
		EyeBuddy2PaidPrimary primary = EyeBuddyHost.startApp();
		app = EyeBuddyHost.app();
		// The menu item with id 1 starts the settings activity; the Intent it started is then
		// taken from the shadow and used to build that activity.
		primary.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(1)));
		Intent intent = shadowOf(primary).getNextStartedActivity();
		settings = Robolectric.buildActivity(EyeBuddy2PaidPreferenceActivity.class, intent).setup().get();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(EyeBuddyApp.COMMON_PREFS_NAME, 0);
	}

	@Test
	public void thePaidListsMapTheChosenLabelByPosition() {
		assertTrue(settings.prefScanInterval.isEnabled());
		// The list hands over the chosen label. The paid list maps it to its value by position, so
		// "30 seconds" becomes 30000 ms in the app and in the stored int, and the summary is
		// rebuilt from it.
		assertTrue(settings.onPreferenceChange(settings.prefScanInterval, "30 seconds"));
		assertEquals(30000, app.getFaceScanInterval());
		assertEquals(30000, prefs().getInt(EyeBuddyApp.COMMON_PREFS_SCAN_INTERVAL, 0));
		assertEquals("Every 30 seconds", settings.prefScanInterval.getSummary().toString());

		assertTrue(settings.onPreferenceChange(settings.prefFrameCount, "10 frames"));
		assertEquals(10, app.getFaceScanFrameCount());
		assertEquals("Frames per scan: 10", settings.prefFrameCount.getSummary().toString());

		// A new settings activity, built without the Intent, reads the stored 30000 back and shows
		// the matching entry and summary.
		EyeBuddy2PaidPreferenceActivity reopened = Robolectric.buildActivity(EyeBuddy2PaidPreferenceActivity.class).setup().get();
		assertEquals("30 seconds", reopened.prefScanInterval.getEntry().toString());
		assertEquals("Every 30 seconds", reopened.prefScanInterval.getSummary().toString());
	}

	@Test
	public void listsAndChecksReachTheApp() throws Exception {
		assertTrue(settings.onPreferenceChange(field(settings, "prefDesiredCx"), "640 pixels"));
		assertEquals(640, app.getDesiredPreviewCx());
		assertTrue(settings.onPreferenceChange(field(settings, "prefNotifyMode"), app.getString(R.string.notify_mode_never)));
		assertEquals(EyeBuddyApp.NOTIFY_MODE_NEVER, prefs().getInt(EyeBuddyApp.COMMON_PREFS_NOTIFY_MODE, -1));
		// Turning compat camera mode off makes the app use the null-surface preview, the opposite
		// sense of the value passed.
		assertTrue(settings.onPreferenceChange(field(settings, "prefCompatCameraMode"), false));
		assertTrue(app.isNullSurfacePreview());
		assertTrue(settings.onPreferenceChange(field(settings, "prefTouchDetector"), false));
		assertFalse(prefs().getBoolean(EyeBuddyApp.COMMON_PREFS_TOUCH_DETECTOR_ENABLED, true));
		assertTrue(settings.onPreferenceChange(field(settings, "prefSoftPowerLock"), true));
		assertTrue(app.isSoftPowerLock());
	}

	private AlertDialog openDialog(String preferenceField) throws Exception {
		// Clicks the preference, keeps the dialog it showed, and idles before returning so the
		// dialog's views are ready to be read.
		settings.onPreferenceClick(field(settings, preferenceField));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EyeBuddyHost.idle();
		return dialog;
	}

	@Test
	public void theSetupDialogsSaveGoodInputAndFallBackOnEmptyInput() throws Exception {
		AlertDialog hist = openDialog("prefHistNormalize");
		// Automatic mode stays disabled because the test device has no light sensor, so only on
		// and off can be chosen.
		assertFalse("automatic needs a light sensor", hist.findViewById(R.id.hist_normalize_radio_auto).isEnabled());
		((RadioGroup) hist.findViewById(R.id.hist_normalize_radio_group)).check(R.id.hist_normalize_radio_on);
		((EditText) hist.findViewById(R.id.hist_normalize_threshold)).setText("7");
		hist.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EyeBuddyHost.idle();
		assertEquals(EyeBuddyApp.HIST_NORMALIZE_ON, app.getHistNormalizeMode());
		assertEquals(7.0f, prefs().getFloat(EyeBuddyApp.COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD, 0), 0);

		AlertDialog prox = openDialog("prefProxSensor");
		// The threshold field starts at the stored value 1. Clearing it makes the dialog fall back
		// to 1.0 when saved, while the chosen skip mode still sets the summary.
		assertEquals("1", ((TextView) prox.findViewById(R.id.prox_sensor_threshold)).getText().toString());
		((RadioGroup) prox.findViewById(R.id.prox_sensor_radio_group)).check(R.id.prox_sensor_radio_skip);
		((EditText) prox.findViewById(R.id.prox_sensor_threshold)).setText("");
		prox.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EyeBuddyHost.idle();
		assertEquals(EyeBuddyApp.PROX_MODE_CLOSE_SKIP, app.getSensorProxMode());
		assertEquals(1.0f, app.getSensorProxThreshold(), 0);
		assertEquals("A covered sensor skips the scan", ((Preference) field(settings, "prefProxSensor")).getSummary().toString());
	}

	@Test
	public void theDetectionScreenKeepsOneMethodOn() throws Exception {
		Preference detection = field(settings, "prefScreenDetection");
		// Opened with the detection preference's own Intent. Native and eye detection may be
		// switched off, but switching off face detection as well is refused: the change returns
		// false, a toast explains it, and face detection stays on. Eye detection is stored as the
		// int 0.
		EyeBuddyPreferenceDetectionActivity screen = Robolectric
				.buildActivity(EyeBuddyPreferenceDetectionActivity.class, detection.getIntent()).setup().get();
		assertTrue(screen.onPreferenceChange(field(screen, "prefNativeFaceDetectEnabled"), false));
		assertTrue(screen.onPreferenceChange(field(screen, "prefEyesDetectEnabled"), false));
		assertFalse(screen.onPreferenceChange(field(screen, "prefFaceDetectEnabled"), false));
		assertEquals(app.getString(R.string.toast_error_no_method), ShadowToast.getTextOfLatestToast());
		assertTrue(app.isFaceDetectEnabled());
		assertFalse(app.isEyesDetectEnabled());
		assertEquals(0, prefs().getInt(EyeBuddyApp.COMMON_PREFS_EYES_DETECT_ENABLED, 1));

		// The label "40%" becomes the fraction 0.40 in the app.
		assertTrue(screen.onPreferenceChange(field(screen, "prefFaceDetectSize"), "40%"));
		assertEquals(0.40f, app.getFaceDetectSize(), 0.0001f);
	}

	@Test
	public void aLongBackPressShowsTheDebugCategoryWhoseConsoleReceivesEntries() throws Exception {
		// A long back press toggles whether the debug options are visible; the same press at the
		// end hides them again.
		settings.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(app.isDebugOptionsVisible());
		CheckBoxPreference debug = field(settings, "prefDebugEnabled");
		assertTrue(settings.onPreferenceChange(debug, true));
		assertTrue(app.isDebugEnabled());

		settings.onPreferenceClick(field(settings, "prefOpenDebugConsole"));
		Intent console = shadowOf(settings).getNextStartedActivity();
		// The console shows entries added after it was created once the main looper has run, and
		// its share button is GONE.
		EyeBuddyLogActivity log = Robolectric.buildActivity(EyeBuddyLogActivity.class, console).setup().get();
		app.getLogger().addEntry(new EyeBuddyLogger.LogEntry("hello console"));
		EyeBuddyHost.idle();
		assertTrue(((TextView) log.findViewById(R.id.debug_text_view)).getText().toString().contains("hello console"));
		assertEquals(View.GONE, log.findViewById(R.id.debug_button_share).getVisibility());

		settings.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(app.isDebugOptionsVisible());
	}
}
