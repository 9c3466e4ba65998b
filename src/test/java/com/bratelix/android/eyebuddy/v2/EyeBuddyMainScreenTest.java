/*
 * Checks the paid main screen through its views: the service tab with its switch, description,
 * state text and knob, and the preview tab that runs the camera. Each test starts the app through
 * EyeBuddyHost and finds views by id in the activity. It drives them with clicks, checked states
 * or tab selection, then idles or runs the host so posted work happens before the checks. The
 * service fragment is looked up by its "service" tag. stopThread stops any buddy thread after each
 * test so it cannot carry into the next.
 */
package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bratelix.android.eyebuddy.EyeBuddyHost;
import com.bratelix.android.eyebuddy.TestFrames;
import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPreferenceActivity;
import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPrimary;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen: the service switch and knob, the camera preview and the way to settings. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddyMainScreenTest {
	private final EyeBuddyHost host = new EyeBuddyHost();

	@After
	public void stopThread() {
		EyeBuddyHost.app().stopBuddyThread(false, null);
	}

	private static EyeBuddyFragmentService serviceFragment(EyeBuddy2PaidPrimary primary) {
		// The cast fails if the fragment under that tag is of another type; null is returned if no
		// fragment has the tag.
		return (EyeBuddyFragmentService) primary.getSupportFragmentManager().findFragmentByTag("service");
	}

	@Test
	public void theMainScreenShowsTheServiceTabAndOpensTheSettings() throws Exception {
		EyeBuddy2PaidPrimary primary = EyeBuddyHost.startApp();
		ActionBar actionBar = primary.getSupportActionBar();
		// Two tabs: the service tab at index 0 and the preview at index 1, as the other tests
		// select them.
		assertEquals(2, actionBar.getTabCount());
		assertTrue(serviceFragment(primary).isResumed());

		ArrayList<View> settings = new ArrayList<View>();
		// Searches the whole window by visible text; exactly one match is required, so a second
		// view reading "Settings" would fail the test.
		primary.getWindow().getDecorView().findViewsWithText(settings, "Settings", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, settings.size());
		settings.get(0).performClick();
		assertEquals(EyeBuddy2PaidPreferenceActivity.class.getName(),
				shadowOf(primary).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSwitchStartsAndStopsTheServiceAndTheThreadMovesTheKnob() throws Exception {
		EyeBuddy2PaidPrimary primary = EyeBuddyHost.startApp();
		EyeBuddyApp app = EyeBuddyHost.app();
		CompoundButton serviceSwitch = (CompoundButton) primary.findViewById(R.id.frag_service_switch);
		TextView desc = (TextView) primary.findViewById(R.id.frag_service_desc);
		TextView state = (TextView) primary.findViewById(R.id.frag_service_state_desc);
		EyeBuddyKnob knob = (EyeBuddyKnob) primary.findViewById(R.id.frag_service_knob);

		// Checking the switch at once requests a service start and shows the active description.
		// host.startService then runs the service, and its thread moves the knob and the state
		// text.
		serviceSwitch.setChecked(true);
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.frag_service_control_active), desc.getText().toString());
		app.setFaceScanInterval(200);
		host.frame = TestFrames.load("face", 90);
		host.startService();
		// Each wait needs the knob mode and the state text to match at the same moment. The face
		// wait is longer because a scan has to finish first.
		assertTrue(host.runUntil(() -> knob.knobMode == 2 && "Service is scanning…".equals(state.getText().toString()), 3000));
		assertTrue(host.runUntil(() -> knob.knobMode == 3 && "Service is active, face detected".equals(state.getText().toString()), 8000));
		assertEquals(R.drawable.ic_smile, knob.stateIconId);

		serviceSwitch.setChecked(false);
		host.stopService();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertFalse(app.isBuddyServiceEnabled());
		// The thread sends its stopped state after stopBuddyThread returns.
		assertTrue(host.runUntil(() -> knob.knobMode == 0
				&& app.getString(R.string.frag_service_state_stopped).equals(state.getText().toString()), 3000));
	}

	@Test
	public void thePreviewShowsTheCameraPictureAndItsButtonsAct() throws Exception {
		EyeBuddy2PaidPrimary primary = EyeBuddyHost.startApp();
		EyeBuddyApp app = EyeBuddyHost.app();
		// The frame is set before the preview tab opens, so the image can appear without further
		// setup.
		host.frame = TestFrames.load("face", 90);
		ActionBar actionBar = primary.getSupportActionBar();
		// Selecting tab 1 pauses the service fragment and starts the preview; the image panel
		// shows once a picture has been drawn.
		actionBar.selectTab(actionBar.getTabAt(1));
		EyeBuddyHost.idle();
		assertFalse(serviceFragment(primary).isResumed());
		assertTrue(app.isPreviewIsRunning());

		ImageView image = (ImageView) primary.findViewById(R.id.preview_image_holder);
		assertTrue(host.runUntil(() -> image.getDrawable() != null, 8000));
		assertEquals(View.VISIBLE, primary.findViewById(R.id.preview_image_panel).getVisibility());

		// The two buttons move rotateWhen0 by 90 degrees in opposite directions: left gives 180
		// and right brings it back to 90.
		primary.findViewById(R.id.preview_rotate_left).performClick();
		assertEquals(180.0f, app.getRotateWhen0(), 0);
		primary.findViewById(R.id.preview_rotate_right).performClick();
		assertEquals(90.0f, app.getRotateWhen0(), 0);

		View legend = primary.findViewById(R.id.preview_legend);
		assertEquals(View.GONE, legend.getVisibility());
		primary.findViewById(R.id.preview_show_legend).performClick();
		assertEquals(View.VISIBLE, legend.getVisibility());
		// The legend's first line starts with the size of the frame the host delivers, 320 x 240.
		assertTrue(((TextView) primary.findViewById(R.id.preview_legend_top_right)).getText().toString().startsWith("320 x 240"));

		// Leaving the preview stops it and stores the legend's shown flag in the previewSettings
		// preferences.
		actionBar.selectTab(actionBar.getTabAt(0));
		EyeBuddyHost.idle();
		assertFalse(app.isPreviewIsRunning());
		assertTrue(primary.getSharedPreferences("previewSettings", 0).getBoolean("previewSettingsLegend", false));
	}

	@Test
	public void withoutAFrontCameraTheSwitchIsOffAndThePreviewSaysSo() throws Exception {
		// With no front camera, even a service flag set beforehand ends with the switch off and
		// disabled, the disabled summary shown and the flag cleared.
		EyeBuddyHost.frontCamera(false);
		EyeBuddyHost.freshInstall();
		EyeBuddyApp app = EyeBuddyHost.app();
		app.setBuddyServiceEnabled(true);
		EyeBuddy2PaidPrimary primary = Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup().get();
		CompoundButton serviceSwitch = (CompoundButton) primary.findViewById(R.id.frag_service_switch);
		assertFalse(serviceSwitch.isChecked());
		assertFalse(serviceSwitch.isEnabled());
		assertEquals(app.getString(R.string.pref_summary_service_disabled),
				((TextView) primary.findViewById(R.id.frag_service_desc)).getText().toString());
		assertFalse(app.isBuddyServiceEnabled());

		ActionBar actionBar = primary.getSupportActionBar();
		// The preview tab then shows the no-camera message in place of a picture.
		actionBar.selectTab(actionBar.getTabAt(1));
		EyeBuddyHost.idle();
		TextView message = (TextView) primary.findViewById(R.id.preview_message);
		assertEquals(app.getString(R.string.preview_no_camera), message.getText().toString());
	}
}
