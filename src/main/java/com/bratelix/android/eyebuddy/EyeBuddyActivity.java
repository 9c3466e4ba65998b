package com.bratelix.android.eyebuddy;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Main activity: allows the user to tune settings for the Eye Buddy.
 */
public class EyeBuddyActivity extends PreferenceActivity {

	/**
	 * Request code for the preview activity, checked in onActivityResult.
	 */
	public static final int REQUEST_CODE_OK = 1;

	protected PreferenceScreen prefScreen;
	protected ListPreference prefScanInterval;
	protected ListPreference prefFrameCount;
	protected Preference prefAppBind;
	protected Preference prefPreview;
	protected PreferenceScreen prefScreenDetections;
	protected PreferenceCategory prefCatFace;
	protected Preference prefHistNormalize;
	protected CheckBoxPreference prefNativeFaceDetectionEnabled;
	protected CheckBoxPreference prefFaceDetectionEnabled;
	protected ListPreference prefFaceDetectionSize;
	protected PreferenceCategory prefCatEyes;
	protected CheckBoxPreference prefEyesDetectionEnabled;
	protected ListPreference prefEyesDetectionSize;
	protected ListPreference prefDesiredCx;
	protected CheckBoxPreference prefService;
	protected CheckBoxPreference prefCompatCameraMode;
	protected ListPreference prefNotifyMode;
	protected Preference prefProxSensor;
	protected CheckBoxPreference prefSoftPowerLock;
	protected Preference prefLicenses;

	protected Preference prefOpenDebugConsole;
	protected CheckBoxPreference prefDebugEnabled;

	private final Preference.OnPreferenceChangeListener prefListenerSoftPowerLock = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The cast assumes a CheckBoxPreference, which always delivers a Boolean.
			Boolean newBool = (Boolean)newValue;
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			if (newBool != mainApp.isSoftPowerLock()) {
				// Stop, change, restart in this order so a running thread picks up the new soft
				// power lock setting. If the thread was idle it is left idle.
				boolean restartBuddy = mainApp.isBuddyThreadRunning();
				if (restartBuddy)
					mainApp.stopBuddyThread(false, null);
				mainApp.setSoftPowerLock(newBool);
				if (restartBuddy)
					mainApp.startBuddyThread(true);
			}
			return true;
		}
	};

	/**
	 * Listener for the "Manage bindings" button
	 */
	private final Preference.OnPreferenceClickListener prefListenerAppBind = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			startActivity(new Intent(mainApp, EyeBuddyAppBindActivity.class));
			return true;
		}
	};

	/**
	 * Listener for the "Compatability Mode" checkbox
	 */
	private final Preference.OnPreferenceChangeListener prefListenerCompatMode = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Boolean newCompatMode = (Boolean)newValue;
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			// Compat mode is the inverse of null surface preview, so equal values mean a change
			if (newCompatMode == mainApp.isNullSurfacePreview()) {
				// The buddy thread is stopped before the camera mode changes and restarted after
				// it, so a running thread never keeps the old mode. Nothing happens if the flag
				// already matches.
				boolean restartBuddy = mainApp.isBuddyThreadRunning();
				if (restartBuddy)
					mainApp.stopBuddyThread(false, null);
				mainApp.setNullSurfacePreview(!newCompatMode.booleanValue());
				if (restartBuddy)
					mainApp.startBuddyThread(true);
			}
			return true;
		}
	};

	/**
	 * Listener for the "Normalize" button
	 */
	private final Preference.OnPreferenceClickListener prefListenerHistNormalize = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(EyeBuddyActivity.this, EyeBuddyHistNormalizeSetup.class));
			return true;
		}
	};

	/**
	 * Listener for the proximity sensor settings dialog
	 */
	private final Preference.OnPreferenceClickListener prefListenerProxSensor = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(EyeBuddyActivity.this, EyeBuddyProxSensorSetup.class));
			return true;
		}
	};

	/**
	 * Listener for the "Debug enabled" checkbox
	 */
	private final Preference.OnPreferenceChangeListener prefListenerDebugEnabled = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Boolean newBool = (Boolean)newValue;
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			// Unboxes newBool for the comparison, so the setter runs only when the value really
			// changes.
			if (newBool != mainApp.isDebugEnabled())
				mainApp.setDebugEnabled(newBool);
			return true;
		}
	};

	/**
	 * Listener for the "Open debug console" button
	 */
	private final Preference.OnPreferenceClickListener prefListenerOpenConsole = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(EyeBuddyActivity.this, EyeBuddyLogActivity.class);
			startActivity(intent);
			return true;
		}
	};

	/**
	 * Listener for the "Service Enabled" checkbox
	 */
	private final Preference.OnPreferenceChangeListener prefListenerService = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Converts through toString, so a non-Boolean value whose text is "true" also counts
			// as checked.
			boolean bNewState = newValue.toString().equals("true");
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			if (!bNewState) {
				mainApp.stopBuddyService();
				mainApp.setBuddyServiceEnabled(false);
			}
			else {
				mainApp.startBuddyService();
				mainApp.setBuddyServiceEnabled(true);
			}
			return true;
		}
	};

	/**
	 * Listener for the "Preview" button
	 */
	private final Preference.OnPreferenceClickListener prefListenerPreview = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			startPreview();
			return true;
		}
	};

	/**
	 * Listener for the "Use native face detector" checkbox
	 */
	private final Preference.OnPreferenceChangeListener prefListenerNativeFaceDetectEnabled = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Boolean newBool = (Boolean)newValue;
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			// Refuses to turn off the last active detector. Returning false keeps the checkbox
			// checked, so at least one of native face, alternative face or eyes detection is
			// always on. The same rule is repeated in the two listeners below, each checking the
			// other two flags.
			if (!newBool && !mainApp.isEyesDetectEnabled() && !mainApp.isFaceDetectEnabled()) {
				showWarningToast();
				return false;
			}
			mainApp.setNativeFaceDetectEnabled(newBool);
			return true;
		}
	};

	/**
	 * Listener for the "Use alternative face detector" checkbox
	 */
	private final Preference.OnPreferenceChangeListener prefListenerFaceDetectEnabled = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean bNewState = newValue.toString().equals("true");
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			// Same rule as the native face listener: unchecking is refused while the other two
			// detectors are both off.
			if (!bNewState && !mainApp.isEyesDetectEnabled() && !mainApp.isNativeFaceDetectEnabled()) {
				showWarningToast();
				return false;
			}
			mainApp.setFaceDetectEnabled(bNewState);
			return true;
		}
	};

	/**
	 * Listener for the "Use experimental eyes detector" checkbox
	 */
	private final Preference.OnPreferenceChangeListener prefListenerEyesDetectEnabled = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean bNewState = newValue.toString().equals("true");
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			// Same rule again: eyes detection may be turned off only while some face detector
			// stays on.
			if (!bNewState && !mainApp.isFaceDetectEnabled() && !mainApp.isNativeFaceDetectEnabled()) {
				showWarningToast();
				return false;
			}
			mainApp.setEyesDetectEnabled(bNewState);
			return true;
		}
	};

	/**
	 * Listener for the "Face/Eyes detection size" fields
	 */
	private final Preference.OnPreferenceChangeListener prefListenerDetectionSizeChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Get new float detection size value
			float nNewValue = findSizeEntryValueByString(newValue.toString());
			//Acquire application object
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			// Assign new value to proper application field
			if (preference == prefFaceDetectionSize)
				mainApp.setFaceDetectSize(nNewValue);
			// Both size lists share this listener, and the preference identity picks which size is
			// set. A preference that matches neither is accepted without changing anything.
			if (preference == prefEyesDetectionSize)
				mainApp.setEyesDetectSize(nNewValue);
			return true;
		}
	};

	/**
	 * Listener for the "Desired preview width" field
	 */
	private final Preference.OnPreferenceChangeListener prefListenerDesiredCxChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Get new integer preview width value
			int nNewValue = findDesiredCxValueByString(newValue.toString());
			//Acquire application object
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			// Assign new value to proper application field
			mainApp.setDesiredPreviewCx(nNewValue);
			return true;
		}
	};

	/**
	 * Listener for the "Notify me" combo box
	 */
	private final Preference.OnPreferenceChangeListener prefListenerNotifyMode = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
			int mode = -1;
			try
			{
				mode = Integer.parseInt(newValue.toString());
			}
			catch(NumberFormatException ne)
			{
			}
			// Only 0, 1 and 2 are accepted, matching notifyModeValues. A parse failure leaves mode
			// at -1, so that value is rejected too and the list keeps its old selection.
			if (mode < 0 || mode > 2)
				return false;
			mainApp.setNotifyMode(mode);
			return true;
		}
	};

	/**
	 * Index order must match the lstNotifyModeEntries labels built in populateScreen: "0" is
	 * never, "1" is while the service is enabled, "2" is while scanning is enabled.
	 */
	protected static final String[] notifyModeValues = {
		"0",
		"1",
		"2"
	};

	/**
	 * Service method, after entering preferences screen
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen object is created once. populateScreen refills it on every resume.
		prefScreen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(prefScreen);
	}

	/**
	 * Service method, after main activity ready to run
	 */
	@Override
	protected void onResume() {

		// All precondition defined, just update the screen
		super.onResume();
		// Rebuilds every time the activity returns to the front so the fields reflect the
		// application's current state.
		populateScreen();
	}

	protected void onSecondLine() {
	}

	protected void populateScreen() {
		if (prefScreen != null) {
			// Cleared first so each resume rebuilds the list without duplicates, re-reading state
			// that sub-activities may have changed.
			prefScreen.removeAll();

			// Now define all needful preference fields explicitly.
			// First - create 'Enable service' checkbox, but this
			// checkbox will be configured later
			prefService = new CheckBoxPreference(this);
			// Preferences here are not persisted. The state lives in EyeBuddyApp, and setupPrefs
			// copies it into the fields on each rebuild.
			prefService.setPersistent(false);
			prefService.setTitle(R.string.pref_title_service);
			prefScreen.addPreference(prefService);
			// Subclasses can override onSecondLine to add entries right after the service
			// checkbox.
			onSecondLine();
			// Next - create 'compat' option checkbox
			prefCompatCameraMode = new CheckBoxPreference(this);
			prefCompatCameraMode.setPersistent(false);
			prefCompatCameraMode.setTitle(R.string.pref_title_compat_mode);
			prefCompatCameraMode.setSummary(R.string.pref_summary_compat_mode);
			prefCompatCameraMode.setOnPreferenceChangeListener(prefListenerCompatMode);
			prefScreen.addPreference(prefCompatCameraMode);

			// Next: create 'Manage bindings' field
			prefAppBind = new Preference(this);
			prefAppBind.setPersistent(false);
			prefAppBind.setTitle(R.string.text_app_binding);
			prefAppBind.setSummary(R.string.pref_summary_app_binding);
			prefAppBind.setOnPreferenceClickListener(prefListenerAppBind);
			prefScreen.addPreference(prefAppBind);

			// Next - create 'Preview' field
			prefPreview = new Preference(this);
			prefPreview.setPersistent(false);
			prefPreview.setTitle(R.string.preview_title);
			prefScreen.addPreference(prefPreview);

			// Next - create 'Scan interval' field
			prefScanInterval = new ListPreference(this);
			prefScanInterval.setPersistent(false);
			// Read-only entry: only its summary shows the current value.
			prefScanInterval.setEnabled(false);
			prefScanInterval.setTitle(R.string.pref_title_scan_interval);
			prefScreen.addPreference(prefScanInterval);

			// Next - create 'Frame count' field
			prefFrameCount = new ListPreference(this);
			prefFrameCount.setPersistent(false);
			// Read-only as well; setupPrefs fills its summary.
			prefFrameCount.setEnabled(false);
			prefFrameCount.setTitle(R.string.pref_title_scan_frames_count);
			prefScreen.addPreference(prefFrameCount);

			// Now create subcategory for all detection parameters
			prefScreenDetections = getPreferenceManager().createPreferenceScreen(this);
			prefScreenDetections.setTitle(R.string.pref_title_adv_settings);
			prefScreenDetections.setSummary(R.string.pref_summary_adv_settings);

			// Pre-create picture parameters category
			PreferenceCategory prefCatPicture = new PreferenceCategory(this);
			prefCatPicture.setPersistent(false);
			prefCatPicture.setTitle(R.string.pref_title_cat_picture);
			prefScreenDetections.addPreference(prefCatPicture);

			// Create 'Capture resolution' list
			prefDesiredCx = new ListPreference(this);
			prefDesiredCx.setPersistent(false);
			prefDesiredCx.setTitle(R.string.pref_title_desired_cx);
			prefDesiredCx.setSummary(R.string.pref_summary_desired_cx);
			prefDesiredCx.setDialogTitle(R.string.pref_title_desired_cx);
			prefDesiredCx.setEntries(desiredCxEntries);
			prefDesiredCx.setEntryValues(desiredCxValues);
			prefDesiredCx.setOnPreferenceChangeListener(prefListenerDesiredCxChanged);
			prefCatPicture.addPreference(prefDesiredCx);

			// Create 'Normalize' button
			prefHistNormalize = new Preference(this);
			prefHistNormalize.setPersistent(false);
			prefHistNormalize.setTitle(R.string.pref_title_normalize);
			prefHistNormalize.setSummary(R.string.pref_summary_normalize);
			prefHistNormalize.setOnPreferenceClickListener(prefListenerHistNormalize);
			prefCatPicture.addPreference(prefHistNormalize);

			// Pre-create face parameters category
			prefCatFace = new PreferenceCategory(this);
			prefCatFace.setTitle(R.string.pref_title_cat_face);
			prefCatFace.setPersistent(false);
			prefScreenDetections.addPreference(prefCatFace);

			// Create 'native face detection' checkbox
			prefNativeFaceDetectionEnabled = new CheckBoxPreference(this);
			prefNativeFaceDetectionEnabled.setTitle(R.string.pref_title_native_face);
			prefNativeFaceDetectionEnabled.setSummary(R.string.pref_summary_native_face);
			prefNativeFaceDetectionEnabled.setPersistent(false);
			prefNativeFaceDetectionEnabled.setOnPreferenceChangeListener(prefListenerNativeFaceDetectEnabled);
			prefCatFace.addPreference(prefNativeFaceDetectionEnabled);

			// Create 'alternative face detection' checkbox
			prefFaceDetectionEnabled = new CheckBoxPreference(this);
			prefFaceDetectionEnabled.setTitle(R.string.pref_title_alt_face);
			prefFaceDetectionEnabled.setSummary(R.string.pref_summary_alt_face);
			prefFaceDetectionEnabled.setPersistent(false);
			prefFaceDetectionEnabled.setOnPreferenceChangeListener(prefListenerFaceDetectEnabled);
			prefCatFace.addPreference(prefFaceDetectionEnabled);

			prefFaceDetectionSize = new ListPreference(this);
			prefFaceDetectionSize.setPersistent(false);
			prefFaceDetectionSize.setTitle(R.string.pref_title_face_size);
			prefFaceDetectionSize.setDialogTitle(R.string.pref_title_face_size);
			prefFaceDetectionSize.setSummary(R.string.pref_summary_face_size);
			prefFaceDetectionSize.setEntries(detectionSizeEntries);
			prefFaceDetectionSize.setEntryValues(detectionSizeValues);
			prefFaceDetectionSize.setOnPreferenceChangeListener(prefListenerDetectionSizeChanged);
			prefCatFace.addPreference(prefFaceDetectionSize);

			// Pre-create eyes parameters category
			prefCatEyes = new PreferenceCategory(this);
			prefCatEyes.setTitle(R.string.pref_title_cat_eyes);
			prefCatEyes.setPersistent(false);
			prefScreenDetections.addPreference(prefCatEyes);

			// Create 'Use eyes detection' checkbox
			prefEyesDetectionEnabled = new CheckBoxPreference(this);
			prefEyesDetectionEnabled.setTitle(R.string.pref_title_eyes);
			prefEyesDetectionEnabled.setSummary(R.string.pref_summary_eyes);
			prefEyesDetectionEnabled.setPersistent(false);
			prefEyesDetectionEnabled.setOnPreferenceChangeListener(prefListenerEyesDetectEnabled);
			prefCatEyes.addPreference(prefEyesDetectionEnabled);

			// Create 'Eyes detection size' list
			prefEyesDetectionSize = new ListPreference(this);
			prefEyesDetectionSize.setPersistent(false);
			prefEyesDetectionSize.setTitle(R.string.pref_title_eyes_size);
			prefEyesDetectionSize.setDialogTitle(R.string.pref_title_eyes_size);
			prefEyesDetectionSize.setSummary(R.string.pref_summary_eyes_size);
			prefEyesDetectionSize.setEntries(detectionSizeEntries);
			prefEyesDetectionSize.setEntryValues(detectionSizeValues);
			prefEyesDetectionSize.setOnPreferenceChangeListener(prefListenerDetectionSizeChanged);
			prefCatEyes.addPreference(prefEyesDetectionSize);

			// Activate detection screen
			prefScreen.addPreference(prefScreenDetections);

			// Create "Notify me" field by custom list
			String[] lstNotifyModeEntries = new String[3];
			// Label order pairs with notifyModeValues by index.
			lstNotifyModeEntries[0] = getString(R.string.notify_mode_never);
			lstNotifyModeEntries[1] = getString(R.string.notify_mode_service_enabled);
			lstNotifyModeEntries[2] = getString(R.string.notify_mode_scan_enabled);
			prefNotifyMode = new ListPreference(this);
			prefNotifyMode.setPersistent(false);
			prefNotifyMode.setTitle(R.string.pref_title_notify_mode);
			prefNotifyMode.setSummary(R.string.pref_summary_notify_mode);
			prefNotifyMode.setDialogTitle(R.string.pref_dialog_title_notify_mode);
			prefNotifyMode.setEntries(lstNotifyModeEntries);
			prefNotifyMode.setEntryValues(notifyModeValues);
			prefNotifyMode.setOnPreferenceChangeListener(prefListenerNotifyMode);
			prefScreen.addPreference(prefNotifyMode);

			// Create 'Use proximity sensor' dialog
			prefProxSensor = new Preference(this);
			prefProxSensor.setPersistent(false);
			prefProxSensor.setTitle(R.string.pref_title_prox_sensor);
			prefProxSensor.setSummary(R.string.pref_summary_prox_sensor);
			prefProxSensor.setOnPreferenceClickListener(prefListenerProxSensor);
			prefScreen.addPreference(prefProxSensor);

			// Create 'Soft power lock' checkbox
			prefSoftPowerLock = new CheckBoxPreference(this);
			prefSoftPowerLock.setPersistent(false);
			prefSoftPowerLock.setTitle(R.string.pref_title_soft_power_lock);
			prefSoftPowerLock.setSummary(R.string.pref_summary_soft_power_lock);
			prefSoftPowerLock.setOnPreferenceChangeListener(prefListenerSoftPowerLock);
			prefScreen.addPreference(prefSoftPowerLock);

			// Append additional options for debugging
			createDebugOptions();
			// Syncronize all screen values and right comment entries
			setupPrefs();
		}
	}

	// Dictionary method to translate integer face size value to it textual representation as a table
	protected static final String[] detectionSizeEntries = new String[] {
		"10%",
		"15%",
		"20%",
		"25%",
		"30%",
		"35%",
		"40%",
		"45%",
	};

	/**
	 * Parallel to detectionSizeEntries and detectionSizeMatrix: the same index must mean the same
	 * size in all three, so their length and order must change together.
	 */
	protected static final String[] detectionSizeValues = new String[] {
		"10",
		"15",
		"20",
		"25",
		"30",
		"35",
		"40",
		"45",
	};

	/**
	 * Index i here pairs with detectionSizeValues[i]. Float literals here must equal what the app
	 * stores, or findSizeEntryValueByFloat falls back to its default.
	 */
	protected static final float[] detectionSizeMatrix = new float[] {
		0.10f,
		0.15f,
		0.20f,
		0.25f,
		0.30f,
		0.35f,
		0.40f,
		0.45f
	};

	public String findSizeEntryValueByFloat(float nValue, boolean bFace) {
		// Falls back to "25" for face and "10" for eyes when the stored size matches no table
		// entry. Matching uses exact float equality, so only the values from detectionSizeMatrix
		// map back: 0.30f gives "30", but 0.3001f gives the default.
		String rc = bFace ? "25" : "10";
		int ptr = 0;
		for (float val : detectionSizeMatrix) {
			if (nValue == val) {
				rc = detectionSizeValues[ptr];
				break;
			}
			ptr++;
		}
		return rc;
	}

	public float findSizeEntryValueByString(String sValue) {
		// An unknown string gives 0.25f, whichever preference sent it. For example "35" gives
		// 0.35f.
		float rc = 0.25f;
		int ptr = 0;
		for(String val: detectionSizeValues) {
			if (sValue.equals(val)) {
				rc = detectionSizeMatrix[ptr];
				break;
			}
			++ptr;
		}
		return rc;
	}

	/**
	 * Picture resolution entries
	 */
	protected static final String[] desiredCxEntries = new String[] {
		"320 x 240",
		"640 x 480"
	};
	/**
	 * Parallel to desiredCxEntries and desiredCxMatrix by index.
	 */
	protected static final String[] desiredCxValues = new String[] {
		"320",
		"640",
	};
	protected static final int[] desiredCxMatrix = new int[] {
		320,
		640,
	};

	public String findDesiredCxValueByInt(int nValue) {
		// A width matching no entry shows as "320".
		String rc = "320";
		int ptr = 0;
		for (int val : desiredCxMatrix) {
			if (nValue == val) {
				rc = desiredCxValues[ptr];
				break;
			}
			ptr++;
		}
		return rc;
	}

	public int findDesiredCxValueByString(String sValue) {
		// An unknown string stores a width of 320.
		int rc = 320;
		int ptr = 0;
		for(String val: desiredCxValues) {
			if (sValue.equals(val)) {
				rc = desiredCxMatrix[ptr];
				break;
			}
			++ptr;
		}
		return rc;
	}

	// This function syncronizes form fields in the application's state
	protected void setupPrefs() {
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		// Determine existance of front camera (-1 if none)
		int cameraId = EyeBuddyApp.getFrontCameraId();

		// Force camera service to be stopped if no front camera exists
		if (cameraId == -1)
		{
			// Without a front camera the service is stopped and marked disabled, so a setting
			// saved earlier cannot keep it on.
			mainApp.stopBuddyService();
			mainApp.setBuddyServiceEnabled(false);
		}
		// Initialize 'enable service' checkbox prior to display.
		// If front camera not exists, disable service at all
		if (cameraId == -1)
		{
			// In this branch no change listener is attached, and the checkbox stays unchecked and
			// disabled.
			prefService.setChecked(false);
			prefService.setEnabled(false);
			prefService.setSummary(R.string.pref_summary_service_disabled);
		}
		else
		{ // Otherwise, initialize it value from current service state and allow checkbox
			prefService.setChecked(mainApp.isBuddyServiceRunning());
			prefService.setSummaryOff(R.string.pref_summary_service_off);
			prefService.setSummaryOn(R.string.pref_summary_service_on);
			prefService.setOnPreferenceChangeListener(prefListenerService);
		}
		// Configure preview button
		if (cameraId == -1)
			prefPreview.setEnabled(false);
		else
			prefPreview.setOnPreferenceClickListener(prefListenerPreview);
		// Setup preview summary
		prefPreview.setSummary((cameraId==-1) ? R.string.pref_summary_preview_disabled : R.string.pref_summary_preview);
		// Setup some parameters for currect demostration
		prefScanInterval.setSummary(getString(R.string.pref_summary_scan_interval_demo, (mainApp.getFaceScanInterval() / 1000)));
		// The frame count shown is the one the application holds. It cannot be edited here.
		prefFrameCount.setSummary(getString(R.string.pref_summary_scan_frames_count_demo, mainApp.getFaceScanFrameCount()));
		// Setup the rest of pref fields
		prefNativeFaceDetectionEnabled.setChecked(mainApp.isNativeFaceDetectEnabled());
		prefFaceDetectionEnabled.setChecked(mainApp.isFaceDetectEnabled());
		prefFaceDetectionSize.setValue(findSizeEntryValueByFloat(mainApp.getFaceDetectSize(), true));
		prefEyesDetectionEnabled.setChecked(mainApp.isEyesDetectEnabled());
		prefEyesDetectionSize.setValue(findSizeEntryValueByFloat(mainApp.getEyesDetectSize(), false));
		prefDesiredCx.setValue(findDesiredCxValueByInt(mainApp.getDesiredPreviewCx()));
		// prefDebugEnabled is null while debug options are hidden. createDebugOptions runs before
		// setupPrefs, so it exists whenever the options are visible.
		if (prefDebugEnabled != null)
			prefDebugEnabled.setChecked(mainApp.isDebugEnabled());
		// The checkbox shows the inverse of the null surface flag, matching the inversion in
		// prefListenerCompatMode.
		prefCompatCameraMode.setChecked(!mainApp.isNullSurfacePreview());
		// The mode is shown only if its string is one of notifyModeValues. Any other number leaves
		// no entry selected.
		prefNotifyMode.setValue(Integer.toString(mainApp.getNotifyMode()));
		prefSoftPowerLock.setChecked(mainApp.isSoftPowerLock());
		// The proximity setup entry is enabled only when the device reports a proximity sensor,
		// and disabled if the sensor service is unavailable.
		SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		if (sm != null)
		{
			Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			prefProxSensor.setEnabled(sensor!=null);
		}
		else prefProxSensor.setEnabled(false);
	}

	// Method to start new preview activity
	private void startPreview() {
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		// Check if camera service is currently running. If YES, it
		// must be stopped to allow preview works.
		if (mainApp.isBuddyServiceRunning()) {
			// While preview runs, the buddy receiver is unregistered and the thread is stopped
			// with a notice. onActivityResult undoes both when the preview returns with
			// REQUEST_CODE_OK.
			mainApp.unregisterBuddyReceiver();
			// If buddy thread is currently active, it must be
			// shut down immediately
			if (mainApp.isBuddyThreadRunning())
				mainApp.stopBuddyThread(true, getString(R.string.notify_preview_is_running));
		}
		// Cleared again in onActivityResult. This relies on the result arriving with the same
		// request code.
		mainApp.setPreviewIsRunning(true);
		startActivityForResult(new Intent(this, EyeBuddyPreviewActivity.class), REQUEST_CODE_OK);
	}

	// Restart camera service if needed after preview close
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		mainApp.LogIt("EyeBuddyActivity.onActivityResult: requestCode = "+requestCode+", resultCode = "+resultCode);
		// Other request codes leave the preview flag set.
		if (requestCode == REQUEST_CODE_OK) {
			mainApp.setPreviewIsRunning(false);
			// Mirrors startPreview: the receiver is registered again and the thread restarted only
			// if the service is still running, and never started twice.
			if (mainApp.isBuddyServiceRunning())
			{
				mainApp.registerBuddyReceiver();
				if (!mainApp.isBuddyThreadRunning())
					mainApp.startBuddyThread(true);
			}
		}
	}

	/**
	 * Toggle visibility of debug options on long press of the back key
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// The default handling runs first. A long press on Back is then always reported as
		// consumed, so it toggles the debug options instead of leaving.
		boolean rc = super.onKeyLongPress(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			rc = true;
			toggleDebugOptions();
		}
		return rc;
	}

	// Creates debug option list, if it not available
	private void createDebugOptions() {
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();

		// Adds the debug entries only when the visible flag is set. toggleDebugOptions sets the
		// flag before calling this.
		if (mainApp.isDebugOptionsVisible()) {

			// Create 'Debug enabled' checkbox
			prefDebugEnabled = new CheckBoxPreference(this);
			prefDebugEnabled.setPersistent(false);
			prefDebugEnabled.setTitle("Debug enabled");
			prefDebugEnabled.setOnPreferenceChangeListener(prefListenerDebugEnabled);
			prefScreen.addPreference(prefDebugEnabled);

			// Create 'openConsole' button
			prefOpenDebugConsole = new Preference(this);
			prefOpenDebugConsole.setPersistent(false);
			prefOpenDebugConsole.setTitle("Open debug console");
			prefOpenDebugConsole.setOnPreferenceClickListener(prefListenerOpenConsole);
			prefScreen.addPreference(prefOpenDebugConsole);
		}
	}

	// Remove debug option list, if it found
	private void removeDebugOptions() {

		// Remove 'Debug enabled' checkbox
		if (prefDebugEnabled != null) {
			prefScreen.removePreference(prefDebugEnabled);
			// Nulled so setupPrefs skips syncing it and a second removal does nothing.
			prefDebugEnabled = null;
		}

		// Remove 'Open debug console' button
		if (prefOpenDebugConsole != null) {
			prefScreen.removePreference(prefOpenDebugConsole);
			prefOpenDebugConsole = null;
		}
	}

	// This function toggles visibility of debugging options on the preferences page
	private void toggleDebugOptions() {
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		if (mainApp.isDebugOptionsVisible()) {
			// Cleared first so later rebuilds in populateScreen skip the debug entries too.
			mainApp.setDebugOptionsVisible(false);
			removeDebugOptions();
		}
		else {
			// The flag must be set before createDebugOptions, or nothing is created and the next
			// line finds prefDebugEnabled null.
			mainApp.setDebugOptionsVisible(true);
			createDebugOptions();
			// A fresh checkbox is unchecked by default, so it is synced with the current debug
			// state here.
			prefDebugEnabled.setChecked(mainApp.isDebugEnabled());
		}
	}

	private void showWarningToast() {
		// Shown when a change would leave no detection method enabled.
		Toast toast = Toast.makeText(this, R.string.toast_error_no_method, Toast.LENGTH_LONG);
		toast.show();
	}
}
