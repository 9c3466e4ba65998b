/*
 * Keeps the app's settings in memory, backed by a shared preferences file, and also starts and
 * stops the scanning service, its screen receiver and the worker thread. Most setters do nothing
 * when the value is unchanged; otherwise they write the value through with commit, and the
 * detection setters also pass it to the worker thread if one exists. A list of bind records is
 * read from a text file in a private directory, and tickCheck matches the package of the top task
 * against it to decide whether scanning should run. One ongoing status notification is rebuilt on
 * each showNotify, and the notify mode and the current category decide whether it is shown.
 * onCreate must create the default records and the list before loadOptions, because loadOptions
 * sets those records' modes and fills the list.
 */
package com.bratelix.android.eyebuddy;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A subclass can swap the started service through getServiceClass and the notification target
 * through notifyActivityClass.
 */
public class EyeBuddyApp extends Application {
	
	/**
	 * Used as the tag for every android Log call made by LogIt.
	 */
	public static final String logTag = "HoldScreenON";
	
	/**
	 * Every read and write of this file opens it with MODE_MULTI_PROCESS.
	 */
	public static final String COMMON_PREFS_NAME = "EyeBuddyPreferences";


	/**
	 * The service-enabled, face-detect and eyes-detect flags are stored as int 0 or 1, while most
	 * other flags use putBoolean. The loader and the setter for a key must use the same type,
	 * because reading a key with the wrong getter throws ClassCastException.
	 */
	public static final String COMMON_PREFS_SERVICE_ENABLED = "EyeBuddyServiceEnabled";
	public static final String COMMON_PREFS_FACE_DETECT_ENABLED = "EyeBuddyFaceDetectEnabled";
	public static final String COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED = "EyeBuddyAltFaceDetectEnabled";
	public static final String COMMON_PREFS_EYES_DETECT_ENABLED = "EyeBuddyEyesDetectEnabled";
	public static final String COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN = "EyeBuddyServiceActiveOnLockScreen";
	public static final String COMMON_PREFS_SCAN_INTERVAL = "EyeBuddyScanInterval";
	public static final String COMMON_PREFS_SCAN_FRAME_COUNT = "EyeBuddyScanFrameCount";
	public static final String COMMON_PREFS_FACE_DETECT_SIZE = "EyeBuddyFaceDetectSize";
	public static final String COMMON_PREFS_EYES_DETECT_SIZE = "EyeBuddyEyesDetectSize";
	
	/**
	 * Angles in degrees, one for each display rotation; every setter passes all four to the thread
	 * together.
	 */
	public static final String COMMON_PREFS_ROTATE_WHEN_0 = "EyeBuddyRotateWhen0";
	public static final String COMMON_PREFS_ROTATE_WHEN_90 = "EyeBuddyRotateWhen90";
	public static final String COMMON_PREFS_ROTATE_WHEN_180 = "EyeBuddyRotateWhen180";
	public static final String COMMON_PREFS_ROTATE_WHEN_270 = "EyeBuddyRotateWhen270";
	
	public static final String COMMON_PREFS_DEBUG_OPTIONS = "EyeBuddyServiceDebugOptions";
	public static final String COMMON_PREFS_DEBUG_ENABLED = "EyeBuddyServiceDebugEnabled";
	public static final String COMMON_PREFS_NULL_SURFACE_PREVIEW = "EyeBuddyServiceNullSurfacePreview";
	
	public static final String COMMON_PREFS_AWARE_CAMERA_APPS = "EyeBuddyAwareCameraApps";
	public static final String COMMON_PREFS_RUN_ON_OTHER_APPS = "EyeBuddyRunOnOtherApps";
	public static final String COMMON_PREFS_DESIRED_PREVIEW_CX = "EyeBuddyDesiredPreviewCx";
	/**
	 * A boolean key that loadOptions reads only when HIST_NORMALIZE_MODE is absent.
	 */
	public static final String COMMON_PREFS_HIST_NORMALIZE = "EyeBuddyHistNormalize";
	public static final String COMMON_PREFS_HIST_NORMALIZE_MODE = "EyeBuddyHistNormalizeMode";

	public static final String COMMON_PREFS_NOTIFY_MODE = "EyeBuddyNotifyMode";
	public static final String COMMON_PREFS_APP_BIND_RECORDS = "EyeBuddyAppBindRecords";

	public static final String COMMON_PREFS_SOFT_POWER_LOCK = "EyeBuddySoftPowerLock";
	public static final String COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD = "EyeBuddyHistNormalizeLowThreshold";
	public static final String COMMON_PREFS_SENSOR_PROX_MODE = "EyeBuddySensorProxMode";
	public static final String COMMON_PREFS_SENSOR_PROX_THRESHOLD = "EyeBuddySensorProxThreshold";

    /**
     * Values for histNormalizeMode; nothing checks a stored int against this range.
     */
    public static final int HIST_NORMALIZE_OFF = 0;
    public static final int HIST_NORMALIZE_ON = 1;
    public static final int HIST_NORMALIZE_AUTO = 2;
    
    public static final int PROX_MODE_CLOSE_NONE = 0;
    public static final int PROX_MODE_CLOSE_SKIP = 1;


	protected EyeBuddyLogger debugLogger;
	
	/**
	 * Each category selects an icon and a text in createNotification; showNotify shows
	 * NOTIFY_CAT_ERROR whatever the notify mode is.
	 */
	public static final int NOTIFY_CAT_NOT_DETECTED = 0;
	public static final int NOTIFY_CAT_DETECTED = 1;
	public static final int NOTIFY_CAT_SLEEPING = 2;
	public static final int NOTIFY_CAT_ERROR = 3;
	public static final int NOTIFY_CAT_SUN = 4;
	
	/**
	 * showNotify updates this even when the notification stays hidden, so setNotifyMode can later
	 * decide from the latest category.
	 */
	private int currentNotifyCat = NOTIFY_CAT_SLEEPING;
	
	/**
	 * Codes returned by tickCheck; its package-record branch returns the record's mode in their
	 * place.
	 */
	public static final int TICK_CHECK_SLEEP = 0;
	public static final int TICK_CHECK_OK = 1;
	public static final int TICK_CHECK_ON = 2;
	
	public static final int NOTIFY_MODE_NEVER = 0;
	public static final int NOTIFY_MODE_ALWAYS_WHEN_ACTIVE = 1;
	public static final int NOTIFY_MODE_ONLY_WHEN_ENABLED = 2;
			

	
	/**
	 * Obtained in onCreate; cancelNotify looks up its own manager instead.
	 */
	private NotificationManager notificationManager;
	private static final int NOTIFICATION_ID = 1;
	/**
	 * The most recently built notification, replaced on each showNotify; it stays null until the
	 * first call, so setNotifyMode reposts nothing before then.
	 */
	private Notification notification;
	
	private boolean buddyServiceEnabled = false;
	private boolean faceDetectEnabled = true;
	private boolean eyesDetectEnabled = true;
	private boolean serviceLockScreenEnabled = false;
	/**
	 * loadOptions replaces these starting values, so its defaults are the ones in effect after
	 * onCreate. softPowerLock, for example, starts false here but becomes true when its key is
	 * absent.
	 */
	private int faceScanInterval = 5000;
	private int faceScanFrameCount = 3;
	private float detectionSizeFace = 0.25f;
	private float detectionSizeEyes = 0.10f;
	
	private float rotateWhen0 = 90.0f;
	private float rotateWhen90 = 0.0f;
	private float rotateWhen180 = 270.0f;
	private float rotateWhen270 = 180.0f;

	/**
	 * When set, createNotification appends " (R)" to the text.
	 */
	private boolean serviceRestarted = false;
	private boolean debugOptionsVisible = false;
	private boolean nullSurfacePreview = false;	
	/**
	 * Keeps registerBuddyReceiver and unregisterBuddyReceiver from registering or unregistering
	 * twice.
	 */
	private boolean receiverRegistered = false;
	private boolean previewIsRunning = false;
	private boolean awareCameraApps = true;
	private boolean runOnOtherApps = true;	
	private int desiredPreviewCx = 320;
	private int histNormalizeMode = HIST_NORMALIZE_OFF;
	private boolean nativeFaceDetectEnabled = true;
	
	private EyeBuddyBroadcastReceiver broadcastReceiver;
	private IntentFilter broadcastFilter;
	
	/**
	 * Created lazily by startBuddyThread or setThreadPreviewHandler; setters forward values only
	 * when it exists.
	 */
	private EyeBuddyThread7 buddyThread;
	private int notifyMode = NOTIFY_MODE_ALWAYS_WHEN_ACTIVE;
	/**
	 * Guards only notifyMode; none of the other fields are synchronized.
	 */
	private final Object notifyModeLock = new Object();
    /**
     * A static cache where -1 means not looked up yet or no front camera found; in the second case
     * every call scans again.
     */
    private static int frontCameraId = -1;
    /**
     * Tracks whether the notification is posted, so the cancel paths call cancelNotify only when
     * something is showing.
     */
    private boolean notifyVisible = false;
    private boolean softPowerLock = false;
    private float histNormalizeLowThreshold = 10.0f;
    private int sensorProxMode = PROX_MODE_CLOSE_NONE;
    private float sensorProxThreshold = 1.0f;
    
    
    protected Class<?> notifyActivityClass;	
    
    
    /**
     * These three objects are also the first entries of appBindRecords, so changing their mode
     * changes the list too.
     */
    public EyeBuddyAppBindRecord recordLockScreen;
    public EyeBuddyAppBindRecord recordCameraApps;
    public EyeBuddyAppBindRecord recordOtherApps;
    
    /**
     * getAppBindRecords returns this same list object, so edits made by callers are what
     * saveAppBindRecords writes.
     */
    private ArrayList<EyeBuddyAppBindRecord> appBindRecords;
    private File optionsDir;
    private static final String appBindFilename = "appbind.txt";
    
    /**
     * The default records have the lock screen, camera apps and other apps types and start
     * sleeping. Their real modes are set from preferences in loadOptions.
     */
    private void createDefaultBindRecords() {
    	recordLockScreen = new EyeBuddyAppBindRecord(
				EyeBuddyAppBindRecord.RECORD_TYPE_LOCK_SCREEN,
				getString(R.string.bind_default_lock_screen_summary),
				getString(R.string.bind_default_lock_screen_title),
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING
				);

		recordCameraApps = new EyeBuddyAppBindRecord(
				EyeBuddyAppBindRecord.RECORD_TYPE_ALL_CAMERA_APPS,
				getString(R.string.bind_default_photo_app_summary),
				getString(R.string.bind_default_photo_app_title),
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING
				);

		recordOtherApps = new EyeBuddyAppBindRecord(
				EyeBuddyAppBindRecord.RECORD_TYPE_ALL_OTHER_APPS,
				getString(R.string.bind_default_all_other_summary),
				getString(R.string.bind_default_all_other_title),
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING
				);
    }
	 
    
	public void onCreate() {
		super.onCreate();
		
		// The logger must exist before loadOptions, which sets whether it is enabled.
		debugLogger = new EyeBuddyLogger(this);
		notifyActivityClass = EyeBuddyActivity.class;
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// The records must exist before loadOptions calls setRecordMode on them.
		createDefaultBindRecords();				
		appBindRecords = new ArrayList<EyeBuddyAppBindRecord> ();
		
		// getDir creates the private directory if it is missing; the bind file is stored there.
		optionsDir = getDir("optoins", MODE_PRIVATE);
		
		loadOptions();
	}

	
	/**
	 * Only stored here and read back through isPreviewIsRunning.
	 */
	public void setPreviewIsRunning(boolean isRunning) {
		this.previewIsRunning = isRunning;
	}

	public boolean isPreviewIsRunning() {
		return previewIsRunning;
	}

	private void loadOptions() {
		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
		// Stored as an int; any value other than 1 reads as disabled.
		buddyServiceEnabled = prefs.getInt(COMMON_PREFS_SERVICE_ENABLED, 0) ==1;
		faceScanInterval = prefs.getInt(COMMON_PREFS_SCAN_INTERVAL, 5000);
		faceScanFrameCount = prefs.getInt(COMMON_PREFS_SCAN_FRAME_COUNT, 3);
		faceDetectEnabled = prefs.getInt(COMMON_PREFS_FACE_DETECT_ENABLED, 1)==1;
		eyesDetectEnabled = prefs.getInt(COMMON_PREFS_EYES_DETECT_ENABLED, 1)==1;
		nativeFaceDetectEnabled = prefs.getBoolean(COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED, true);
		serviceLockScreenEnabled = prefs.getBoolean(COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN, false);
		// The lock screen record's mode mirrors the preference: ENABLED when true, SLEEPING when
		// false.
		recordLockScreen.setRecordMode(
				serviceLockScreenEnabled ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING
				); 
		
		detectionSizeFace = prefs.getFloat(COMMON_PREFS_FACE_DETECT_SIZE, 0.25f);
		detectionSizeEyes = prefs.getFloat(COMMON_PREFS_EYES_DETECT_SIZE, 0.10f);
		
		rotateWhen0 = prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_0, 90.0f);
		rotateWhen90 = prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_90, 0.0f);
		rotateWhen180 = prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_180, 270.0f);
		rotateWhen270 = prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_270, 180.0f);
		
		debugOptionsVisible = prefs.getBoolean(COMMON_PREFS_DEBUG_OPTIONS, false);
		debugLogger.setLogEnabled(prefs.getBoolean(COMMON_PREFS_DEBUG_ENABLED, false));
		
		nullSurfacePreview = prefs.getBoolean(COMMON_PREFS_NULL_SURFACE_PREVIEW, false);
		
		awareCameraApps = prefs.getBoolean(COMMON_PREFS_AWARE_CAMERA_APPS, true);
		// aware of camera apps means the camera apps record disables the service
		recordCameraApps.setRecordMode(
				awareCameraApps ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED
						);
		 
		runOnOtherApps = prefs.getBoolean(COMMON_PREFS_RUN_ON_OTHER_APPS, true);
		// The other-apps record is ENABLED when runOnOtherApps is true and SLEEPING otherwise.
		recordOtherApps.setRecordMode(
				runOnOtherApps ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING
						);		
		
		desiredPreviewCx = prefs.getInt(COMMON_PREFS_DESIRED_PREVIEW_CX, 320);

		// -1 marks a missing mode key. In that case the older boolean key decides: if it is absent
		// the mode is OFF, and if it is true the mode is HIST_NORMALIZE_ON, which is 1.
		histNormalizeMode = prefs.getInt(COMMON_PREFS_HIST_NORMALIZE_MODE, -1);
		if(histNormalizeMode == -1) {
			boolean normalizeHist = prefs.getBoolean(COMMON_PREFS_HIST_NORMALIZE, false);
			histNormalizeMode = normalizeHist ? HIST_NORMALIZE_ON : HIST_NORMALIZE_OFF;
		}
		
		histNormalizeLowThreshold = prefs.getFloat(COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD, 10.0f);
		this.notifyMode = prefs.getInt(COMMON_PREFS_NOTIFY_MODE, NOTIFY_MODE_ALWAYS_WHEN_ACTIVE);
		softPowerLock = prefs.getBoolean(COMMON_PREFS_SOFT_POWER_LOCK, true);
		sensorProxMode = prefs.getInt(COMMON_PREFS_SENSOR_PROX_MODE, PROX_MODE_CLOSE_NONE);
		sensorProxThreshold = prefs.getFloat(COMMON_PREFS_SENSOR_PROX_THRESHOLD, 1.0f);
						
		// Runs last, so the list it builds holds the three default records with their modes
		// already set.
		loadAppBindRecords(prefs);
	}
		
	
	/**
	 * Rebuilds appBindRecords: the three defaults first, then one record for each usable line of
	 * the bind file.
	 */
	private void loadAppBindRecords(SharedPreferences prefs) {
		
		// Clearing first keeps the defaults from being added twice if this runs again.
		appBindRecords.clear();
		appBindRecords.add(recordLockScreen);
		appBindRecords.add(recordCameraApps);
		appBindRecords.add(recordOtherApps);
		
		EyeBuddyAppBindRecord br;
		
		File f = new File(optionsDir, appBindFilename);
		// When the file is missing or cannot be opened, the list holds only the three defaults and
		// is not sorted.
		if(f.exists()) {
			BufferedReader r = null;
			boolean b = true;
			try { r = new BufferedReader(new FileReader(f)); } catch (FileNotFoundException e) { b = false; }
			
			if(b && r != null) {
				// The set drops duplicate lines but loses their order, which the sort below sets
				// again. Two lines for the same package with different mode digits both survive
				// and both become records.
				HashSet<String> set  = new HashSet<String>();
				
				for(;;) {
					b = true;
					String line = null;
					try { line = r.readLine(); } catch (IOException e) { b = false; }
					// A read error ends the loop, and the lines read so far are still used.
					if(!b || line==null) break;
					if(!line.isEmpty()) set.add(line);
				}
				try { r.close(); } catch (IOException e) { }
				
				PackageManager pm = getPackageManager();
				int mode;
				
				// each line is a mode digit followed by the package name
				for(String s : set) {
					// At least two characters are needed: one mode digit and at least one
					// character of package name. For example, "2a.b" gives mode ALWAYS_ON and
					// package "a.b".
					if(s.length() >= 2) {
						mode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
						// Any digit other than 0, 1 or 2, such as '7', leaves the mode as
						// SLEEPING.
						switch(s.charAt(0)) {					
							case '0': mode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING; break;
							case '1': mode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED; break;
							case '2': mode = EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON; break;						
						}					
						br = EyeBuddyAppBindRecord.createNewRecord(
								pm, 
								s.substring(1),
								mode
								);
						
						// A null result from createNewRecord is skipped, so that line adds
						// nothing.
						if(br != null) appBindRecords.add(br);
					}
				}
				
				// The defaults are sorted too, so after a file read their position depends on
				// BindRecordComparator.
				Collections.sort(appBindRecords, new EyeBuddyAppBindRecord.BindRecordComparator());
			}
		}		
	}
	
	
	/**
	 * Overwrites appbind.txt. Only package records are written; the three defaults have their own
	 * types, so they never go to the file, and their modes are kept in preferences instead. The
	 * output uses the format that loadAppBindRecords reads back.
	 */
	public void saveAppBindRecords() {
		BufferedWriter w = null;
		boolean b = true;
		String s;			
				
		File f = new File(optionsDir, appBindFilename);
		// FileWriter truncates the file. If opening fails, nothing is written.
		try { w = new BufferedWriter (new FileWriter(f)); } catch (IOException e) { b = false; }
		
		if(b && w != null) {
			for(EyeBuddyAppBindRecord r : appBindRecords) {
				if( r.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE ) continue;
				
				// This mirrors the digits the loader reads; SLEEPING and any other mode are
				// written as "0".
				switch( r.getRecordMode() ) {
				case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED:
					s = "1";
					break;
				case EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON:
					s = "2";
					break;
				default:
					s = "0";
				}

				s = s + r.packageName;
				b = true;
				try { 
					w.write(s);
					w.newLine();
				}
				catch(IOException e) { 
					b = false;					
				}
				// After the first write error the loop stops; flush and close still run, and the
				// lines already written are kept.
				if(!b) break;
			}
			
			try { 
				w.flush();
				w.close();
			}
			catch(IOException e) { }
		}		
	}


	public int getSensorProxMode() { return sensorProxMode; }
	public float getSensorProxThreshold() { return sensorProxThreshold; }	
	public float getHistNormalizeLowThreshold() { return this.histNormalizeLowThreshold; }
	
    /**
     * Reads under the same lock that setNotifyMode uses to compare and set the mode.
     */
    public int getNotifyMode() {    	
    	synchronized (notifyModeLock) {
    		return notifyMode;
		}
    }
    
    
    public boolean isSoftPowerLock() { return softPowerLock; }

	
	public int getHistNormalizeMode() {return histNormalizeMode; }

	public int getDesiredPreviewCx() {return desiredPreviewCx;}

	public ArrayList<EyeBuddyAppBindRecord>getAppBindRecords() {
		return appBindRecords;
	}
	
	
	public boolean isRunOnOtherApps() { return runOnOtherApps; }
	
	public boolean isAwareCameraApps() { return awareCameraApps; }
	
	public boolean isNullSurfacePreview() { return nullSurfacePreview; }
	

	public EyeBuddyLogger getLogger() { return debugLogger; }
	public final boolean isDebugEnabled() {return debugLogger.isLogEnabled();}
	public boolean isDebugOptionsVisible() { return debugOptionsVisible; }
	
	public boolean isServiceRestarted() { return serviceRestarted; }
	public void setServiceRestarted(boolean restarted) { this.serviceRestarted = restarted; }
	
	public boolean isBuddyServiceEnabled() { return buddyServiceEnabled; }
	
	public boolean isFaceDetectEnabled() { return faceDetectEnabled; }
	
	public boolean isNativeFaceDetectEnabled() {return nativeFaceDetectEnabled;}
	
	public boolean isEyesDetectEnabled() { return eyesDetectEnabled; }
	public boolean isServiceActiveOnLockScreen() { return serviceLockScreenEnabled; }
	public int getFaceScanInterval() { return faceScanInterval; }
	public int getFaceScanFrameCount() { return faceScanFrameCount; }
	public float getFaceDetectSize() { return detectionSizeFace; }
	public float getEyesDetectSize() { return detectionSizeEyes; }
	
	public float getRotateWhen0() { return rotateWhen0; }
	public float getRotateWhen90() { return rotateWhen90; }
	public float getRotateWhen180() { return rotateWhen180; }
	public float getRotateWhen270() { return rotateWhen270; }	
	
	
	/**
	 * Only the compare-and-set happens under the lock; saving the preference and updating the
	 * notification run after it is released. Example: with the mode at ALWAYS_WHEN_ACTIVE and
	 * category SLEEPING, switching to ONLY_WHEN_ENABLED cancels a visible notification.
	 */
	public void setNotifyMode(int notifyMode) {
		synchronized (notifyModeLock) {
    		if(notifyMode == this.notifyMode) return;
    		this.notifyMode = notifyMode;
		}
		
		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
		Editor ePrefs = prefs.edit();
		ePrefs.putInt(COMMON_PREFS_NOTIFY_MODE, notifyMode);
		ePrefs.commit();
		
        switch(notifyMode) {
		case EyeBuddyApp.NOTIFY_MODE_ALWAYS_WHEN_ACTIVE:
			// The notification is reposted only while the service shows up in the running-services
			// list.
			if(notification != null && isBuddyServiceRunning()){				
				notificationManager.notify(NOTIFICATION_ID, notification);				
				notifyVisible = true;
			}			
			break;

		case EyeBuddyApp.NOTIFY_MODE_ONLY_WHEN_ENABLED:
			if(notification != null && isBuddyServiceRunning()){				
				int catId = getCurrentNotifyCat();
				// ONLY_WHEN_ENABLED shows the notification for every category except sleeping, which
				// it removes.
				if(catId != NOTIFY_CAT_SLEEPING) { notificationManager.notify(NOTIFICATION_ID, notification); notifyVisible = true; }
				else if(notifyVisible) cancelNotify();
			}
			break;
			
		case EyeBuddyApp.NOTIFY_MODE_NEVER:
			// NEVER keeps an error notification on screen and removes any other kind.
			if(notifyVisible && getCurrentNotifyCat() !=EyeBuddyApp.NOTIFY_CAT_ERROR) {
				cancelNotify();
			}
			break;
		}
	}
	
	/**
	 * Saves mode and threshold together and forwards them to the thread; nothing is done unless at
	 * least one of them changed.
	 */
	public void setSensorProxMode(int mode, float threshold) {
		if(mode != this.sensorProxMode || threshold != this.sensorProxThreshold) {
			this.sensorProxMode = mode;
			this.sensorProxThreshold = threshold;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putInt(COMMON_PREFS_SENSOR_PROX_MODE, mode);
			ePrefs.putFloat(COMMON_PREFS_SENSOR_PROX_THRESHOLD, threshold);
			ePrefs.commit();
			
			if(buddyThread != null) buddyThread.setSensorProxMode(mode, threshold);
		}
	}
	
	/**
	 * Works like setSensorProxMode: both values are saved together, and the thread receives the
	 * pair.
	 */
	public void setHistNormalizeMode(int mode, float threshold) {
		if(mode != this.histNormalizeMode || threshold != this.histNormalizeLowThreshold) {
			this.histNormalizeMode = mode;
			this.histNormalizeLowThreshold = threshold;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putInt(COMMON_PREFS_HIST_NORMALIZE_MODE, mode);
			ePrefs.putFloat(COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD, threshold);
			ePrefs.commit();
			
			if(buddyThread != null) buddyThread.setNormalizeHistMode(mode, threshold);
		}
	}
	
	
	/**
	 * Only the field and the preference change; nothing is forwarded to the thread here.
	 */
	public void setSoftPowerLock(boolean softPowerLock) {
		if(softPowerLock != this.softPowerLock) {
			this.softPowerLock = softPowerLock;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putBoolean(COMMON_PREFS_SOFT_POWER_LOCK, softPowerLock);
			ePrefs.commit();
		}
	}


	public void setDesiredPreviewCx(int desiredPreviewCx) {
		if(desiredPreviewCx != this.desiredPreviewCx) {
			this.desiredPreviewCx = desiredPreviewCx;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putInt(COMMON_PREFS_DESIRED_PREVIEW_CX, desiredPreviewCx);
			ePrefs.commit();			
		}
	}


	/**
	 * Only the flag and the preference change. tickCheck reads the flag directly, while
	 * recordOtherApps keeps the mode it got in loadOptions.
	 */
	public void setRunOnOtherApps(boolean enabled) {
		if(enabled!=this.runOnOtherApps) {			
			this.runOnOtherApps = enabled;
		
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putBoolean(COMMON_PREFS_RUN_ON_OTHER_APPS, enabled);
			ePrefs.commit();
		}
	}

	/**
	 * tickCheck reads this flag directly to decide whether to check camera permissions;
	 * recordCameraApps keeps the mode it got in loadOptions.
	 */
	public void setAwareCameraApps(boolean enabled) {
		if(enabled!=this.awareCameraApps) {			
			this.awareCameraApps = enabled;
		
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putBoolean(COMMON_PREFS_AWARE_CAMERA_APPS, enabled);
			ePrefs.commit();
		}		
	}
	
	public void setNullSurfacePreview(boolean nullPreview) {
		if(nullPreview != this.nullSurfacePreview) {
			this.nullSurfacePreview = nullPreview;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putBoolean(COMMON_PREFS_NULL_SURFACE_PREVIEW, nullPreview);
			ePrefs.commit();
		}		
	}
	
	
	
	/**
	 * Only the flag and the preference change; recordLockScreen keeps the mode it got in
	 * loadOptions.
	 */
	public void setServiceActiveOnLockScreen(boolean enabled) {
		if(enabled != serviceLockScreenEnabled) {
			this.serviceLockScreenEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putBoolean(COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN, enabled);
			ePrefs.commit();			
		}
	}
	
	
	/**
	 * The thread always receives all four angles, so changing one still passes the three others as
	 * they are.
	 */
	public void setRotateWhen0(float value) {
		if(value != rotateWhen0) {
			this.rotateWhen0 = value;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putFloat(COMMON_PREFS_ROTATE_WHEN_0, value);
			ePrefs.commit();		
			
			if(buddyThread != null) buddyThread.setRotationAngles(
					rotateWhen0,rotateWhen90,rotateWhen180,rotateWhen270);
		}
	}

	

	public void setRotateWhen90(float value) {
		if(value != rotateWhen90) {
			this.rotateWhen90 = value;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putFloat(COMMON_PREFS_ROTATE_WHEN_90, value);
			ePrefs.commit();
			
			if(buddyThread != null) buddyThread.setRotationAngles(
					rotateWhen0,rotateWhen90,rotateWhen180,rotateWhen270);			
		}
	}

	
	public void setRotateWhen180(float value) {
		if(value != rotateWhen180) {
			this.rotateWhen180 = value;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putFloat(COMMON_PREFS_ROTATE_WHEN_180, value);
			ePrefs.commit();	
			
			if(buddyThread != null) buddyThread.setRotationAngles(
					rotateWhen0,rotateWhen90,rotateWhen180,rotateWhen270);			
		}

	}

	public void setRotateWhen270(float value) {
		if(value != rotateWhen270) {
			this.rotateWhen270 = value;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putFloat(COMMON_PREFS_ROTATE_WHEN_270, value);
			ePrefs.commit();
			
			if(buddyThread != null) buddyThread.setRotationAngles(
					rotateWhen0,rotateWhen90,rotateWhen180,rotateWhen270);			
		}
	}

	
	/**
	 * Stored as int 1 or 0 to match the getInt read in loadOptions.
	 */
	public void setFaceDetectEnabled(boolean enabled) {
		if(enabled!=faceDetectEnabled) {
			this.faceDetectEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putInt(COMMON_PREFS_FACE_DETECT_ENABLED, enabled ? 1 : 0);
			ePrefs.commit();			
			
			if(buddyThread != null) buddyThread.setFaceDetectEnabled(enabled);
		}
	}

	public void setNativeFaceDetectEnabled(boolean enabled) {
		if(enabled!=nativeFaceDetectEnabled) {
			nativeFaceDetectEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putBoolean(COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED, enabled);
			ePrefs.commit();			
			
			if(buddyThread != null) buddyThread.setNativeFaceDetectEnabled(enabled);
		}	
	}
	

	public void setEyesDetectEnabled(boolean enabled) {
		if(enabled!=this.eyesDetectEnabled) {
			this.eyesDetectEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putInt(COMMON_PREFS_EYES_DETECT_ENABLED, enabled ? 1 : 0);
			ePrefs.commit();			
			
			if(buddyThread != null) buddyThread.setEyesDetectEnabled(enabled);
		}
	}

	
	public void setEyesDetectSize(float value) {
		if(value != this.detectionSizeEyes) {
			this.detectionSizeEyes = value;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putFloat(COMMON_PREFS_EYES_DETECT_SIZE, value);
			ePrefs.commit();
			
			if(buddyThread != null) buddyThread.setEyesDetectSize(value);
		}
	}

	

	public void setFaceDetectSize(float value) {
		if(value != this.detectionSizeFace) {
			this.detectionSizeFace = value;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putFloat(COMMON_PREFS_FACE_DETECT_SIZE, value);
			ePrefs.commit();
			
			if(buddyThread != null) buddyThread.setFaceDetectSize(value);
		}
	}
	

	/**
	 * Only records the setting as int 1 or 0; the service is started and stopped separately
	 * through startBuddyService and stopBuddyService.
	 */
	public void setBuddyServiceEnabled(boolean enabled) {
		if(enabled!=buddyServiceEnabled) {
			this.buddyServiceEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putInt(COMMON_PREFS_SERVICE_ENABLED, enabled ? 1 : 0);
			ePrefs.commit();
		}
	}

	
	/**
	 * The scan interval and frame count are not forwarded to an existing thread.
	 */
	public void setFaceScanInterval(int value) {
		if(value != faceScanInterval) {
			this.faceScanInterval = value;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putInt(COMMON_PREFS_SCAN_INTERVAL, value);
			ePrefs.commit();
		}
	}
	

	public void setFaceScanFrameCount(int value) {
		if(value != faceScanFrameCount) {
			this.faceScanFrameCount = value;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putInt(COMMON_PREFS_SCAN_FRAME_COUNT, value);
			ePrefs.commit();
		}
	}
	
	
	
	public void setDebugOptionsVisible(boolean visible) {
		if(visible != debugOptionsVisible) {
			this.debugOptionsVisible = visible;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putBoolean(COMMON_PREFS_DEBUG_OPTIONS, visible);
			ePrefs.commit();
		}
	}
	
	
	/**
	 * Compares against the logger's own state, because there is no separate field for this flag.
	 */
	public void setDebugEnabled(boolean enabled) {
		if(enabled != debugLogger.isLogEnabled()) {
			debugLogger.setLogEnabled(enabled);
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			Editor ePrefs = prefs.edit();
			ePrefs.putBoolean(COMMON_PREFS_DEBUG_ENABLED, enabled);
			ePrefs.commit();
		}
	}
	


	/**
	 * The one place that names the service class, used by start, stop and the running check.
	 */
	protected Class<?> getServiceClass() { return EyeBuddyService.class; }

	public void startBuddyService() {
		Intent i = new Intent(this, getServiceClass());
		startService(i);
	}
	


	public void stopBuddyService() {
		Intent i = new Intent(this, getServiceClass());
		stopService(i);
	}

	
	/**
	 * A service counts as running only when both its class name and its package match this app's.
	 * Integer.MAX_VALUE asks for the whole list.
	 */
	public boolean isBuddyServiceRunning() {
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		String serviceClassName = getServiceClass().getName();
		String packageName = getPackageName();
		
		for(RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
			if(serviceClassName.equals(serviceInfo.service.getClassName()) &&  
					packageName.equals(serviceInfo.service.getPackageName())
					) {
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Safe to call repeatedly: the receiver and filter are created once, and the registered flag
	 * prevents a second registration.
	 */
	public void registerBuddyReceiver() {
		if(broadcastReceiver == null) broadcastReceiver = new EyeBuddyBroadcastReceiver(this);
		if(broadcastFilter == null) {
			broadcastFilter = new IntentFilter();
			broadcastFilter.addAction(Intent.ACTION_SCREEN_ON);
			broadcastFilter.addAction(Intent.ACTION_SCREEN_OFF);
			broadcastFilter.addAction(Intent.ACTION_USER_PRESENT);
		}
		
		if(!receiverRegistered) {
			registerReceiver(broadcastReceiver, broadcastFilter);
			receiverRegistered = true;
		}				
	}
	
	
	public void unregisterBuddyReceiver() {
		if(broadcastReceiver != null ) {
			if(receiverRegistered) {
				unregisterReceiver(broadcastReceiver);
				receiverRegistered = false;
			}
		}
	}

	
	/**
	 * Calls the thread directly on the calling thread, with no post to the main looper.
	 */
	public void onUserPresent() { startBuddyThread(false); }


	/**
	 * Stops the thread and shows the sleeping notification with the screen-off reason as its info
	 * text.
	 */
	public void onScreenOff() {
		stopBuddyThread(true, getString(R.string.due_to_screen_off));
	}

	
	/**
	 * When fromMainThread is true and a main looper exists, the start is posted to the main
	 * looper; otherwise it runs directly on the caller's thread.
	 */
	public void startBuddyThread(boolean fromMainThread) { 
		if(buddyThread==null) buddyThread = new EyeBuddyThread7(this);
		
		Looper mainLooper = Looper.getMainLooper();
				
		if(fromMainThread && mainLooper != null) {
			Handler h = new Handler(mainLooper);
			
			h.post(new Runnable() {
				
				@Override
				public void run() {
					// Reads the buddyThread field at the moment the posted task runs.
					buddyThread.startBuddyThread();
				}
			});
			
		} else {
			buddyThread.startBuddyThread();
		}
		
		
		
	}

	public boolean isBuddyThreadRunning() {
		return (buddyThread == null) ? 
				false : 
				buddyThread.isBuddyThreadRunning();
	}
	
	
	/**
	 * The thread object is kept after stopping, so a later startBuddyThread reuses it.
	 */
	public void stopBuddyThread(boolean showStopSign, String info) {
		if(buddyThread!=null) {
			buddyThread.stopBuddyThread();
		}
		
		if(showStopSign) showNotify(NOTIFY_CAT_SLEEPING, info);
	}
	
	
	
	/**
	 * Only SLEEPING and ERROR use info. ERROR replaces the text prefix instead of appending to it.
	 * For example, SLEEPING with info "x" gives the prefix, a space, the sleeping string, then "
	 * (x).".
	 */
	private void createNotification(int notifyCat, CharSequence info, long when) {
		// A category outside the five known ones leaves the icon id at 0 and the text as just the
		// prefix.
		int iconId = 0;
		String notifyText = getString(R.string.notify_service_is);
		
		switch(notifyCat){
		case NOTIFY_CAT_SLEEPING:
			iconId = R.drawable.stat_sleep;
			notifyText += " " + getString(R.string.notify_service_sleeping);
			if(info != null) notifyText += " (" + info + ")";
			notifyText += ".";
			break;

		case NOTIFY_CAT_DETECTED:
			iconId = R.drawable.stat_smile;
			notifyText += " " + getString(R.string.notify_service_active_face);
			break;

		case NOTIFY_CAT_NOT_DETECTED:
			iconId = R.drawable.stat_sad;
			notifyText += " " + getString(R.string.notify_service_active_no_face);
			break;
			
		case NOTIFY_CAT_ERROR:
			iconId = R.drawable.stat_bad;
			notifyText = getString(R.string.notify_service_error);
			if(info != null) notifyText += ": " + info;
			notifyText += ".";
			break;
		case NOTIFY_CAT_SUN:
			iconId = R.drawable.stat_sun;
			notifyText +=  " " + getString(R.string.notify_service_active_always_on);
			break;
		}

		if(serviceRestarted) {
			notifyText += " (R)";
		}
		
		notification = new Notification();
		notification.icon = iconId;
		// A positive value keeps an earlier timestamp; otherwise the value set by the constructor
		// stays.
		if(when > 0) notification.when = when;
		
		Intent i = new Intent(this, notifyActivityClass);
		// CLEAR_TOP together with SINGLE_TOP brings an existing instance of the activity forward
		// instead of stacking a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pe = PendingIntent.getActivity(this, 0, i, 0);

		notification.setLatestEventInfo(this, getText(R.string.app_name) , notifyText, pe );
		// Ongoing keeps the user from dismissing it; only-alert-once keeps reposts under the same
		// id from alerting again.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
	}


	/**
	 * Repeating the same category keeps the earlier timestamp, except for ERROR. For example,
	 * DETECTED followed by DETECTED keeps the time, while DETECTED followed by NOT_DETECTED gets a
	 * new one.
	 */
	public void showNotify(int catId, CharSequence info) {
		
		long when = 0;
		if(notification!=null && currentNotifyCat== catId && catId != NOTIFY_CAT_ERROR) {
			when = notification.when;
		}
        // Updated before the mode checks, so the category is current even when the notification is
        // hidden.
        currentNotifyCat = catId;
		createNotification(catId, info, when);
		
		int mode = getNotifyMode();
		
		// ERROR skips both mode checks, so it is posted in every mode.
		if(catId != EyeBuddyApp.NOTIFY_CAT_ERROR) {
		
			if(mode == NOTIFY_MODE_NEVER) { 
				if(notifyVisible) cancelNotify(); 
				return; 
			}
			if(mode == NOTIFY_MODE_ONLY_WHEN_ENABLED && catId == EyeBuddyApp.NOTIFY_CAT_SLEEPING) {
				if(notifyVisible) cancelNotify();
				return;
			}
		}
		
		notificationManager.notify(NOTIFICATION_ID, notification);
		notifyVisible = true;
	}

	
	public int getCurrentNotifyCat() {
		return currentNotifyCat;
	}
	
		
	
	/**
	 * Uses its own manager lookup; the notification shares the one fixed id used everywhere in
	 * this class.
	 */
	public void cancelNotify() {
		NotificationManager manager = 
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
		notifyVisible = false;
	}


	
	/**
	 * Can create the thread, so a preview handler can be set before any start.
	 */
	public void setThreadPreviewHandler(Handler handler) {
		if(buddyThread == null)buddyThread = new EyeBuddyThread7(this);
		buddyThread.setPreviewHandler(handler);	
	}
	
	
    /**
     * Static, so the result is shared across instances. The loop stops at the first front-facing
     * camera, giving the lowest such id.
     */
    public static int getFrontCameraId() {
    	    	
    	if(frontCameraId != -1) return frontCameraId;
    	
        CameraInfo info = new CameraInfo();

        int totalCameras = Camera.getNumberOfCameras();        

        for (int i = 0; i < totalCameras && frontCameraId == -1; i++) {
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            	frontCameraId = i;
            }
        }
        
        return frontCameraId;
    }

	
	/**
	 * An empty hook that a subclass can override.
	 */
	public void onStartBuddyThread() {
		
	}


	/**
	 * Returns true in this class; a subclass can override it.
	 */
	public boolean onBuddyThreadFrame() {
		return true;
	}
	
	
	/**
	 * Errors and warnings always reach logcat; info messages reach logcat and the logger only when
	 * debug is on. With debug off, the log line for thread 12 reads "[12] msg", and no logger
	 * entry is made. Any other category is added to the logger when debug is on but never reaches
	 * logcat.
	 */
	public void LogIt(int logCat, String msg) {		
		boolean debugEnabled = debugLogger.isLogEnabled();
		
		if(debugEnabled || logCat==EyeBuddyLogger.LOG_CAT_ERROR || logCat==EyeBuddyLogger.LOG_CAT_WARN) {
			long threadId = Thread.currentThread().getId();
		
			msg = "[" + threadId + "] " + msg;

			if(debugEnabled) debugLogger.addEntry(new EyeBuddyLogger.LogEntry(logCat, msg));
			
			switch(logCat) {
			case EyeBuddyLogger.LOG_CAT_INFO:
				if(debugEnabled) Log.i(logTag, msg);
				break;
			case EyeBuddyLogger.LOG_CAT_WARN: Log.w(logTag, msg); break;
			case EyeBuddyLogger.LOG_CAT_ERROR: Log.e(logTag, msg); break;
			}
		}
	}
	
	
	/**
	 * Logs at the info category, so nothing is written unless debug is enabled.
	 */
	public void LogIt(String msg) { LogIt(EyeBuddyLogger.LOG_CAT_INFO, msg);	}

	
	
	/**
	 * Decides from the package of the top task and returns a record mode, which doubles as a tick
	 * code. Rules are checked in order: an explicit package record for that package, then camera
	 * permission when camera apps are watched, then the run-on-other-apps setting. When this app
	 * is on top, the first two rules are skipped.
	 */
	public int tickCheck() {
		
		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the one on top.
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		int recordMode = TICK_CHECK_OK;	
		
		// Anything other than exactly one task is treated as a failure, and the result falls back
		// to TICK_CHECK_OK.
		if(runningTasks.size() == 1) {
			ActivityManager.RunningTaskInfo info = runningTasks.get(0);

			final String packageName = info.topActivity.getPackageName();
			
			boolean isOurPackage = packageName.equals(getPackageName());
			if(isOurPackage) LogIt("EyeBuddyApp.isOkToTickNow: we are on top");
				
			if(!isOurPackage) {
				// The first package record with a matching name wins, and its mode is returned as
				// is.
				for(EyeBuddyAppBindRecord r : appBindRecords) {
					if(r.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) continue;
					if(r.packageName==null ) continue;
					if(packageName.equals(r.packageName)) {
						recordMode = r.getRecordMode();
						LogIt("EyeBuddyApp.isOkToTickNow: found this package on top: " + packageName 
								+ ", recordMode = " + recordMode);
						return recordMode;
					}
				}
			}
			
			
			if(!isOurPackage && isAwareCameraApps()) {
				
				PackageInfo pInfo = null;
				PackageManager pManager = getPackageManager();
				
				// An unknown package leaves pInfo null; that is logged and the check falls through
				// to the run-on-other-apps rule.
				try { pInfo = pManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS); }
				catch(NameNotFoundException e) { pInfo = null; }
				
				if(pInfo == null) {
					LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyApp.isOkToTickNow: getPackageInfo failed");
				} else 	{				
					
					boolean foundCameraPermission = false;
					// An app that requests no permissions has a null array here.
					if(pInfo.requestedPermissions != null ) { 
						for(String s : pInfo.requestedPermissions) {
							if(s.equals(Manifest.permission.CAMERA)) {
								foundCameraPermission = true;
								break;
							}
						}
					}
					
					if(foundCameraPermission) {
						LogIt(EyeBuddyLogger.LOG_CAT_WARN, 
								"EyeBuddyApp.isOkToTickNow: top running package: " + packageName
								+ " request permission " + Manifest.permission.CAMERA
								);
						recordMode = TICK_CHECK_SLEEP;
						return recordMode;
					}
				}
			}
			
			LogIt("EyeBuddyApp.isOkToTickNow: no more rules, return isRunOnOtherApps() = " + isRunOnOtherApps());
			// This last rule also decides for this app itself.
			recordMode = isRunOnOtherApps() ? TICK_CHECK_OK : TICK_CHECK_SLEEP;

		} else {
			LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyApp.isOkToTickNow: getRunningTasks failed");
			// Anything other than one task gives TICK_CHECK_OK, without looking at runOnOtherApps.
			recordMode = TICK_CHECK_OK;
		}
				
		return recordMode;
	}
	
	
}
