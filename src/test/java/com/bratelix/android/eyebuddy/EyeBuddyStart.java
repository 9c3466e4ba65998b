/*
 * Runs the app's start command through Robolectric and prints what a user would see, rather than
 * asserting anything. It first registers a front camera at index 0 and only then builds and sets
 * up the launcher activity, because without a front camera the app disables its service switch. It
 * drains the main looper and prints the title, then every visible text of the screen and of any
 * dialog that is showing. It prints dialogs a second time after two seconds of looper time, so
 * that both the state before the licence answer and the state after it appear. Last, it writes a
 * PNG of the screen.
 */
package com.bratelix.android.eyebuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPrimary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): does the host's part only. It gives Robolectric's device a
 * front camera, lets Robolectric create the manifest's application, launches the launcher
 * activity, runs the main looper and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyeBuddyStart {

	@Test
	public void start() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Must come before buildActivity, since the activity reads the camera list when it is
		// created.
		ShadowCamera.addCameraInfo(0, front);

		Activity activity = Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== screen: " + activity.getTitle());
		printTexts(activity.getWindow().getDecorView(), "  ");
		printDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the licence server's answer
		printDialog();
		screenshot(activity);
	}

	/** A PNG of the main screen, with Robolectric's native graphics. */
	private static void screenshot(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		try {
			// A zero-size decor view makes createBitmap throw; that failure, like any other here,
			// is printed instead of failing the run.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory, so the target folder must exist where
			// the command runs.
			File file = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screenshot: " + file.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("== no screenshot: " + e);
		}
	}

	private static void printDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog:");
			printTexts(dialog.getWindow().getDecorView(), "  ");
		}
	}

	/**
	 * Walks the tree depth first and drops a whole subtree once a view is not VISIBLE. It prints
	 * only non-empty texts and marks buttons. Children get the same indent as their parent, so the
	 * output is flat.
	 */
	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String kind = view instanceof Button ? "[button] " : "";
			System.out.println(indent + kind + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
		}
	}
}
