/*
 * Tests app binding end to end under Robolectric. The first test opens the rules screen from the
 * settings, adds apps through the selection screen, cycles, edits and deletes records, then checks
 * that they survive a restart of the application. The second test checks that the app list reloads
 * on resume. The last test checks the result tickCheck gives for each rule in turn. Setup installs
 * two launcher apps, one of which requests the camera permission.
 */
package com.bratelix.android.eyebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.SpannedString;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPreferenceActivity;
import com.bratelix.android.eyebuddy.v2.EyeBuddyApp;
import com.bratelix.android.eyebuddy.v2.EyeBuddyAppSelectActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** App binding: the rules screen from the settings, its file, and tickCheck's rules. */
@RunWith(RobolectricTestRunner.class)
public class EyeBuddyAppBindingTest {
	private EyeBuddyApp app;

	@Before
	public void setUp() throws Exception {
		EyeBuddyHost.frontCamera(true);
		app = EyeBuddyHost.app();
		EyeBuddyHost.install("com.example.reader", "Reader");
		// a styled label comes back from loadLabel as a Spanned, not a String
		EyeBuddyHost.install("com.example.snap", new SpannedString("Snap"), Manifest.permission.CAMERA);
	}

	/**
	 * With no arguments this sets an empty task list. Otherwise each package becomes a task whose
	 * top activity is "<package>.Main".
	 */
	private void topTask(String... packageName) {
		ArrayList<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String name : packageName) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(name, name + ".Main");
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	private static String line(ListView list, int position) {
		// Builds a fresh row through the adapter rather than reading a child of the list, so it
		// works for rows that were never laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.appbind_item_line_1)).getText().toString();
	}

	/**
	 * Fakes a long-press menu selection. The menu info carries the list position as both position
	 * and id, which is all the screen reads from it here.
	 */
	private static void contextItem(EyeBuddyAppBindActivity screen, int itemId, int position) {
		screen.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void rulesAreAddedCycledEditedDeletedAndReadBackAfterARestart() throws Exception {
		// Marks the app as just installed; the host helper's comment says this is what its licence
		// policy needs before the screen can be used.
		EyeBuddyHost.freshInstall();
		EyeBuddy2PaidPreferenceActivity settings = Robolectric.buildActivity(EyeBuddy2PaidPreferenceActivity.class).setup().get();
		// Finds the preference titled text_app_binding in the root adapter and clicks it, the same
		// way the user opens the rules screen. The screen is then started from the recorded
		// intent.
		for (int i = 0; i < settings.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			Object item = settings.getPreferenceScreen().getRootAdapter().getItem(i);
			if (item instanceof android.preference.Preference && app.getString(R.string.text_app_binding)
					.equals(String.valueOf(((android.preference.Preference) item).getTitle())))
				settings.onPreferenceClick((android.preference.Preference) item);
		}
		Intent open = shadowOf(settings).getNextStartedActivity();
		EyeBuddyAppBindActivity screen = Robolectric.buildActivity(EyeBuddyAppBindActivity.class, open).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.appbind_list);
		// The list starts with three records before any app is added.
		assertEquals(3, list.getAdapter().getCount());

		screen.findViewById(R.id.appbind_add_app).performClick();
		Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
		EyeBuddyAppSelectActivity select = Robolectric.buildActivity(EyeBuddyAppSelectActivity.class, add).setup().get();
		ListView apps = (ListView) select.findViewById(R.id.appselect_list);
		// The app list loads in the background, so the test polls until both installed apps are
		// listed and the list is visible, for at most 5 s.
		assertTrue(new EyeBuddyHost().runUntil(() -> apps.getVisibility() == View.VISIBLE && apps.getAdapter().getCount() == 2, 5000));
		assertEquals(View.GONE, select.findViewById(R.id.appselect_ok).getVisibility());
		View row = apps.getChildAt(0);
		android.graphics.drawable.Drawable unpicked = row.getBackground().getCurrent();
		apps.performItemClick(row, 0, 0);
		// Picking a row changes its background state, so the drawable it is currently showing must
		// differ from the one before the click.
		assertNotSame(unpicked, row.getBackground().getCurrent());
		apps.performItemClick(null, 1, 1);
		// Confirms the picks through the action bar item, wrapped as an ActionBarSherlock menu
		// item.
		select.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(R.id.appselect_action_add)));
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		shadowOf(screen).receiveResult(add, Activity.RESULT_OK, shadowOf(select).getResultIntent());

		// The three starting records plus Reader and Snap make five. Reader is at index 3 and Snap
		// at index 4.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Reader", line(list, 3));
		EyeBuddyAppBindRecord reader = (EyeBuddyAppBindRecord) list.getAdapter().getItem(3);
		// A newly added app record starts in RECORD_MODE_SERVICE_SLEEPING.
		assertEquals(EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING, reader.getRecordMode());

		// a tap cycles an app's mode; on a built-in record it changes the app setting
		list.performItemClick(null, 3, 3);
		assertEquals(EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED, reader.getRecordMode());
		list.performItemClick(null, 2, 2);
		// Tapping row 2, one of the starting records, turns run-on-other-apps off.
		assertFalse(app.isRunOnOtherApps());

		// edit Snap to always on, delete Reader
		contextItem(screen, R.id.appbind_context_edit, 4);
		EyeBuddyAppBindRecordEdit edit = (EyeBuddyAppBindRecordEdit) ShadowDialog.getLatestDialog();
		edit.findViewById(R.id.service_mode_screen_on_label).performClick();
		EyeBuddyHost.idle();
		// Tapping the screen-on label in the edit dialog saves at once. After the main looper
		// idles, Snap's record reads ALWAYS_ON.
		assertEquals(EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON, ((EyeBuddyAppBindRecord) list.getAdapter().getItem(4)).getRecordMode());
		contextItem(screen, R.id.appbind_context_delete, 3);
		// Deleting Reader at index 3 leaves four records, and Snap moves up to index 3.
		assertEquals(4, list.getAdapter().getCount());

		screen.findViewById(R.id.appbind_help).performClick();
		assertEquals(EyeBuddyAppBindHelp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Calling onCreate again makes the application read the saved records back. The checks
		// after it show that both the records and the run-on-other-apps setting survived.
		app.onCreate(); // the app starts again and reads appbind.txt
		assertEquals(4, app.getAppBindRecords().size());
		EyeBuddyAppBindRecord snap = app.getAppBindRecords().get(3);
		assertEquals("com.example.snap", snap.packageName);
		assertEquals(EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON, snap.getRecordMode());
		assertFalse(app.isRunOnOtherApps());
	}

	@Test
	public void aResumeDuringTheOldScanListsWhatTheNewScanFinds() throws Exception {
		// each scan runs at once, and its results wait in the main queue until it idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<EyeBuddyAppSelectActivity> screen = Robolectric.buildActivity(EyeBuddyAppSelectActivity.class).create().start().resume();
		screen.pause();
		// Notes is installed between the first scan and the second. After the resume the list must
		// show all three apps, with three child rows laid out.
		EyeBuddyHost.install("com.example.notes", "Notes"); // installed while the screen was away
		screen.resume().visible();
		ListView apps = (ListView) screen.get().findViewById(R.id.appselect_list);
		assertEquals(View.VISIBLE, apps.getVisibility());
		assertEquals(3, apps.getAdapter().getCount());
		assertEquals(3, apps.getChildCount());
	}

	@Test
	public void tickCheckAppliesItsRulesInOrder() throws Exception {
		// Starting the service as the user makes the first tickCheck return
		// TICK_CHECK_RUN_BY_USER. The calls after that go through the rules.
		app.startBuddyService(true);
		assertEquals(EyeBuddyApp.TICK_CHECK_RUN_BY_USER, app.tickCheck());

		topTask(); // an unreadable top task lets the scan run
		assertEquals(EyeBuddyApp.TICK_CHECK_OK, app.tickCheck());

		// An ALWAYS_ON record for the app on top makes tickCheck return TICK_CHECK_ON.
		app.getAppBindRecords().add(EyeBuddyAppBindRecord.createNewRecord(app.getPackageManager(), "com.example.reader", EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON));
		topTask("com.example.reader");
		assertEquals(EyeBuddyApp.TICK_CHECK_ON, app.tickCheck());

		// a camera app sleeps the scan, and is remembered once asked
		topTask("com.example.snap");
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());
		// After the package is removed, the result stays SLEEP, because the camera answer was
		// cached on the first check. Turning camera-app awareness off then gives OK.
		shadowOf(app.getPackageManager()).removePackage("com.example.snap");
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());
		app.setAwareCameraApps(false);
		assertEquals(EyeBuddyApp.TICK_CHECK_OK, app.tickCheck());

		// other apps, then the lock screen
		topTask(app.getPackageName());
		// With the app's own package on top and run-on-other-apps off, the result is SLEEP.
		// Enabling the lock-screen setting alone does not change that; it only becomes OK once the
		// keyguard reports restricted input mode.
		app.setRunOnOtherApps(false);
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());
		app.setServiceActiveOnLockScreen(true);
		assertEquals(EyeBuddyApp.TICK_CHECK_SLEEP, app.tickCheck());
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		assertEquals(EyeBuddyApp.TICK_CHECK_OK, app.tickCheck());
	}
}
