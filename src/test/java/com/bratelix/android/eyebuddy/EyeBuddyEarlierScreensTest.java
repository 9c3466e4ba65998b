/*
 * Starts the earlier version's screens directly and checks that each one reads and writes the
 * current application object: the settings and their detection sub-screen, the histogram and
 * proximity setups, preview rotation, the log, and the app selection list. It also checks that the
 * boot receiver starts the service only when the service is enabled and a front camera is present.
 * Every test begins with a front camera, and tearDown stops the detection thread.
 */
package com.bratelix.android.eyebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratelix.android.eyebuddy.v2.EyeBuddyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** The earlier version's screens, started directly, work in this app; and the start after boot. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddyEarlierScreensTest {
	private com.bratelix.android.eyebuddy.v2.EyeBuddyApp app;

	@Before
	public void setUp() throws Exception {
		EyeBuddyHost.frontCamera(true);
		app = EyeBuddyHost.app();
	}

	@After
	public void tearDown() {
		// Stops any detection thread a test started, so that it does not run on into the next
		// test.
		app.stopBuddyThread(false, null);
	}

	private static <T extends Activity> T open(Class<T> screen) {
		// setup() takes the activity through create, start, resume and visible before the test
		// touches its views.
		return Robolectric.buildActivity(screen).setup().get();
	}

	@Test
	public void theEarlierSettingsShowAndChangeTheApp() {
		EyeBuddyActivity settings = open(EyeBuddyActivity.class);
		assertEquals("Every 5 seconds", settings.prefScanInterval.getSummary().toString());
		// Turning the service preference on must both be accepted and start EyeBuddyService.
		assertTrue(settings.prefService.getOnPreferenceChangeListener().onPreferenceChange(settings.prefService, true));
		assertEquals(EyeBuddyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		settings.prefSoftPowerLock.getOnPreferenceChangeListener().onPreferenceChange(settings.prefSoftPowerLock, false);
		assertEquals(false, app.isSoftPowerLock());

		ListView root = settings.getListView();
		for (int i = 0; i < root.getAdapter().getCount(); i++) {
			// Clicks the row holding the detections sub-screen, which opens its dialog. Each row
			// of that dialog is then bound through getView, so summaries are shown the way the
			// user would see them.
			if (root.getAdapter().getItem(i) == settings.prefScreenDetections) root.performItemClick(null, i, i);
		}
		ListView detections = (ListView) settings.prefScreenDetections.getDialog().findViewById(android.R.id.list);
		for (int i = 0; i < detections.getAdapter().getCount(); i++) {
			detections.getAdapter().getView(i, null, detections);
		}
		assertEquals("Smallest face, in percent of the picture: 25%", settings.prefFaceDetectionSize.getSummary().toString());
	}

	@Test
	public void theHistogramSetupSavesGoodAndEmptyInput() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A light sensor is added, and the test then expects the threshold field to be enabled.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		EyeBuddyHistNormalizeSetup setup = open(EyeBuddyHistNormalizeSetup.class);
		assertTrue(setup.findViewById(R.id.hist_normalize_threshold).isEnabled());
		((RadioGroup) setup.findViewById(R.id.hist_normalize_radio_group)).check(R.id.hist_normalize_radio_on);
		((EditText) setup.findViewById(R.id.hist_normalize_threshold)).setText("12");
		setup.findViewById(R.id.hist_normalize_save).performClick();
		assertEquals(EyeBuddyApp.HIST_NORMALIZE_ON, app.getHistNormalizeMode());
		assertEquals(12.0f, app.getHistNormalizeLowThreshold(), 0);
		assertTrue(setup.isFinishing());

		setup = open(EyeBuddyHistNormalizeSetup.class);
		((EditText) setup.findViewById(R.id.hist_normalize_threshold)).setText("");
		setup.findViewById(R.id.hist_normalize_save).performClick();
		// An empty threshold is saved as 10. A bad entry does not block the save.
		assertEquals(10.0f, app.getHistNormalizeLowThreshold(), 0);

		setup = open(EyeBuddyHistNormalizeSetup.class);
		((RadioGroup) setup.findViewById(R.id.hist_normalize_radio_group)).check(R.id.hist_normalize_radio_off);
		setup.findViewById(R.id.hist_normalize_cancel).performClick();
		// Cancel discards the change to off, so the mode stays HIST_NORMALIZE_ON from the first
		// save.
		assertEquals(EyeBuddyApp.HIST_NORMALIZE_ON, app.getHistNormalizeMode());
	}

	@Test
	public void theProximitySetupSavesGoodAndEmptyInput() {
		EyeBuddyProxSensorSetup setup = open(EyeBuddyProxSensorSetup.class);
		((RadioGroup) setup.findViewById(R.id.prox_sensor_radio_group)).check(R.id.prox_sensor_radio_skip);
		((EditText) setup.findViewById(R.id.prox_sensor_threshold)).setText("4");
		setup.findViewById(R.id.prox_sensor_save).performClick();
		assertEquals(EyeBuddyApp.PROX_MODE_CLOSE_SKIP, app.getSensorProxMode());
		assertEquals(4.0f, app.getSensorProxThreshold(), 0);

		setup = open(EyeBuddyProxSensorSetup.class);
		((EditText) setup.findViewById(R.id.prox_sensor_threshold)).setText("");
		setup.findViewById(R.id.prox_sensor_save).performClick();
		// An empty proximity threshold is saved as 1.0. The next line puts the mode back
		// afterwards.
		assertEquals(1.0f, app.getSensorProxThreshold(), 0);
		app.setSensorProxMode(0, 1.0f);
	}

	@Test
	public void thePreviewRotationSpinnerSetsTheAngle() {
		EyeBuddyPreviewActivity preview = open(EyeBuddyPreviewActivity.class);
		Spinner spinner = (Spinner) preview.findViewById(R.id.preview_rotation_spinner);
		assertEquals(1, spinner.getSelectedItemPosition()); // 90 degrees by default
		// Spinner position 1 means 90 degrees, as the check above shows, and position 3 gives 270.
		// Idling lets the selection listener run.
		spinner.setSelection(3);
		EyeBuddyHost.idle();
		assertEquals(270.0f, app.getRotateWhen0(), 0);
		assertEquals("Display rotation: 0 degrees",
				((TextView) preview.findViewById(R.id.preview_display_orientation)).getText().toString());
	}

	@Test
	public void theEarlierLogAndAppListOpen() throws Exception {
		app.setDebugEnabled(true);
		// Debug logging must be on, or the line would not reach the log screen.
		app.LogIt("earlier console");
		EyeBuddyLogActivity log = open(EyeBuddyLogActivity.class);
		assertTrue(((TextView) log.findViewById(R.id.debug_text_view)).getText().toString().contains("earlier console"));
		app.setDebugEnabled(false);

		EyeBuddyHost.install("com.example.reader", new android.text.SpannedString("Reader")); // a styled label
		ActivityController<EyeBuddyAppSelectActivity> screen = Robolectric.buildActivity(EyeBuddyAppSelectActivity.class).setup();
		EyeBuddyAppSelectActivity select = screen.get();
		ListView list = (ListView) select.findViewById(R.id.appselect_list);
		assertTrue(new EyeBuddyHost().runUntil(() -> list.getVisibility() == android.view.View.VISIBLE && list.getAdapter().getCount() == 1, 5000));
		// Started directly rather than for a result, the selection screen shows its OK button,
		// unlike the add flow in the app binding test.
		assertEquals(android.view.View.VISIBLE, select.findViewById(R.id.appselect_ok).getVisibility());
		list.performItemClick(null, 0, 0);
		assertTrue(list.isItemChecked(0));
		// after a pause and resume the reloaded list shows no pick, as OK returns none
		screen.pause().resume();
		assertTrue(new EyeBuddyHost().runUntil(() -> list.getVisibility() == android.view.View.VISIBLE, 5000));
		// Pausing and resuming reloads the list and drops the earlier pick. OK then returns an
		// empty ExtraAppList rather than none at all.
		assertEquals(0, list.getCheckedItemCount());
		select.findViewById(R.id.appselect_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertTrue(shadowOf(select).getResultIntent().getStringArrayListExtra(select.getPackageName() + ".ExtraAppList").isEmpty());
	}

	@Test
	public void afterBootTheServiceStartsOnlyWhenEnabledWithAFrontCamera() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		Context context = app;
		// The receiver must be registered for BOOT_COMPLETED, so the system resolves the broadcast
		// to it.
		assertEquals(EyeBuddyBootReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		new EyeBuddyBootReceiver().onReceive(context, boot);
		// The service is not enabled yet, so nothing is started.
		assertNull(shadowOf(app).getNextStartedService());

		app.setBuddyServiceEnabled(true);
		new EyeBuddyBootReceiver().onReceive(context, boot);
		assertEquals(EyeBuddyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		EyeBuddyHost.frontCamera(false);
		new EyeBuddyBootReceiver().onReceive(context, boot);
		// Even with the service enabled, removing the front camera means the service is not
		// started.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
