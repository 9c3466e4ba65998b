package com.bratelix.android.eyebuddy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.bratelix.android.eyebuddy.EyeBuddyHost.field;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bratelix.android.eyebuddy.EyeBuddyHost;
import com.bratelix.android.eyebuddy.TestFrames;
import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPreferenceActivity;
import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPrimary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The main screen: the service switch and knob, the camera preview and the way to settings. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddyMainScreenTest {
	private final EyeBuddyHost host = new EyeBuddyHost();

	@After
	public void stopThread() {
		EyeBuddyHost.app().stopBuddyThread(false, null);
	}

	private static EyeBuddyFragmentService serviceFragment(EyeBuddy2PaidPrimary primary) {
		return (EyeBuddyFragmentService) primary.getSupportFragmentManager().findFragmentByTag("service");
	}

	@Test
	public void theMainScreenShowsTheServiceTabAndOpensTheSettings() throws Exception {
		EyeBuddy2PaidPrimary primary = EyeBuddyHost.startApp();
		ActionBar actionBar = primary.getSupportActionBar();
		assertEquals(2, actionBar.getTabCount());
		assertTrue(serviceFragment(primary).isResumed());

		primary.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(1)));
		assertEquals(EyeBuddy2PaidPreferenceActivity.class.getName(),
				shadowOf(primary).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSwitchStartsAndStopsTheServiceAndStateMessagesMoveTheKnob() throws Exception {
		EyeBuddy2PaidPrimary primary = EyeBuddyHost.startApp();
		EyeBuddyApp app = EyeBuddyHost.app();
		CompoundButton serviceSwitch = (CompoundButton) primary.findViewById(R.id.frag_service_switch);
		TextView desc = (TextView) primary.findViewById(R.id.frag_service_desc);
		TextView state = (TextView) primary.findViewById(R.id.frag_service_state_desc);
		EyeBuddyKnob knob = (EyeBuddyKnob) primary.findViewById(R.id.frag_service_knob);

		serviceSwitch.setChecked(true);
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.frag_service_control_active), desc.getText().toString());

		Handler handler = field(serviceFragment(primary), "callbackStateHandler");
		handler.sendEmptyMessage(EyeBuddyFragmentService.CB_MSG_BEGIN_SCAN);
		EyeBuddyHost.idle();
		assertEquals(2, knob.knobMode);
		assertEquals("Service is scanning…", state.getText().toString());
		app.showNotify(EyeBuddyApp.NOTIFY_CAT_DETECTED, null);
		handler.sendEmptyMessage(EyeBuddyFragmentService.CB_MSG_BEGIN_WAIT);
		EyeBuddyHost.idle();
		assertEquals(3, knob.knobMode);
		assertEquals(R.drawable.ic_smile, knob.stateIconId);
		assertEquals("Service is active, face detected", state.getText().toString());

		serviceSwitch.setChecked(false);
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertFalse(app.isBuddyServiceEnabled());
		assertEquals(0, knob.knobMode);
		assertEquals(app.getString(R.string.frag_service_state_stopped), state.getText().toString());
	}

	@Test
	public void thePreviewShowsTheCameraPictureAndItsButtonsAct() throws Exception {
		EyeBuddy2PaidPrimary primary = EyeBuddyHost.startApp();
		EyeBuddyApp app = EyeBuddyHost.app();
		host.frame = TestFrames.load("face", 90);
		ActionBar actionBar = primary.getSupportActionBar();
		actionBar.selectTab(actionBar.getTabAt(1));
		EyeBuddyHost.idle();
		assertFalse(serviceFragment(primary).isResumed());
		assertTrue(app.isPreviewIsRunning());

		ImageView image = (ImageView) primary.findViewById(R.id.preview_image_holder);
		assertTrue(host.runUntil(() -> image.getDrawable() != null, 8000));
		assertEquals(View.VISIBLE, primary.findViewById(R.id.preview_image_panel).getVisibility());

		primary.findViewById(R.id.preview_rotate_left).performClick();
		assertEquals(180.0f, app.getRotateWhen0(), 0);
		primary.findViewById(R.id.preview_rotate_right).performClick();
		assertEquals(90.0f, app.getRotateWhen0(), 0);

		View legend = primary.findViewById(R.id.preview_legend);
		assertEquals(View.GONE, legend.getVisibility());
		primary.findViewById(R.id.preview_show_legend).performClick();
		assertEquals(View.VISIBLE, legend.getVisibility());
		assertTrue(((TextView) primary.findViewById(R.id.preview_legend_top_right)).getText().toString().startsWith("320 x 240"));

		actionBar.selectTab(actionBar.getTabAt(0));
		EyeBuddyHost.idle();
		assertFalse(app.isPreviewIsRunning());
		assertTrue(primary.getSharedPreferences("previewSettings", 0).getBoolean("previewSettingsLegend", false));
	}

	@Test
	public void withoutAFrontCameraTheSwitchIsOffAndThePreviewSaysSo() throws Exception {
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
		actionBar.selectTab(actionBar.getTabAt(1));
		EyeBuddyHost.idle();
		TextView message = (TextView) primary.findViewById(R.id.preview_message);
		assertEquals(app.getString(R.string.preview_no_camera), message.getText().toString());
	}
}
