/*
 * Builds the app's main settings screen in code. Values are read from the application object, and
 * changes are written straight back to it rather than to stored preferences. onCreate builds the
 * categories and entries once, and onResume fills in current values and summaries, so they are
 * refreshed whenever the screen comes back to the front. Checkbox and list edits arrive through
 * onPreferenceChange. Clicks on the normalization and proximity entries open dialogs, which are
 * filled in onShow, saved in the OK handler and forgotten in onDismiss. A long press of Back shows
 * or hides the debug category.
 */
package com.bratelix.android.eyebuddy.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.bratelix.android.eyebuddy.EyeBuddyAppBindActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Serves as the one listener for preference changes, preference clicks, and dialog show, dismiss
 * and button events. It tells the sources apart by comparing each event's source with its own
 * fields.
 */
public class EyeBuddyPreferenceActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener, DialogInterface.OnClickListener {
  /**
   * Informational entries only: they are disabled when built, and only their summaries are ever
   * set.
   */
  protected ListPreference      prefScanInterval;
  protected ListPreference      prefFrameCount;
  private Preference            prefAppBind;
  private CheckBoxPreference    prefCompatCameraMode;
  private ListPreference        prefDesiredCx;
  private Preference            prefHistNormalize;
  private Preference            prefScreenDetection;
  private ListPreference        prefNotifyMode;
  private Preference            prefProxSensor;
  private CheckBoxPreference    prefTouchDetector;
  private CheckBoxPreference    prefSoftPowerLock;
  private CheckBoxPreference    prefDebugEnabled;
  private Preference            prefOpenDebugConsole;
  private PreferenceScreen      prefScreen;
  private PreferenceCategory    categoryDebug;
  /**
   * Each open setup dialog is held from creation until it is dismissed. The shared dialog
   * callbacks match on these references, so they must be cleared on dismiss.
   */
  private AlertDialog           dlgProxSensorSetup;
  private AlertDialog           dlgHistNormalizeSetup;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    // The screen is built here in code, so populatePreferences must run after it is set and before
    // setupPreferences uses the entries.
    prefScreen = getPreferenceManager().createPreferenceScreen(this);
    setPreferenceScreen(prefScreen);
    
    // Builds the entries without values; onResume, which follows onCreate, fills them in.
    populatePreferences();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // Re-reads every displayed value from the application object, which picks up changes made
    // while this screen was in the background, for example in the detection or app binding screens
    // opened from here.
    setupPreferences();
  }
  
  @Override
  protected void onDestroy() {
    // Dismisses any setup dialog still open so that no dialog window outlives the activity.
    if (dlgProxSensorSetup != null)
      dlgProxSensorSetup.dismiss();
    if (dlgHistNormalizeSetup != null)
      dlgHistNormalizeSetup.dismiss();
    
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    
    switch (item.getItemId()) {
      case android.R.id.home:
        {
          EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
          
          // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the primary activity and
          // drops the activities above it, instead of stacking a new copy. finish() then closes
          // this screen.
          Intent intent = new Intent(this, mainApp.primaryActivityClass);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          
          startActivity(intent);
          finish();
        }
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }
  
  protected void populatePreferences() {
    EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
    PreferenceCategory group = null;
    
    // Service settings
    group = new PreferenceCategory(this);
    group.setTitle(R.string.pref_cat_service);
    group.setPersistent(false);
    prefScreen.addPreference(group);
    
    prefScanInterval = new ListPreference(this);
    // Entries are not persistent, so nothing goes to shared preferences; their shown state comes
    // only from the application object in setupPreferences.
    prefScanInterval.setPersistent(false);
    // Kept disabled so the entry only shows the current value in its summary and cannot be edited.
    prefScanInterval.setEnabled(false);
    prefScanInterval.setTitle(R.string.pref_title_scan_interval);
    group.addPreference(prefScanInterval);
    
    prefFrameCount = new ListPreference(this);
    prefFrameCount.setPersistent(false);
    prefFrameCount.setEnabled(false);
    prefFrameCount.setTitle(R.string.pref_title_scan_frames_count);
    group.addPreference(prefFrameCount);
    
    prefAppBind = new Preference(this);
    prefAppBind.setPersistent(false);
    prefAppBind.setTitle(R.string.text_app_binding);
    prefAppBind.setSummary(R.string.pref_summary_app_binding);
    prefAppBind.setOnPreferenceClickListener(this);
    group.addPreference(prefAppBind);
    
    // Camera settings
    group = new PreferenceCategory(this);
    group.setTitle(R.string.pref_cat_camera);
    group.setPersistent(false);
    prefScreen.addPreference(group);
    
    prefCompatCameraMode = new CheckBoxPreference(this);
    prefCompatCameraMode.setPersistent(false);
    prefCompatCameraMode.setTitle(R.string.pref_title_compat_mode);
    prefCompatCameraMode.setSummaryOn(R.string.pref_summary_compat_mode_on);
    prefCompatCameraMode.setSummaryOff(R.string.pref_summary_compat_mode_off);
    prefCompatCameraMode.setOnPreferenceChangeListener(this);
    group.addPreference(prefCompatCameraMode);
    
    prefDesiredCx = new ListPreference(this);
    prefDesiredCx.setPersistent(false);
    prefDesiredCx.setTitle(R.string.pref_title_desired_cx);
    prefDesiredCx.setDialogTitle(R.string.pref_title_desired_cx);
    prefDesiredCx.setEntries(R.array.desired_cx_entries);
    // The labels double as the stored values. onPreferenceChange turns a label back into its index
    // and uses that index in the separate integer array, so both arrays must list widths in the
    // same order.
    prefDesiredCx.setEntryValues(R.array.desired_cx_entries);
    prefDesiredCx.setOnPreferenceChangeListener(this);
    group.addPreference(prefDesiredCx);
    
    prefHistNormalize = new Preference(this);
    prefHistNormalize.setPersistent(false);
    prefHistNormalize.setTitle(R.string.pref_title_normalize);
    prefHistNormalize.setOnPreferenceClickListener(this);
    group.addPreference(prefHistNormalize);
    
    prefScreenDetection = new Preference(this);
    prefScreenDetection.setPersistent(false);
    prefScreenDetection.setTitle(R.string.pref_title_adv_settings);
    prefScreenDetection.setSummary(R.string.pref_summary_adv_settings);
    // Clicking this entry opens the detection settings screen through its intent, so it needs no
    // click listener.
    prefScreenDetection.setIntent(new Intent(this, EyeBuddyPreferenceDetectionActivity.class));
    group.addPreference(prefScreenDetection);
    
    // Interaction settings
    group = new PreferenceCategory(this);
    group.setTitle(R.string.pref_cat_interaction);
    group.setPersistent(false);
    prefScreen.addPreference(group);
    
    prefNotifyMode = new ListPreference(this);
    prefNotifyMode.setPersistent(false);
    prefNotifyMode.setTitle(R.string.pref_title_notify_mode);
    prefNotifyMode.setDialogTitle(R.string.pref_title_notify_mode);
    prefNotifyMode.setEntries(R.array.notify_mode_entries);
    prefNotifyMode.setEntryValues(R.array.notify_mode_entries);
    prefNotifyMode.setOnPreferenceChangeListener(this);
    group.addPreference(prefNotifyMode);
    
    prefProxSensor = new Preference(this);
    prefProxSensor.setPersistent(false);
    prefProxSensor.setTitle(R.string.pref_title_prox_sensor);
    prefProxSensor.setOnPreferenceClickListener(this);
    group.addPreference(prefProxSensor);
    
    prefTouchDetector = new CheckBoxPreference(this);
    prefTouchDetector.setPersistent(false);
    prefTouchDetector.setTitle(R.string.pref_title_touch_detector);
    prefTouchDetector.setSummaryOn(R.string.pref_summary_touch_detector_on);
    prefTouchDetector.setSummaryOff(R.string.pref_summary_touch_detector_off);
    prefTouchDetector.setOnPreferenceChangeListener(this);
    group.addPreference(prefTouchDetector);
    
    prefSoftPowerLock = new CheckBoxPreference(this);
    prefSoftPowerLock.setPersistent(false);
    prefSoftPowerLock.setTitle(R.string.pref_title_soft_power_lock);
    prefSoftPowerLock.setSummaryOn(R.string.pref_summary_soft_power_lock_on);
    prefSoftPowerLock.setSummaryOff(R.string.pref_summary_soft_power_lock_off);
    prefSoftPowerLock.setOnPreferenceChangeListener(this);
    group.addPreference(prefSoftPowerLock);
    
    // Debug settings
    if (mainApp.isDebugOptionsVisible())
      showDebugOptions();
  }
  
  /**
   * Creates a new debug category and entries on every call. onKeyLongPress removes the category
   * and calls this again, so the fields always point at the entries currently on screen.
   */
  private void showDebugOptions() {
    EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
    
    categoryDebug = new PreferenceCategory(this);
    categoryDebug.setTitle(R.string.pref_cat_debug);
    categoryDebug.setPersistent(false);
    prefScreen.addPreference(categoryDebug);
    
    prefDebugEnabled = new CheckBoxPreference(this);
    // The key gives the console entry something to depend on. Its value is not persisted because
    // the entry is not persistent.
    prefDebugEnabled.setKey("EyeBuddyServiceDebugEnabled");
    prefDebugEnabled.setPersistent(false);
    prefDebugEnabled.setTitle(R.string.pref_title_debug);
    prefDebugEnabled.setSummaryOn(R.string.pref_summary_debug_on);
    prefDebugEnabled.setSummaryOff(R.string.pref_summary_debug_off);
    prefDebugEnabled.setOnPreferenceChangeListener(this);
    // Debug state is set only here, not in setupPreferences, so it is read when the category is
    // built.
    prefDebugEnabled.setChecked(mainApp.isDebugEnabled());
    categoryDebug.addPreference(prefDebugEnabled);
    
    prefOpenDebugConsole = new Preference(this);
    prefOpenDebugConsole.setPersistent(false);
    prefOpenDebugConsole.setTitle(R.string.pref_title_debug_console);
    prefOpenDebugConsole.setSummary(R.string.pref_summary_debug_console);
    prefOpenDebugConsole.setOnPreferenceClickListener(this);
    // The entry is attached before the dependency below is set, so the debug checkbox can be found
    // by its key. While that box is unchecked, the console entry is disabled.
    categoryDebug.addPreference(prefOpenDebugConsole);
    
    // Dependencies
    prefOpenDebugConsole.setDependency("EyeBuddyServiceDebugEnabled");
  }
  
  /**
   * Maps the stored preview width to a list index and applies it to the list value, the summary,
   * or both. If the width is not among the listed values, the index is -1 and nothing changes.
   */
  private void setupDesiredCx(boolean setupValue, boolean setupSummary) {
    if (setupValue || setupSummary) {
    	EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
    	int desiredCxIndex = cxToIndex(mainApp.getDesiredPreviewCx());
    	
    	if (setupValue && desiredCxIndex != -1)
    		prefDesiredCx.setValueIndex(desiredCxIndex);
    	
    	if (setupSummary && desiredCxIndex != -1)
    		prefDesiredCx.setSummary(getString(R.string.pref_summary_desired_cx, prefDesiredCx.getEntries()[desiredCxIndex]));
    }
	}
	
  /**
   * Shows the summary for the stored normalization mode, using the mode as an index into the
   * summaries array. An out-of-range mode leaves the previous summary in place.
   */
  private void setupNormalize() {
    EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
    String[] summaries = getResources().getStringArray(R.array.hist_normalize_summaries);

    int mode = mainApp.getHistNormalizeMode();
    if ((mode >= 0) && (mode < summaries.length))
      prefHistNormalize.setSummary(summaries[mode]);
  }
  
  /**
   * Treats the stored notify mode as an index into both the list and the summaries array. The
   * summary is set only when the mode falls inside that array.
   */
  private void setupNotifyMode(boolean setupValue, boolean setupSummary) {
  	EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
  	String[] summaries = getResources().getStringArray(R.array.notify_mode_summaries);
  	
  	int mode = mainApp.getNotifyMode();
  	if (setupValue)
  	  prefNotifyMode.setValueIndex(mode);
  	// When called from onPreferenceChange, setupValue is false, because the list stores the chosen
  	// value itself once the change is accepted.
  	if (setupSummary && mode >= 0 && mode < summaries.length)
  		prefNotifyMode.setSummary(summaries[mode]);
	}
	
  /**
   * Same index lookup as setupNormalize, applied to the proximity sensor summaries.
   */
  private void setupProxSensor() {
  	EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
  	String[] summaries = getResources().getStringArray(R.array.prox_sensor_summaries);
  	
  	int mode = mainApp.getSensorProxMode();
  	if ((mode >= 0) && (mode < summaries.length))
  		prefProxSensor.setSummary(summaries[mode]);
	}

  /**
   * Pushes the application's current settings into every entry shown outside the debug category.
   */
  protected void setupPreferences() {
    EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
    
    // The checkbox is the inverse of the null-surface preview flag: checked means compatibility
    // mode, which is no null-surface preview.
    prefCompatCameraMode.setChecked(!mainApp.isNullSurfacePreview());
    // The scan interval is divided by 1000 before formatting, so 15000 is shown as 15.
    prefScanInterval.setSummary(getString(R.string.pref_summary_scan_interval_demo, mainApp.getFaceScanInterval() / 1000));
    prefFrameCount.setSummary(getString(R.string.pref_summary_scan_frames_count_demo, mainApp.getFaceScanFrameCount()));
    setupDesiredCx(true, true);
    setupNormalize();
    setupNotifyMode(true, true);
    setupProxSensor();
    
    prefTouchDetector.setChecked(mainApp.isTouchDetectorEnabled());
    prefSoftPowerLock.setChecked(mainApp.isSoftPowerLock());
  }
	
	/**
	 * Linear search of the integer array for the first entry equal to cxToFind. Returns its index,
	 * or -1 when there is no match.
	 */
	private int cxToIndex(int cxToFind)  {
		Resources resources = getResources();
		int[] cxArray = resources.getIntArray(R.array.desired_cx_entry_values);
		int count = cxArray.length;
		
		int result = -1;
		for (int i = 0; i < count; i++) {
			if (cxToFind == cxArray[i]) {
				result = i;
				break;
			}
		}
		return result;
	}
  
  /**
   * Applies each edit to the application object at once. Returning true lets the entry take the
   * new value, and false rejects the change for any entry not handled here.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
    
    boolean result = true;
    if (preference == prefCompatCameraMode) {
      Boolean booleanValue = (Boolean)newValue;
      // Compat mode on means no null-surface preview, so equal values indicate a real change
      if (booleanValue == mainApp.isNullSurfacePreview()) {
        // The buddy thread is stopped around the change and restarted only if it was running
        // before, so a stopped thread stays stopped.
        boolean isThreadRunning = mainApp.isBuddyThreadRunning();
        if (isThreadRunning)
          mainApp.stopBuddyThread(false, null);
  
        mainApp.setNullSurfacePreview(!booleanValue);
  
        if (isThreadRunning)
          mainApp.startBuddyThread(true);
      }
    } else if (preference == prefDesiredCx) {
    	// The list's values are its labels, so this finds the chosen label's position. -1 means
    	// the label was not found and nothing is saved.
    	int newCxIndex = prefDesiredCx.findIndexOfValue(newValue.toString());
    	if (newCxIndex != -1) {
    		// Example: picking the second label gives index 1, which saves the second number in
    		// the width values array.
    		mainApp.setDesiredPreviewCx(getResources().getIntArray(R.array.desired_cx_entry_values)[newCxIndex]);
    		// Only the summary is refreshed; the value itself is set on the list after this method
    		// returns true.
    		setupDesiredCx(false, true);
    	}
    } else if (preference == prefNotifyMode) {
    	int newMode = prefNotifyMode.findIndexOfValue(newValue.toString());
    	if (newMode != -1) {
    		// The position of the chosen entry is saved as the notify mode, the same index that
    		// setupNotifyMode reads back.
    		mainApp.setNotifyMode(newMode);
    		setupNotifyMode(false, true);
    	}
  	} else if (preference == prefTouchDetector) {
  			Boolean booleanValue = (Boolean)newValue;
  			// Writes only when the value actually differs from the stored one.
  			if (booleanValue != mainApp.isTouchDetectorEnabled()) {
  				mainApp.setTouchDetectorEnabled(booleanValue);
  			}
  	} else if (preference == prefSoftPowerLock) {
  	  Boolean booleanValue = (Boolean)newValue;
  	  // Unlike compat mode, this does not check whether the value changed: any change event
  	  // restarts a running thread.
  	  boolean isThreadRunning = mainApp.isBuddyThreadRunning();
      if (isThreadRunning)
        mainApp.stopBuddyThread(false, null);

      mainApp.setSoftPowerLock(booleanValue);

      if (isThreadRunning)
        mainApp.startBuddyThread(true);
    } else if (preference == prefDebugEnabled) {
      Boolean newBoolValue = (Boolean)newValue;
      // As with the touch detector, the stored value is written only on a real change.
      if (newBoolValue != mainApp.isDebugEnabled())
        mainApp.setDebugEnabled(newBoolValue);
    } else
      result = false;
    return result;
	}
  
  /**
   * Opens a setup dialog, or starts the log or app binding screen. This activity is the OK, show
   * and dismiss listener for both dialogs. Cancel has no listener, so cancelling saves nothing.
   * Returns false for unhandled entries.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean result = true;
    
		if (preference == prefHistNormalize) {
			  LayoutInflater layoutInflater = getLayoutInflater();
			  View view = layoutInflater.inflate(R.layout.hist_normalize_setup_dlg, null);
			  
	      // The inflated view's controls are filled in onShow, not here, and read back in the OK
	      // handler.
	      AlertDialog.Builder builder = new AlertDialog.Builder(this)
	        .setTitle(R.string.pref_title_normalize)
	        .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(android.R.string.ok, this)
          .setCancelable(true)
          .setView(view);
	      // Storing the dialog before show() matters: onShow and onClick identify it by comparing
	      // against this field.
	      dlgHistNormalizeSetup = builder.create();
	      
	      dlgHistNormalizeSetup.setOnShowListener(this);
	      dlgHistNormalizeSetup.setOnDismissListener(this);
	      
	      dlgHistNormalizeSetup.show();
		} else if (preference == prefProxSensor) {
		  LayoutInflater layoutInflater = getLayoutInflater();
	    View view = layoutInflater.inflate(R.layout.prox_sensor_setup_dlg, null);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this)
	      .setTitle(R.string.pref_title_prox_sensor)
	      .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, this)
	      .setCancelable(true)
        .setView(view);
	    // Stored before show() for the same reason, so the callbacks can tell it apart from the
	    // normalization dialog.
	    dlgProxSensorSetup = builder.create();
	    
	    dlgProxSensorSetup.setOnShowListener(this);
      dlgProxSensorSetup.setOnDismissListener(this);
	    
	    dlgProxSensorSetup.show();
		} else if (preference == prefOpenDebugConsole) {
		  // Reached only while the debug checkbox is checked, because the dependency disables this
		  // entry otherwise.
		  startActivity(new Intent(this, EyeBuddyLogActivity.class));
    } else if (preference == prefAppBind) {
      startActivity(new Intent(this, EyeBuddyAppBindActivity.class));
    } else
			result = false;
	  return result;
	}
	
  /**
   * A long press of Back toggles the debug category and records the new visibility in the
   * application object. Other keys go to the default handling.
   */
  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    boolean result = true;
 
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      final EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
  
      if (mainApp.isDebugOptionsVisible()) {
        // Only the category is removed; showDebugOptions builds fresh entries the next time.
        prefScreen.removePreference(categoryDebug);
        mainApp.setDebugOptionsVisible(false);
      } else {
        showDebugOptions();
        mainApp.setDebugOptionsVisible(true);
      }
    } else
      result = super.onKeyLongPress(keyCode, event);
    
    return result;
  }
  
  /**
   * Sets the radio buttons and the threshold field from the stored normalization settings. Runs on
   * each show, so reopening the dialog discards unsaved edits.
   */
  private void populateHistNormalizeDlg(AlertDialog dlg) {
    View mainView = dlg.findViewById(R.id.hist_notmalize_setup_main);
    // If the layout's root view is not found, the dialog is left as inflated.
    if (mainView != null) {
      EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
      int histNormalizeMode = mainApp.getHistNormalizeMode();
      
      // Automatic mode needs a light sensor
      SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
      // getDefaultSensor returns null when the device has no light sensor.
      final Sensor luxSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
      final boolean luxSensorExists = (luxSensor != null);
      
      RadioGroup radioGroup = (RadioGroup)mainView.findViewById(R.id.hist_normalize_radio_group);
      RadioButton radioAuto = (RadioButton)mainView.findViewById(R.id.hist_normalize_radio_auto);
      EditText thresholdField = (EditText)mainView.findViewById(R.id.hist_normalize_threshold);
      
      radioGroup.clearCheck();

      // Without a light sensor, automatic mode cannot be picked. A stored automatic mode is shown
      // as off, but it is saved as off only if the user presses OK.
      if (!luxSensorExists) {
        radioAuto.setEnabled(false);
        thresholdField.setEnabled(false);
        if (histNormalizeMode == EyeBuddyApp.HIST_NORMALIZE_AUTO)
          histNormalizeMode = EyeBuddyApp.HIST_NORMALIZE_OFF;
      }
      
      // Any other mode falls back to showing off.
      int checkedButtonId = R.id.hist_normalize_radio_off;
      switch (histNormalizeMode) {
        case EyeBuddyApp.HIST_NORMALIZE_OFF:
          checkedButtonId = R.id.hist_normalize_radio_off;
          break;

        case EyeBuddyApp.HIST_NORMALIZE_ON:
          checkedButtonId = R.id.hist_normalize_radio_on;
          break;

        case EyeBuddyApp.HIST_NORMALIZE_AUTO:
          checkedButtonId = R.id.hist_normalize_radio_auto;
          break;
      }
      
      radioGroup.check(checkedButtonId);

      // The threshold is shown with no decimals and is rounded, so 12.6 appears as 13.
      thresholdField.setText(String.format("%1$.0f", mainApp.getHistNormalizeLowThreshold()));
    }
  }
	
	/**
	 * Sets the radio buttons and the threshold field from the stored proximity settings.
	 */
	private void populateProxSensorDlg(AlertDialog dlg) {
	  View mainView = dlg.findViewById(R.id.prox_sensor_setup_main);
    if (mainView != null) {
      EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
	  	
	  	RadioGroup radioGroup = (RadioGroup)mainView.findViewById(R.id.prox_sensor_radio_group);
	  	EditText thresholdField = (EditText)mainView.findViewById(R.id.prox_sensor_threshold);
	  	
	  	radioGroup.clearCheck();
	  	// Only the skip mode selects skip; every other mode shows off.
	  	radioGroup.check((mainApp.getSensorProxMode() == EyeBuddyApp.PROX_MODE_CLOSE_SKIP)
	  	                   ? R.id.prox_sensor_radio_skip
	  	                   : R.id.prox_sensor_radio_off);
	  	
	  	// Same whole-number display as the normalization threshold: 4.5 appears as 5.
	  	thresholdField.setText(String.format("%1$.0f", mainApp.getSensorProxThreshold()));
		}
	}
	
	/**
	 * Reads the dialog's controls and saves the mode and low threshold in a single call. Runs only
	 * when OK is pressed.
	 */
	private void saveHistNormalizeValues(AlertDialog dlg) {
    View mainView = dlg.findViewById(R.id.hist_notmalize_setup_main);
    if (mainView != null) {
  	  EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
  	  
  	  RadioGroup radioGroup = (RadioGroup)mainView.findViewById(R.id.hist_normalize_radio_group);
  	  EditText thresholdField = (EditText)mainView.findViewById(R.id.hist_normalize_threshold);

  	  // With no radio button checked, the mode saved is off.
  	  int newHistMode = EyeBuddyApp.HIST_NORMALIZE_OFF;
  	  int checkedButtonId = radioGroup.getCheckedRadioButtonId();
  	  if (checkedButtonId == R.id.hist_normalize_radio_off)
  	    newHistMode = EyeBuddyApp.HIST_NORMALIZE_OFF;
  	  if (checkedButtonId == R.id.hist_normalize_radio_on)
  	    newHistMode = EyeBuddyApp.HIST_NORMALIZE_ON;
  	  if (checkedButtonId == R.id.hist_normalize_radio_auto)
  	    newHistMode = EyeBuddyApp.HIST_NORMALIZE_AUTO;
  	  
  	  // An empty or non-numeric field, such as "abc", makes parseFloat throw, and the threshold
  	  // falls back to 10. Any number that parses is saved as typed.
  	  float newThreshold = 10.0f;
  	  try {
  	    newThreshold = Float.parseFloat(thresholdField.getText().toString());
  	  } catch (NumberFormatException e) {}
  	  
  	  mainApp.setHistNormalizeMode(newHistMode, newThreshold);
    }
	}
	
	private void saveProxSensorValues(AlertDialog dlg) {
    View mainView = dlg.findViewById(R.id.prox_sensor_setup_main);
    if (mainView != null) {
    	EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
    	
    	RadioGroup radioGroup = (RadioGroup)mainView.findViewById(R.id.prox_sensor_radio_group);
    	EditText thresholdField = (EditText)mainView.findViewById(R.id.prox_sensor_threshold);
    	
    	// With no radio button checked, the mode saved is the none mode.
    	int newProxMode = EyeBuddyApp.PROX_MODE_CLOSE_NONE;
    	int checkedButtonId = radioGroup.getCheckedRadioButtonId();
    	if (checkedButtonId == R.id.prox_sensor_radio_off)
    		newProxMode = EyeBuddyApp.PROX_MODE_CLOSE_NONE;
    	if (checkedButtonId == R.id.prox_sensor_radio_skip)
    		newProxMode = EyeBuddyApp.PROX_MODE_CLOSE_SKIP;
    	
    	// An unparsable threshold falls back to 1; a parsable one is saved unchanged.
    	float newThreshold = 1.0f;
    	try {
        newThreshold = Float.parseFloat(thresholdField.getText().toString());
      } catch (NumberFormatException e) {}
    	
    	mainApp.setSensorProxMode(newProxMode, newThreshold);
    }
	}
  
  /**
   * Runs after the OK handler, so the field still matches during onClick. Clearing it here stops
   * later callbacks and onDestroy from acting on a closed dialog.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    if (dialog != null) {
      if (dialog == dlgProxSensorSetup)
        dlgProxSensorSetup = null;
      if (dialog == dlgHistNormalizeSetup)
        dlgHistNormalizeSetup = null;
    }
  }
  
  /**
   * Fills in a dialog's controls when it appears. The instanceof check guards the cast for any
   * other dialog using this listener.
   */
  @Override
  public void onShow(DialogInterface dialog) {
    if ((dialog != null) && (dialog instanceof AlertDialog)) {
      if (dialog == dlgProxSensorSetup)
        populateProxSensorDlg((AlertDialog)dialog);
      if (dialog == dlgHistNormalizeSetup)
        populateHistNormalizeDlg((AlertDialog)dialog);
    }
  }
  
  /**
   * Only the OK buttons use this listener, so any call here means save. The values are stored
   * first and the entry's summary is refreshed afterwards, so it shows the new mode.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    if ((dialog != null) && (dialog instanceof AlertDialog)) {
      if (dialog == dlgProxSensorSetup) {
        saveProxSensorValues((AlertDialog)dialog);
        setupProxSensor();
      }
      if (dialog == dlgHistNormalizeSetup) {
        saveHistNormalizeValues((AlertDialog)dialog);
        setupNormalize();
      }
    }
  }
}
