/*
 * Stands in for the device and the system around the app in Robolectric tests. Static helpers set
 * up the camera, installs, running services and reflective field access. An instance keeps the
 * per-test state runUntil needs: the last window root each overlay surface was created in, how
 * many frames each camera has been given, the frame to hand out and the started service. runUntil
 * repeatedly idles the main looper, fires surface callbacks, delivers at most one frame per added
 * camera buffer and polls a condition.
 */
package com.bratelix.android.eyebuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.bratelix.android.eyebuddy.paid.EyeBuddy2PaidPrimary;
import com.bratelix.android.eyebuddy.v2.EyeBuddyService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * What the system and the device do around the app in tests: a front camera, a fresh install,
 * the running-service list, creating the service that was started, calling the preview
 * overlay's surface callbacks and handing the camera a frame for each buffer it was given.
 */
public final class EyeBuddyHost {
	/** Each overlay whose surface was created, with the window root it was created in. */
	private final Map<View, ViewParent> createdSurfaces = new IdentityHashMap<View, ViewParent>();
	/**
	 * Frames already handed to each camera, counted by identity, so that each buffer added by the
	 * app gets exactly one frame.
	 */
	private final Map<Camera, Integer> deliveredFrames = new IdentityHashMap<Camera, Integer>();
	public TestFrames frame;
	public ServiceController<EyeBuddyService> service;

	public static com.bratelix.android.eyebuddy.v2.EyeBuddyApp app() {
		return (com.bratelix.android.eyebuddy.v2.EyeBuddyApp) RuntimeEnvironment.getApplication();
	}

	public static void frontCamera(boolean present) throws Exception {
		// Clears the camera list, then resets the cached front camera id to -1 so the app looks
		// the camera up again. Otherwise a value found in an earlier test would still be used.
		ShadowCamera.clearCameraInfo();
		Field cached = EyeBuddyApp.class.getDeclaredField("frontCameraId");
		cached.setAccessible(true);
		cached.setInt(null, -1);
		if (present) {
			Camera.CameraInfo front = new Camera.CameraInfo();
			front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(0, front);
		}
	}

	/** The app was installed a moment ago, so its licence policy lets it in. */
	public static void freshInstall() throws Exception {
		Context context = app();
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// firstInstallTime is set to the current time, and the package is installed again so the
		// manager returns the new value.
		info.firstInstallTime = System.currentTimeMillis();
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** An app with a launcher entry, so the app lists offer it. */
	public static void install(String packageName, CharSequence label, String... permissions) {
		PackageManager pm = app().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		// Leaves requestedPermissions null when there are none, so the app sees no permission
		// array at all rather than an empty one.
		info.requestedPermissions = permissions.length == 0 ? null : permissions;
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN/LAUNCHER filter on "<package>.Main" is what makes the app lists include this
		// package.
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
	}

	/** A freshly installed app with a front camera, started from its launcher. */
	public static EyeBuddy2PaidPrimary startApp() throws Exception {
		frontCamera(true);
		freshInstall();
		EyeBuddy2PaidPrimary primary = Robolectric.buildActivity(EyeBuddy2PaidPrimary.class).setup().get();
		idle();
		return primary;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lists the app's service among the running ones, as the activity manager would. */
	public static void listServiceRunning(boolean running) {
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), EyeBuddyService.class);
			services.add(info);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	/** Creates and starts the service, as the system does after startService. */
	public EyeBuddyService startService() {
		// Lists the service as running before creating it, so any check the service makes while
		// starting finds itself running.
		listServiceRunning(true);
		service = Robolectric.buildService(EyeBuddyService.class).create().startCommand(0, 1);
		return service.get();
	}

	public void stopService() {
		listServiceRunning(false);
		service.destroy();
	}

	public static EyeBuddyThread7 thread() {
		try {
			Field field = com.bratelix.android.eyebuddy.v2.EyeBuddyApp.class.getDeclaredField("buddyThread");
			field.setAccessible(true);
			// Returns null while the application has no detection thread.
			return (EyeBuddyThread7) field.get(app());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A private field of the screen under test, as a view lookup would give it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		// Walks up from the object's class to its superclasses, so fields declared in a base class
		// are found too.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Plays the device until the condition holds or the time is up; says whether it held. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
		// The timeout uses wall time and each round sleeps 10 ms, so real background threads get
		// time to make progress between rounds.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			idle();
			createSurfaces();
			deliverFrame();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	private void createSurfaces() {
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
		// Forgets overlays removed from the window manager. When such an overlay is added again,
		// it gets surfaceCreated again.
		createdSurfaces.keySet().retainAll(views);
		for (View view : views) {
			// Each add of the overlay gives it a new window root, and a device a new surface.
			ViewParent root = view.getParent();
			// Callbacks fire only for a surface view that is new or has a new window root. An
			// overlay that stays in the same window gets surfaceCreated once.
			if (view instanceof SurfaceView && !(createdSurfaces.containsKey(view) && createdSurfaces.get(view) == root)) {
				createdSurfaces.put(view, root);
				SurfaceHolder holder = ((SurfaceView) view).getHolder();
				for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(holder);
				}
			}
		}
	}

	private void deliverFrame() throws Exception {
		EyeBuddyThread7 thread = thread();
		Camera camera = thread == null ? null : thread.androidCamera;
		// Nothing is delivered until a test sets a frame and the thread has opened a camera.
		if (frame == null || camera == null) return;
		ShadowCamera shadow = shadowOf(camera);
		Integer delivered = deliveredFrames.get(camera);
		int count = delivered == null ? 0 : delivered;
		// Delivers only while previewing, and only when the app has added more buffers than frames
		// given so far. Three buffers added with two frames delivered produces one more frame.
		if (shadow.isPreviewing() && shadow.getAddedCallbackBuffers().size() > count) {
			deliveredFrames.put(camera, count + 1);
			// Each delivery gets its own copy of the data, so changes the app makes to a buffer do
			// not alter the shared test frame.
			shadow.invokePreviewCallback(frame.data.clone());
		}
	}
}
