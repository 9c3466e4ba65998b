/*
 * Acts as the application object that holds the detection settings, saves each one to a shared
 * preferences store, and keeps a private text file of per-app rules. It also sits between the
 * background service, its worker thread and the status notification. onCreate builds three default
 * rule records, then loadOptions reads the stored settings and the saved rules into fields. Each
 * setter writes its new value back with commit and, when the worker thread exists, passes the
 * value to it. tickCheck decides on each tick whether scanning should go on, based on the
 * foreground app, the rules, a camera-permission cache and the lock screen. The notification's
 * category, visibility and foreground state are tracked here so that showNotify and setNotifyMode
 * can keep them in step.
 */
package com.bratelix.android.eyebuddy.v2;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.bratelix.android.eyebuddy.EyeBuddyAppBindRecord;
import com.bratelix.android.eyebuddy.EyeBuddyLogger;
import com.bratelix.android.eyebuddy.EyeBuddyThread7;
import com.bratelix.android.eyebuddy.support.EyeBuddyAppCache;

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

public class EyeBuddyApp extends com.bratelix.android.eyebuddy.EyeBuddyApp {
	/**
	 * Notification categories. createNotification maps each one to an icon and a status text, and
	 * showNotify remembers the latest in currentNotifyCat.
	 */
	public static final int NOTIFY_CAT_NOT_DETECTED = 0;
	public static final int NOTIFY_CAT_DETECTED = 1;
	public static final int NOTIFY_CAT_SLEEPING = 2;
	public static final int NOTIFY_CAT_ERROR = 3;
	public static final int NOTIFY_CAT_SUN = 4;
	public static final int NOTIFY_CAT_TOUCH_DETECTED = 5;
	public static final int NOTIFY_CAT_USER_DETECTED = 6;
	
	/**
	 * Possible results of tickCheck, apart from a matched package rule, which returns that
	 * record's mode value instead.
	 */
	public static final int TICK_CHECK_SLEEP = 0;
	public static final int TICK_CHECK_OK = 1;
	public static final int TICK_CHECK_ON = 2;
	public static final int TICK_CHECK_TOUCH = 3;
	public static final int TICK_CHECK_DEMO_END = 4;
	public static final int TICK_CHECK_RUN_BY_USER = 5;
	
	/**
	 * One id is shared by notify, cancel and startForeground, so each posting replaces the one
	 * before it.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	/**
	 * Modes stored under COMMON_PREFS_HIST_NORMALIZE_MODE and passed to the worker thread together
	 * with the low threshold.
	 */
	public static final int HIST_NORMALIZE_OFF = 0;
	public static final int HIST_NORMALIZE_ON = 1;
	public static final int HIST_NORMALIZE_AUTO = 2;
	
	/**
	 * NEVER hides every category except errors. ALWAYS_WHEN_ACTIVE is the mode in which
	 * setNotifyMode puts the service in the foreground. ONLY_WHEN_ENABLED hides the notification
	 * while the category is sleeping.
	 */
	public static final int NOTIFY_MODE_NEVER = 0;
	public static final int NOTIFY_MODE_ALWAYS_WHEN_ACTIVE = 1;
	public static final int NOTIFY_MODE_ONLY_WHEN_ENABLED = 2;
	

	public static final int PROX_MODE_CLOSE_NONE = 0;
	public static final int PROX_MODE_CLOSE_SKIP = 1;

	
	
	/**
	 * Category last passed to showNotify. It starts as sleeping, so setNotifyMode won't repost a
	 * notification before showNotify has set a real category.
	 */
	private int currentNotifyCat = NOTIFY_CAT_SLEEPING;
	private boolean buddyServiceEnabled = false;
	
	private NotificationManager notificationManager;
	/**
	 * Last notification built by createNotification, or null before the first build. setNotifyMode
	 * reuses it, and showNotify reads its timestamp.
	 */
	private Notification notification;
	
	private IntentFilter broadcastFilter; 
	private EyeBuddyBroadcastReceiver broadcastReceiver;
	/**
	 * Tracks registration so that registering twice or unregistering an unregistered receiver
	 * can't happen.
	 */
	private boolean receiverRegistered = false;
	
	private int faceScanInterval = 5000;

	private int faceScanFrameCount = 3;
	
	private boolean faceDetectEnabled = true;
	private boolean eyesDetectEnabled = true;
	private float detectionSizeFace = 0.25f;
	private float detectionSizeEyes = 0.10f;
	private boolean serviceLockScreenEnabled = false;
	/**
	 * Angle used for each display rotation. When any one changes, all four are sent to the thread
	 * together.
	 */
	private float rotateWhen0 = 90.0f;
	private float rotateWhen90 = 0.0f;
	private float rotateWhen180 = 270.0f;
	private float rotateWhen270 = 180.0f; 
	private boolean serviceRestarted = false;
	
	private boolean debugOptionsVisible = false;
	private boolean nullSurfacePreview = false;
	
	
	/**
	 * Created on demand by startBuddyThread, setThreadPreviewHandler or
	 * setBuddyThreadStateCallback. Every method that forwards to it checks it for null first.
	 */
	private EyeBuddyThread7 buddyThread;
	private boolean previewIsRunning = false;
	private boolean awareCameraApps = true;
	private boolean runOnOtherApps = true;
	private int desiredPreviewCx = 320;
	private int histNormalizeMode = HIST_NORMALIZE_OFF;
	
	private String notifyContentText;
	
	private boolean nativeFaceDetectEnabled = true;
	
	private int notifyMode = NOTIFY_MODE_ALWAYS_WHEN_ACTIVE;
	
	/**
	 * Guards notifyMode between getNotifyMode and the compare-and-set in setNotifyMode.
	 */
	private final Object notifyModeLock = new Object();
	
	/**
	 * True while our notification is shown, whether posted with notify or attached to the
	 * foreground service. cancelNotify clears it.
	 */
	public boolean notifyVisible = false;
	
	private boolean softPowerLock = false;
	
	private float histNormalizeLowThreshold = 10.0f;
	
	private int sensorProxMode = PROX_MODE_CLOSE_NONE;
	private float sensorProxThreshold = 1.0f;
	
	private boolean touchDetectorEnabled = false;
	
	public final static String COMMON_PREFS_NAME = "EyeBuddyPreferences";

	public final static String COMMON_PREFS_SERVICE_ENABLED =  "EyeBuddyServiceEnabled";
    public final static String COMMON_PREFS_SCAN_INTERVAL =  "EyeBuddyScanInterval";
    public final static String COMMON_PREFS_SCAN_FRAME_COUNT =  "EyeBuddyScanFrameCount";
    public final static String COMMON_PREFS_FACE_DETECT_ENABLED =  "EyeBuddyFaceDetectEnabled";
    public final static String COMMON_PREFS_EYES_DETECT_ENABLED =  "EyeBuddyEyesDetectEnabled";
    public final static String COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED =  "EyeBuddyAltFaceDetectEnabled";
    public final static String COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN =  "EyeBuddyServiceActiveOnLockScreen";
    public final static String COMMON_PREFS_ROTATE_WHEN_0 =  "EyeBuddyRotateWhen0";
    public final static String COMMON_PREFS_ROTATE_WHEN_90 =  "EyeBuddyRotateWhen90";
    public final static String COMMON_PREFS_ROTATE_WHEN_180 =  "EyeBuddyRotateWhen180";
    public final static String COMMON_PREFS_ROTATE_WHEN_270 =  "EyeBuddyRotateWhen270";
    public final static String COMMON_PREFS_DEBUG_OPTIONS =  "EyeBuddyServiceDebugOptions";
    public final static String COMMON_PREFS_DEBUG_ENABLED = "EyeBuddyServiceDebugEnabled";
    public final static String COMMON_PREFS_NULL_SURFACE_PREVIEW = "EyeBuddyServiceNullSurfacePreview";
    public final static String COMMON_PREFS_FACE_DETECT_SIZE = "EyeBuddyFaceDetectSize";
    public final static String COMMON_PREFS_EYES_DETECT_SIZE = "EyeBuddyEyesDetectSize";
    public final static String COMMON_PREFS_RUN_ON_OTHER_APPS = "EyeBuddyRunOnOtherApps";
    public final static String COMMON_PREFS_DESIRED_PREVIEW_CX = "EyeBuddyDesiredPreviewCx";
    public final static String COMMON_PREFS_HIST_NORMALIZE = "EyeBuddyHistNormalize";
    public final static String COMMON_PREFS_HIST_NORMALIZE_MODE = "EyeBuddyHistNormalizeMode";
    public final static String COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD = "EyeBuddyHistNormalizeLowThreshold";
    public final static String COMMON_PREFS_AWARE_CAMERA_APPS = "EyeBuddyAwareCameraApps";
    public final static String COMMON_PREFS_NOTIFY_MODE = "EyeBuddyNotifyMode";
    public final static String COMMON_PREFS_SOFT_POWER_LOCK = "EyeBuddySoftPowerLock";
    public final static String COMMON_PREFS_SENSOR_PROX_MODE = "EyeBuddySensorProxMode";
    public final static String COMMON_PREFS_SENSOR_PROX_THRESHOLD = "EyeBuddySensorProxThreshold";
    public final static String COMMON_PREFS_TOUCH_DETECTOR_ENABLED = "EyeBuddyTouchDetectorEnabled";
    public final static String COMMON_PREFS_APP_BIND_RECORDS = "EyeBuddyAppBindRecords";

	/**
	 * Remembers, per package, whether it requests the camera permission, so tickCheck asks the
	 * package manager only until the package has been looked up and cached.
	 */
	private final EyeBuddyAppCache appCache = new EyeBuddyAppCache();
	
	
    /**
     * Kept in optionsDir, one rule per line: a mode digit followed by the package name.
     */
    private static final String appBindFilename = "appbind.txt";
	
	protected Class<?> primaryActivityClass;
	protected Class<?> prefActivityClass;
	
	/**
	 * Holds the three default records plus the user's package records, sorted after a file load.
	 * getAppBindRecords hands out this same list.
	 */
	private ArrayList<EyeBuddyAppBindRecord> appBindRecords;
	
	// recordCameraApps, recordLockScreen and recordOtherApps are the earlier app's fields, which
	// EyeBuddyAppBindActivity reads
	
	private File optionsDir;
	
	/**
	 * Set by startBuddyService and consumed by the next tickCheck, which then returns
	 * TICK_CHECK_RUN_BY_USER exactly once.
	 */
	private boolean firstRunByUser = false;
	

	/**
	 * Order matters here. The default records and the list must exist before loadOptions, which
	 * sets their modes and refills the list. optionsDir must also be set before loadOptions reads
	 * the rules file.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		primaryActivityClass = EyeBuddyPrimary.class;
		prefActivityClass = EyeBuddyPreferenceActivity.class;
		notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
		createDefaultBindRecords();
		appBindRecords = new ArrayList<EyeBuddyAppBindRecord>();
		optionsDir = getDir("optoins", Context.MODE_PRIVATE);
		loadOptions();
	}
	

	// the built-in lock screen, camera apps and other apps records
	private void createDefaultBindRecords() {
		// All three defaults start as sleeping. loadOptions then sets the mode of each from its
		// stored setting.
		recordLockScreen = new EyeBuddyAppBindRecord(EyeBuddyAppBindRecord.RECORD_TYPE_LOCK_SCREEN, 
				getString(R.string.bind_default_lock_screen_summary), 
				getString(R.string.bind_default_lock_screen_title), 
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		recordCameraApps = new EyeBuddyAppBindRecord(EyeBuddyAppBindRecord.RECORD_TYPE_ALL_CAMERA_APPS, 
				getString(R.string.bind_default_photo_app_summary), 
				getString(R.string.bind_default_photo_app_title), 
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		recordOtherApps = new EyeBuddyAppBindRecord(EyeBuddyAppBindRecord.RECORD_TYPE_ALL_OTHER_APPS, 
				getString(R.string.bind_default_all_other_summary), 
				getString(R.string.bind_default_all_other_title), 
				EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);		
	}


	public void setPreviewIsRunning(boolean previewIsRunning) {
		this.previewIsRunning = previewIsRunning;
	}
	
	public boolean isPreviewIsRunning() {
		return previewIsRunning;
	}
	
	/**
	 * Reads each setting from the multi-process preferences and mirrors three of them into the
	 * default records' modes. It finishes by reloading the per-app rules.
	 */
	private void loadOptions() {
		boolean b;
		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
		// Service enabled, face detection and eyes detection are stored as the ints 1 or 0, to
		// match their setters. Any stored value other than 1 reads as false.
		buddyServiceEnabled = prefs.getInt(COMMON_PREFS_SERVICE_ENABLED, 0) == 1;
		faceScanInterval = prefs.getInt(COMMON_PREFS_SCAN_INTERVAL, 5000);
		faceScanFrameCount = prefs.getInt(COMMON_PREFS_SCAN_FRAME_COUNT, 3);
		faceDetectEnabled = prefs.getInt(COMMON_PREFS_FACE_DETECT_ENABLED, 1) == 1;
		eyesDetectEnabled = prefs.getInt(COMMON_PREFS_EYES_DETECT_ENABLED, 1) == 1;
		nativeFaceDetectEnabled = prefs.getBoolean(COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED, true);
		serviceLockScreenEnabled = prefs.getBoolean(COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN, false);
		// The lock screen record is enabled when the lock screen setting is on and sleeping
		// otherwise.
		recordLockScreen.setRecordMode(serviceLockScreenEnabled ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		detectionSizeFace = prefs.getFloat(COMMON_PREFS_FACE_DETECT_SIZE, 0.25f);
		detectionSizeEyes = prefs.getFloat(COMMON_PREFS_EYES_DETECT_SIZE, 0.10f);
		rotateWhen0 =  prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_0, 90.0f);
		rotateWhen90 =  prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_90, 0.0f);
		rotateWhen180 =  prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_180, 270.0f);
		rotateWhen270 =  prefs.getFloat(COMMON_PREFS_ROTATE_WHEN_270, 180.0f);
		debugOptionsVisible = prefs.getBoolean(COMMON_PREFS_DEBUG_OPTIONS, false);
		// The debug switch lives in the logger rather than in a field here.
		debugLogger.setLogEnabled(prefs.getBoolean(COMMON_PREFS_DEBUG_ENABLED, false));
		nullSurfacePreview = prefs.getBoolean(COMMON_PREFS_NULL_SURFACE_PREVIEW, false);
		awareCameraApps= prefs.getBoolean(COMMON_PREFS_AWARE_CAMERA_APPS, true);
		// The camera apps record mode is the inverse of awareCameraApps (aware gives sleeping). The
		// lock screen and other apps records are enabled when their settings are.
		recordCameraApps.setRecordMode(awareCameraApps ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
		runOnOtherApps = prefs.getBoolean(COMMON_PREFS_RUN_ON_OTHER_APPS, true);
		recordOtherApps.setRecordMode(runOnOtherApps ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
		desiredPreviewCx = prefs.getInt(COMMON_PREFS_DESIRED_PREVIEW_CX, 320);
		// A missing mode key reads as -1, and then the older boolean key decides: true gives
		// HIST_NORMALIZE_ON, false or absent gives OFF. AUTO can only come from the mode key.
		histNormalizeMode = prefs.getInt(COMMON_PREFS_HIST_NORMALIZE_MODE, -1);
		if (histNormalizeMode == -1) {
			b = prefs.getBoolean(COMMON_PREFS_HIST_NORMALIZE, false);
			histNormalizeMode = b ? HIST_NORMALIZE_ON : HIST_NORMALIZE_OFF;
		}
		histNormalizeLowThreshold = prefs.getFloat(COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD, 10.0f);
		notifyMode = prefs.getInt(COMMON_PREFS_NOTIFY_MODE, NOTIFY_MODE_ALWAYS_WHEN_ACTIVE);
		sensorProxMode = prefs.getInt(COMMON_PREFS_SENSOR_PROX_MODE, PROX_MODE_CLOSE_NONE);
		sensorProxThreshold = prefs.getFloat(COMMON_PREFS_SENSOR_PROX_THRESHOLD, 1.0f);
		// When no value is stored this loads true, which differs from the field's initial false.
		touchDetectorEnabled = prefs.getBoolean(COMMON_PREFS_TOUCH_DETECTOR_ENABLED, true);
		// The system screen-off timeout only picks the default for soft power lock when none is
		// stored. A timeout of 30000 or more enables it and 15000 disables it. If the setting
		// can't be read, the fallback 1 also disables it.
		int autoTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1);
		b = prefs.getBoolean(COMMON_PREFS_SOFT_POWER_LOCK, autoTimeout >= 30000 /*default*/);
		LogIt(EyeBuddyLogger.LOG_CAT_INFO, "screenOffTimeout = " + autoTimeout + ", softPowerLock = " + b);
		softPowerLock = b;
		loadAppBindRecords(prefs);
	}

	/**
	 * Rebuilds the list from scratch: first the three defaults, then one package record for each
	 * distinct non-empty line of the rules file.
	 */
	private void loadAppBindRecords(SharedPreferences prefs) {
		appBindRecords.clear();
		appBindRecords.add(recordLockScreen);
		appBindRecords.add(recordCameraApps);
		appBindRecords.add(recordOtherApps);
        File metaFile = new File(optionsDir, appBindFilename);
        // Without a rules file the list holds only the defaults, unsorted.
        if (!metaFile.exists())
		return;
        boolean success = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(metaFile));
            success = true;
        }
        catch(FileNotFoundException e) {
        }
        if (success && reader != null) {
        	// A set drops repeated lines, so "1" plus a package written twice yields one record.
        	// The same package under two different digits still yields two records.
        	HashSet<String> records = new HashSet<String>();
        	String entry;
        	// Reads until end of file or the first read error. Lines read before an error are
        	// kept.
        	for (;;) {
        		entry = null;
        		success = false;
                try {
                	entry = reader.readLine();
                    success = true;
	            }
                catch (IOException e) {
                }
	            if (!success || entry == null)
	            	break;
	            if (!entry.isEmpty())
	            	records.add(entry);
	        }	
        	try {
        		reader.close();
        	} catch (IOException e) {}
        	PackageManager pm = getPackageManager();
        	for (String s : records) {
                // A line shorter than two characters can't hold both a mode digit and a package
                // name, so it is skipped.
                if (s.length() >= 2) {
	        		// the first character holds the record mode, the rest is the package name
	        		int recordMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
	        		char recordModeChar = s.charAt(0);
	        		// Any first character other than 0, 1 or 2 leaves the mode at sleeping.
	        		switch (recordModeChar) {
	        		case '0':
	        			recordMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
	        			break;
	        		case '1':
	        			recordMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
	        			break;
	        		case '2':
	        			recordMode = EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON;
	        			break;
	        		}	
	        		String pkgName = s.substring(1);
	        		// An entry is dropped when createNewRecord returns null for it.
	        		EyeBuddyAppBindRecord record = EyeBuddyAppBindRecord.createNewRecord(pm, pkgName, recordMode);
	        		if (record != null) 
	        			appBindRecords.add(record);
	        	}	
        	}
            // The whole list, defaults included, is sorted with BindRecordComparator.
            Collections.sort(appBindRecords, new EyeBuddyAppBindRecord.BindRecordComparator());
        }
	}
	
	/**
	 * Overwrites the rules file with one line per package record, in list order, using the digits
	 * loadAppBindRecords reads back. The default records are not written, since their modes come
	 * from preferences. If the file can't be opened nothing is written; on a write error the loop
	 * stops and the lines already written stay.
	 */
	public void saveAppBindRecords() {
        boolean success = false;
        File metaFile = new File(optionsDir, appBindFilename);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(metaFile));
            success = true;
        }
        catch(IOException e) {
        }
        if (success && writer != null) {
        	for (EyeBuddyAppBindRecord record: appBindRecords) {
        		// only package records (user-selected apps) are stored
        		if (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE)
        			continue;
        		String recordModeStr;
        		// Sleeping and any unknown mode are both written as "0".
        		switch (record.getRecordMode()) {
        		case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED:
        			recordModeStr = "1";
        			break;
        		case EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON:
        			recordModeStr = "2";
        			break;
        		default:
        			recordModeStr = "0";
        		}
        		// For example, an enabled record for package p is written as "1p".
        		String entry = recordModeStr + record.packageName;
        		success = false;
        		try {
        			writer.write(entry);
        			writer.newLine();
                    success = true;
        		} catch (IOException e) {} 
        		if (!success)
        			break;
        	}
        	try {
				writer.flush();
	        	writer.close();
			} catch (IOException e) {}
        }
	}

	/**
	 * @return the sensorProxMode
	 */
	public int getSensorProxMode() {
		return sensorProxMode;
	}

	/**
	 * @return the sensorProxThreshold
	 */
	public float getSensorProxThreshold() {
		return sensorProxThreshold;
	}

	/**
	 * @return the histNormalizeLowThreshold
	 */
	public float getHistNormalizeLowThreshold() {
		return histNormalizeLowThreshold;
	}

	public int getNotifyMode() {
		// Read under the same lock that setNotifyMode uses for its compare-and-set.
		synchronized(notifyModeLock) {
			return notifyMode;
		}
	}
	

	/**
	 * @return the softPowerLock
	 */
	public boolean isSoftPowerLock() {
		return softPowerLock;
	}

	/**
	 * @return the touchDetectorEnabled
	 */
	public boolean isTouchDetectorEnabled() {
		return touchDetectorEnabled;
	}

	public int getHistNormalizeMode() {
		return histNormalizeMode;
	}

	public int getDesiredPreviewCx() {
		return desiredPreviewCx;
	}

	/**
	 * Returns the live list, not a copy. Changes made through it reach the file only when
	 * saveAppBindRecords is called.
	 */
	public ArrayList<EyeBuddyAppBindRecord> getAppBindRecords() {
		return appBindRecords;
	}

	public boolean isRunOnOtherApps() {
		return runOnOtherApps;
	}

	public boolean isAwareCameraApps() {
		return awareCameraApps;
	}

	public boolean isNullSurfacePreview() {
		return nullSurfacePreview;
	}

	public final boolean isDebugOptionsVisible() {
		return debugOptionsVisible;
	}

	public final boolean isServiceRestarted() {
		return serviceRestarted;
	}

	public void setServiceRestarted(boolean serviceRestarted) {
		this.serviceRestarted = serviceRestarted;
	}

	public boolean isBuddyServiceEnabled() {
		return buddyServiceEnabled;
	}
	
	public boolean isFaceDetectEnabled() {
		return faceDetectEnabled;
	}

	public boolean isNativeFaceDetectEnabled() {
		return nativeFaceDetectEnabled;
	}

	public boolean isEyesDetectEnabled() {
		return eyesDetectEnabled;
	}

	public boolean isServiceActiveOnLockScreen() {
		return serviceLockScreenEnabled;
	}

	public int getFaceScanInterval() {
		return faceScanInterval;
	}
	
	public int getFaceScanFrameCount() {
		return faceScanFrameCount;
	}

	public float getFaceDetectSize() {
		return detectionSizeFace;
	}
	
	public float getEyesDetectSize() {
		return detectionSizeEyes;
	}

	public float getRotateWhen0() {
		return rotateWhen0;
	}
	public float getRotateWhen90() {
		return rotateWhen90;
	}
	public float getRotateWhen180() {
		return rotateWhen180;
	}
	public float getRotateWhen270() {
		return rotateWhen270;
	}
	
	
	/**
	 * Stores the new mode, then brings the running service and the notification in line with it. A
	 * switch to or from ALWAYS_WHEN_ACTIVE needs the service object, so that work happens after
	 * binding, in onServiceConnected. Other switches only post or cancel the notification here. An
	 * unchanged mode returns at once without saving.
	 */
	public void setNotifyMode(int notifyMode) {
		int prevNotifyMode;
		synchronized(notifyModeLock) {
			// The compare and the swap happen under the lock, so two callers can't both act on the
			// same previous mode.
			if (notifyMode == this.notifyMode)
				return;
			prevNotifyMode = this.notifyMode;
			this.notifyMode = notifyMode;
		}
		SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(COMMON_PREFS_NOTIFY_MODE, notifyMode);
		editor.commit();
		// Passing true counts a service that is waiting to restart as not running.
		boolean running = isBuddyServiceRunning(true);
		if (running) {
			if (notifyMode == NOTIFY_MODE_ALWAYS_WHEN_ACTIVE || prevNotifyMode == NOTIFY_MODE_ALWAYS_WHEN_ACTIVE) {
				ServiceConnection serviceConnection = new ServiceConnection() {
				    @Override
				    public void onServiceConnected(ComponentName name, IBinder service) {
				    	// The mode is read when the connection arrives, so a change made before
				    	// the bind completes is the one applied.
				    	boolean fgMode = (EyeBuddyApp.this.notifyMode == NOTIFY_MODE_ALWAYS_WHEN_ACTIVE);
				        EyeBuddyService buddyService = ((EyeBuddyService.EyeBuddyServiceBinder) service).getService();
				        if (fgMode) {
				        	// Without a built notification startForeground can't be called, and
				        	// the service stays in the background.
				        	if (!buddyService.isForeground && notification != null) {
				        		// The separately posted notification is cancelled first, and
				        		// startForeground then reuses the same id.
				        		if (notifyVisible)
				            		cancelNotify();
					            buddyService.isForeground = true;
					            buddyService.startForeground(NOTIFICATION_ID, notification);
								notifyVisible = true;
				        	}
				        } else if (buddyService.isForeground) {
				            buddyService.isForeground = false;
				            // stopForeground(true) also removes the notification. It is reposted
				            // with notify unless the mode is NEVER or the category is sleeping.
				            buddyService.stopForeground(true);
					        if (EyeBuddyApp.this.notifyMode != NOTIFY_MODE_NEVER && notification != null && currentNotifyCat != NOTIFY_CAT_SLEEPING) {
								notificationManager.notify(NOTIFICATION_ID, notification);
								notifyVisible = true;
							} else
								notifyVisible = false;
				        }
				        // The binding exists only for this one change and is released as soon as
				        // it is done.
				        unbindService(this);
				    }

				    @Override
				    public void onServiceDisconnected(ComponentName name) {
				    }
				};
			    Intent intent = new Intent(this, getServiceClass());
			    // BIND_AUTO_CREATE lets the bind go ahead, and the running check above makes sure
			    // the service already exists.
			    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);			
			} else {
				// Neither the old nor the new mode is ALWAYS_WHEN_ACTIVE here. Under NEVER an
				// error notification is left visible.
				switch (notifyMode) {
				case NOTIFY_MODE_NEVER:
					if (notifyVisible && currentNotifyCat != NOTIFY_CAT_ERROR)
						cancelNotify();
					break;
				case NOTIFY_MODE_ONLY_WHEN_ENABLED:
					// Under ONLY_WHEN_ENABLED the last notification is reposted unless the
					// category is sleeping.
					if (notification != null && currentNotifyCat != NOTIFY_CAT_SLEEPING) {
						notificationManager.notify(NOTIFICATION_ID, notification);
						notifyVisible = true;
					}
					break;
				}
			}
		} else {
			// With no service running, only a switch to NEVER needs action, and error
			// notifications are still kept.
			if (notifyMode == NOTIFY_MODE_NEVER && notifyVisible && currentNotifyCat != NOTIFY_CAT_ERROR)
        		cancelNotify();
		}
	}

	public void setSensorProxMode(int sensorProxMode, float sensorProxThreshold) {
		// Both values are saved and sent to the thread together when either of them changes.
		if (sensorProxMode != this.sensorProxMode || sensorProxThreshold != this.sensorProxThreshold) {
			this.sensorProxMode = sensorProxMode;
			this.sensorProxThreshold = sensorProxThreshold;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(COMMON_PREFS_SENSOR_PROX_MODE, sensorProxMode);
			editor.putFloat(COMMON_PREFS_SENSOR_PROX_THRESHOLD, sensorProxThreshold);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setSensorProxMode(sensorProxMode, sensorProxThreshold);
		}	
	}

	public void setHistNormalizeMode(int histNormalizeMode, float histNormalizeLowThreshold) {
		// Mode and threshold are saved and sent together when either of them changes.
		if (histNormalizeMode != this.histNormalizeMode || histNormalizeLowThreshold != this.histNormalizeLowThreshold) {
			this.histNormalizeMode = histNormalizeMode;
			this.histNormalizeLowThreshold = histNormalizeLowThreshold;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(COMMON_PREFS_HIST_NORMALIZE_MODE, histNormalizeMode);
			editor.putFloat(COMMON_PREFS_HIST_NORMALIZE_LOW_THRESHOLD, histNormalizeLowThreshold);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setNormalizeHistMode(histNormalizeMode, histNormalizeLowThreshold);
		}	
	}

	public void setSoftPowerLock(boolean softPowerLock) {
		// This value is only saved; no running thread is told about it.
		if (softPowerLock != this.softPowerLock) {
			this.softPowerLock = softPowerLock;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_SOFT_POWER_LOCK, softPowerLock);
			editor.commit();
		}
	}

	
	public void setTouchDetectorEnabled(boolean touchDetectorEnabled) {
		if (touchDetectorEnabled != this.touchDetectorEnabled) {
			this.touchDetectorEnabled = touchDetectorEnabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_TOUCH_DETECTOR_ENABLED, touchDetectorEnabled);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setTouchDetectorEnabled(touchDetectorEnabled);
		}
	}
	
	public void setDesiredPreviewCx(int desiredPreviewCx) {
		// This value is only saved; nothing is forwarded to the thread.
		if (desiredPreviewCx != this.desiredPreviewCx) {
			this.desiredPreviewCx = desiredPreviewCx;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(COMMON_PREFS_DESIRED_PREVIEW_CX, desiredPreviewCx);
			editor.commit();
		}
	}
	
	public void setRunOnOtherApps(boolean runOnOtherApps) {
		// This value is only saved. tickCheck reads the field directly on its next call.
		if (runOnOtherApps != this.runOnOtherApps) {
			this.runOnOtherApps = runOnOtherApps;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_RUN_ON_OTHER_APPS, runOnOtherApps);
			editor.commit();
		}
	}
	
	public void setAwareCameraApps(boolean awareCameraApps) {
		// This value is only saved. tickCheck reads the field on its next call to decide whether
		// camera apps put scanning to sleep.
		if (awareCameraApps != this.awareCameraApps) {
			this.awareCameraApps = awareCameraApps;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_AWARE_CAMERA_APPS, awareCameraApps);
			editor.commit();
		}
	}
	
	public void setNullSurfacePreview(boolean nullSurfacePreview) {
		if (nullSurfacePreview != this.nullSurfacePreview) {
			this.nullSurfacePreview = nullSurfacePreview;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_NULL_SURFACE_PREVIEW, nullSurfacePreview);
			editor.commit();
		}
	}
	
	public void setServiceActiveOnLockScreen(boolean serviceLockScreenEnabled) {
		// This value is only saved. tickCheck reads it when running on other apps is off.
		if (serviceLockScreenEnabled != this.serviceLockScreenEnabled) {
			this.serviceLockScreenEnabled = serviceLockScreenEnabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_SERVICE_ACTIVE_ON_LOCKSCREEN, serviceLockScreenEnabled);
			editor.commit();
		}
	}
	
	public void setRotateWhen0(float angle) {
		if (angle != rotateWhen0) {
			rotateWhen0 = angle;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(COMMON_PREFS_ROTATE_WHEN_0, rotateWhen0);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setRotationAngles(rotateWhen0, rotateWhen90, rotateWhen180, rotateWhen270);
		}
	}

	public void setRotateWhen90(float angle) {
		if (angle != rotateWhen90) {
			rotateWhen90 = angle;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(COMMON_PREFS_ROTATE_WHEN_90, rotateWhen90);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setRotationAngles(rotateWhen0, rotateWhen90, rotateWhen180, rotateWhen270);
		}
	}

	public void setRotateWhen180(float angle) {
		if (angle != rotateWhen180) {
			rotateWhen180 = angle;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(COMMON_PREFS_ROTATE_WHEN_180, rotateWhen180);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setRotationAngles(rotateWhen0, rotateWhen90, rotateWhen180, rotateWhen270);
		}
	}

	public void setRotateWhen270(float angle) {
		if (angle != rotateWhen270) {
			rotateWhen270 = angle;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(COMMON_PREFS_ROTATE_WHEN_270, rotateWhen270);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setRotationAngles(rotateWhen0, rotateWhen90, rotateWhen180, rotateWhen270);
		}
	}

	public void setFaceDetectEnabled(boolean enabled) {
		if (enabled != faceDetectEnabled) {
			faceDetectEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			// Stored as the int 1 or 0, matching how loadOptions reads it back.
			editor.putInt(COMMON_PREFS_FACE_DETECT_ENABLED, enabled ? 1 : 0);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setFaceDetectEnabled(enabled);
		}	
	}
	
	public void setNativeFaceDetectEnabled(boolean enabled) {
		if (enabled != nativeFaceDetectEnabled) {
			nativeFaceDetectEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_NATIVE_FACE_DETECT_ENABLED, enabled);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setNativeFaceDetectEnabled(enabled);
		}	
	}
	
	public void setEyesDetectEnabled(boolean enabled) {
		if (enabled != eyesDetectEnabled) {
			eyesDetectEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			// Stored as the int 1 or 0, matching how loadOptions reads it back.
			editor.putInt(COMMON_PREFS_EYES_DETECT_ENABLED, enabled ? 1 : 0);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setEyesDetectEnabled(enabled);
		}	
	}
	
	public void setEyesDetectSize(float size) {
		if (size != detectionSizeEyes) {
			detectionSizeEyes = size;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(COMMON_PREFS_EYES_DETECT_SIZE, size);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setEyesDetectSize(size);
		}	
	}

	public void setFaceDetectSize(float size) {
		if (size != detectionSizeFace) {
			detectionSizeFace = size;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(COMMON_PREFS_FACE_DETECT_SIZE, size);
			editor.commit();
			if (buddyThread != null)
				buddyThread.setFaceDetectSize(size);
		}	
	}
	
	/**
	 * Records the user's choice only. The service itself is started and stopped by
	 * startBuddyService and stopBuddyService.
	 */
	public void setBuddyServiceEnabled(boolean enabled) {
		if (enabled != buddyServiceEnabled) {
			buddyServiceEnabled = enabled;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(COMMON_PREFS_SERVICE_ENABLED, enabled ? 1 : 0);
			editor.commit();
		}	
	}
	
	public void setFaceScanInterval(int interval) {
		if (interval != faceScanInterval) {
			faceScanInterval = interval;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(COMMON_PREFS_SCAN_INTERVAL, interval);
			editor.commit();
		}	
	}
	
	public void setFaceScanFrameCount(int count) {
		if (count != faceScanFrameCount) {
			faceScanFrameCount = count;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(COMMON_PREFS_SCAN_FRAME_COUNT, count);
			editor.commit();
		}	
	}
	
	public void setDebugOptionsVisible(boolean visible) {
		if (visible != debugOptionsVisible) {
			debugOptionsVisible = visible;
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_DEBUG_OPTIONS, visible);
			editor.commit();
		}	
	}

	public void setDebugEnabled(boolean enabled) {
		// Compares against the logger's current state, since no field here holds it.
		if (enabled != debugLogger.isLogEnabled()) {
			debugLogger.setLogEnabled(enabled);
			SharedPreferences prefs = getSharedPreferences(COMMON_PREFS_NAME, MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(COMMON_PREFS_DEBUG_ENABLED, enabled);
			editor.commit();
		}	
	}
	
	/**
	 * The single place that names the service class. Start, stop, bind and the running check all
	 * go through it.
	 */
	protected Class<?> getServiceClass() {
		return EyeBuddyService.class;
	}
	
	public void startBuddyService(boolean fromActivity) {
		// With fromActivity true, the next tickCheck returns TICK_CHECK_RUN_BY_USER once before
		// any other rule is checked.
		firstRunByUser = fromActivity;
		startService(new Intent(this, getServiceClass()));
	}
	
	public void stopBuddyService() {
		stopService(new Intent(this, getServiceClass()));
	}
	
	/**
	 * Searches the running services for this package's service class. When skipRestarting is true,
	 * a match with a non-zero restarting value ends the search with false.
	 */
	public boolean isBuddyServiceRunning(boolean skipRestarting) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    boolean found = false;
	    String svcName = getServiceClass().getName();
	    String pkgName = getPackageName();
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (svcName.equals(service.service.getClassName()) && pkgName.equals(service.service.getPackageName())) {
	            if (skipRestarting && service.restarting != 0)
	            	break;
	            found = true;
	            break;
	        }
	    }
	    return found;
	}

	/**
	 * The receiver and filter are built once and reused. The flag means repeated calls register
	 * only once.
	 */
	public void registerBuddyReceiver() {
		if (broadcastReceiver == null)
			broadcastReceiver = new EyeBuddyBroadcastReceiver(this);
		if (broadcastFilter == null) {
			broadcastFilter = new IntentFilter();
			broadcastFilter.addAction(Intent.ACTION_SCREEN_ON);
			broadcastFilter.addAction(Intent.ACTION_SCREEN_OFF);
			broadcastFilter.addAction(Intent.ACTION_USER_PRESENT);
		}
		if (!receiverRegistered) {
			registerReceiver(broadcastReceiver, broadcastFilter);
			receiverRegistered = true;
		}
				
	}
	
	public void unregisterBuddyReceiver() {
		if (broadcastReceiver != null && receiverRegistered) {
			unregisterReceiver(broadcastReceiver);
			receiverRegistered = false;
		}
	}
	
	public void onUserPresent() {
		// Starts the thread directly on the calling thread, not through a post.
		startBuddyThread(false);
	}
	
	public void onScreenOff() {
		// Stops the thread and shows the sleeping notification with the screen-off reason as its
		// details.
		stopBuddyThread(true, getString(R.string.due_to_screen_off));
	}
	
	/**
	 * With callViaPost true, the start runs later on the main looper's thread rather than in the
	 * caller. If the main looper is null, the start is skipped. The thread object itself is always
	 * created here first.
	 */
	public void startBuddyThread(boolean callViaPost) {
		if (buddyThread == null)
			buddyThread = new EyeBuddyThread7(this);
		if (callViaPost) {
			Looper l = Looper.getMainLooper();
			if (l != null) {
				Handler h = new Handler(l);
				h.post(new Runnable() {
					
					@Override
					public void run() {
						buddyThread.startBuddyThread();
					}
				});
			}
		} else 
			buddyThread.startBuddyThread();
	}
	
	public boolean isBuddyThreadRunning() {
		return buddyThread == null ? false : buddyThread.isBuddyThreadRunning();
	}
	
	public void stopBuddyThread(boolean showNotification, String details ) {
		if (buddyThread != null)
			buddyThread.stopBuddyThread();
		if (showNotification)
			showNotify(NOTIFY_CAT_SLEEPING, details);
	}
	
	/**
	 * Builds the notification for a category, stores it in the notification field and returns it,
	 * and rewrites notifyContentText as it goes. The text is a "service is" prefix plus a phrase
	 * for the category, except for errors, whose text replaces the prefix. A when above 0 fixes
	 * the timestamp; 0 leaves the builder's own time.
	 */
	public Notification createNotification(int notifyCat, CharSequence details, long when) {
		// A category with no case below leaves the icon at 0 and the text as the bare prefix.
		int icon = 0;
		
		notifyContentText = getString(R.string.notify_service_is);
		
		switch (notifyCat) {
		case NOTIFY_CAT_DETECTED:
			icon = R.drawable.stat_smile;
			notifyContentText += ' ' + getString(R.string.notify_service_active_face);
			break;
		case NOTIFY_CAT_USER_DETECTED:
			icon = R.drawable.stat_smile;
			notifyContentText += ' ' + getString(R.string.notify_service_active_user);
			break;
		case NOTIFY_CAT_TOUCH_DETECTED:
			icon = R.drawable.stat_smile;
			notifyContentText += ' ' + getString(R.string.notify_service_active_touch);
			break;
		case NOTIFY_CAT_NOT_DETECTED:
			icon = R.drawable.stat_sad;
			notifyContentText += ' ' + getString(R.string.notify_service_active_no_face);
			break;
		case NOTIFY_CAT_SLEEPING:
			icon = R.drawable.stat_sleep;
			notifyContentText += ' ' + getString(R.string.notify_service_sleeping);
			// With details d, the sleeping text ends in " (d)."; with null details it just ends in
			// a period.
			if (details != null)
				notifyContentText += " (" + details + ")";
			notifyContentText += ".";
			break;
		case NOTIFY_CAT_SUN:
			icon = R.drawable.stat_sun;
			notifyContentText += ' ' + getString(R.string.notify_service_active_always_on);
			break;
		case NOTIFY_CAT_ERROR:
			icon = R.drawable.stat_bad;
			notifyContentText = getString(R.string.notify_service_error);
			if (details != null)
				notifyContentText += ": " + details;
			notifyContentText += ".";
			break;
		}
		// " (R)" is added in every category while the service is marked as restarted.
		if (serviceRestarted) {
			notifyContentText = notifyContentText + " (R)";			
		}
        // SINGLE_TOP together with CLEAR_TOP brings an existing primary activity forward instead
        // of stacking a new one.
        Intent myIntent = new Intent(this, primaryActivityClass);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                myIntent, 0);
        // Build the notification
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
	        this)
	        .setSmallIcon(icon)
	        .setContentIntent(pendingIntent)
	        .setContentTitle(getText(R.string.app_name))
	        .setContentText(notifyContentText)
	        .setOngoing(true)
	        .setOnlyAlertOnce(true);
		// Only a positive when is applied, which is how showNotify carries the original time
		// across rebuilds.
		if (when > 0) {
			notiBuilder.setWhen(when);
		}
        notification = notiBuilder.build();
        return notification;
	}
	
	public void showNotify(int notifyCat, CharSequence details) {
		// Zero asks for a fresh time. For example, two NOT_DETECTED calls in a row keep the first
		// timestamp, while NOT_DETECTED followed by DETECTED gets a new one, and every error gets
		// a new one.
		long when = 0;
		if (notification != null && currentNotifyCat == notifyCat && notifyCat != NOTIFY_CAT_ERROR) // keep the original time while the category is unchanged
			when = notification.when; 
		// The category is recorded even when the notification is then suppressed, so setNotifyMode
		// can later post the right one.
		currentNotifyCat = notifyCat;
		createNotification(notifyCat, details, when);
		int notifyMode = getNotifyMode();
		// An error is always posted, whatever the mode. NEVER cancels anything visible, and
		// ONLY_WHEN_ENABLED cancels when the category is sleeping.
		if (notifyCat != NOTIFY_CAT_ERROR) {
			if (notifyMode == NOTIFY_MODE_NEVER) {
				if (notifyVisible)
					cancelNotify();
				return;
			} else if (notifyMode == NOTIFY_MODE_ONLY_WHEN_ENABLED && notifyCat == NOTIFY_CAT_SLEEPING) {
				if (notifyVisible)
					cancelNotify();
				return;
			}
		}
		// Posting with the fixed id replaces the earlier notification, including the one attached
		// to a foreground service.
		notificationManager.notify(NOTIFICATION_ID, notification);
		notifyVisible = true;
	}

	public int getCurrentNotifyCat() {
		return currentNotifyCat;
	}
	
	public void cancelNotify() {
		// Looks up the manager again rather than using the field, then cancels by the shared id.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		notifyVisible = false;
	}

	public void setThreadPreviewHandler(Handler handler) {
		// Creates the thread if needed, so a handler can be attached before the thread is started.
		if (buddyThread == null)
			buddyThread = new EyeBuddyThread7(this);
		buddyThread.setPreviewHandler(handler);
	}
	
	public void onStartBuddyThread() {
	}

	public void setBuddyThreadStateCallback(Handler handler) {
		// A null handler never creates a thread, but it is passed on to an existing one.
		if (buddyThread == null && handler != null)
			buddyThread = new EyeBuddyThread7(this);
		if (buddyThread != null)
			buddyThread.setStateCallback(handler);
	}

	public int getBuddyThreadRunStage() {
		// Returns 0 when no thread exists; the same holds for the two wait-time getters below.
		return buddyThread == null ? 0 : buddyThread.getRunStage();
	}
	
	public String getNotifyContentText() {
		return notifyContentText;
	}
	
	public long getBuddyThreadMainWaitTime() {
		return buddyThread == null ? 0 : buddyThread.getMainWaitTime();
	}

	public long getBuddyThreadMainWaitStartTime() {
		return buddyThread == null ? 0 : buddyThread.getMainWaitStartTime();
	}

	/**
	 * Always false here. This method and the empty hooks below are non-final, so a subclass can
	 * override them.
	 */
	protected boolean isDemoEnded() {
		return false;
	}
	
	public void onDemoEnded() {
		
	}
	
	protected void onCreateFragmentService(View optView) {
		
	}
	
	/**
	 * Determine if we should scan face now
	 */
	public int tickCheck() {
    	if (isDemoEnded())
    		return TICK_CHECK_DEMO_END;
    	if (firstRunByUser) {
    		firstRunByUser = false;
    		return TICK_CHECK_RUN_BY_USER;
    	}
        ActivityManager activityManager = (ActivityManager)getSystemService (ACTIVITY_SERVICE); 
        // Only the top task is requested. Any count other than one logs an error and falls back to
        // OK.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1); 
        if (runningTasks.size() != 1) {
        	LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyApp.isOkToTickNow: getRunningTasks failed");
        	return TICK_CHECK_OK;
        }
        ActivityManager.RunningTaskInfo info = runningTasks.get(0); 
        String foregroundPkg = info.topActivity.getPackageName(); 
        boolean isMyPkgOnTop = foregroundPkg.equals(getPackageName());
        if (isMyPkgOnTop) {
        	LogIt("EyeBuddyApp.isOkToTickNow: we are on top");
        }
    	if (!isMyPkgOnTop) {
    		for (EyeBuddyAppBindRecord record: appBindRecords) {
    			// only user-selected app records bind to a package
    			if (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE)
    				continue;
    			if (record.packageName == null)
    				continue;
    			if (foregroundPkg.equals(record.packageName)) {
    				int recordMode = record.getRecordMode();
    				LogIt("EyeBuddyApp.isOkToTickNow: found this package on top: " + 
    						foregroundPkg + ", recordMode = " + recordMode);
    				// The record's mode value is returned as the result, so the first matching
    				// record in the sorted list wins.
    				return recordMode;
    			}
    		}
    	}
    	// Reached only when no package record matched, or when this app is on top.
    	if (!isMyPkgOnTop && isAwareCameraApps()) {
    		boolean isPhotoApp = false;
    		EyeBuddyAppCache.AppCacheItem cacheItem = appCache.findAppCacheItem(foregroundPkg);
    		if (cacheItem == null) {
    			LogIt("EyeBuddyApp.isOkToTickNow: package " + foregroundPkg + " was not found in appCache");
    			PackageManager pm = getPackageManager();
    			PackageInfo pki = null;
    			try {
    				pki = pm.getPackageInfo(foregroundPkg, PackageManager.GET_PERMISSIONS);
    			} catch (PackageManager.NameNotFoundException e) {
    			}
    			// A failed lookup leaves isPhotoApp false and caches nothing, so the next tick
    			// looks the package up again.
    			if (pki == null) {
    				LogIt(EyeBuddyLogger.LOG_CAT_ERROR, "EyeBuddyApp.isOkToTickNow: getPackageInfo failed");
        			// continue
    			} else {
    				// requestedPermissions is null for a package that requests no permissions, so
    				// it counts as not a camera app.
    				if (pki.requestedPermissions != null) {
    					for (String perm: pki.requestedPermissions) {
    						if (perm.equals(Manifest.permission.CAMERA)) {
    							isPhotoApp = true;
    							break;
    						}
    					}
    				}
    				appCache.addAppCacheItem(foregroundPkg, isPhotoApp);
    			}
    		} else {
    			LogIt("EyeBuddyApp.isOkToTickNow: package " + foregroundPkg + " was found in appCache");
    			isPhotoApp = cacheItem.isPhotoApp;
    		}
    		if (isPhotoApp) {
    			LogIt(EyeBuddyLogger.LOG_CAT_WARN, "EyeBuddyApp.isOkToTickNow: top running package: " + foregroundPkg + 
    					" request permission " + Manifest.permission.CAMERA);
    			return TICK_CHECK_SLEEP;
    		} 
    	}
    	// no rules triggered, continue
    	LogIt("EyeBuddyApp.isOkToTickNow: no more rules, isRunOnOtherApps() = " + isRunOnOtherApps());
    	if (isRunOnOtherApps()) {
    		return TICK_CHECK_OK;
    	} else {
    		// With running on other apps off, scanning continues only on the lock screen, and only
    		// when that setting is on. For example, with the setting on, a showing keyguard gives
    		// OK and an unlocked device gives SLEEP.
    		if (!isServiceActiveOnLockScreen())
    			return TICK_CHECK_SLEEP;
    		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    		if (km == null)
    			return TICK_CHECK_SLEEP;
    		return km.inKeyguardRestrictedInputMode() ? TICK_CHECK_OK : TICK_CHECK_SLEEP;
    	}
	}
}
