/*
 * Lets the user pick the histogram normalize mode and a low threshold, reading both from the
 * application object on each resume and writing them back through setHistNormalizeMode when Save
 * is pressed. The radio group and threshold field carry the state from populateFields to
 * saveValues. Cancel finishes without writing. Whether a light sensor exists decides if the auto
 * option and the threshold field can be used.
 */
package com.bratelix.android.eyebuddy;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Settings screen for the histogram normalize mode (off, on or auto) and its low threshold.
 */
public class EyeBuddyHistNormalizeSetup extends Activity  {

    
	private EyeBuddyApp mainApp;
	
	private RadioGroup radioGroup;
	private RadioButton radioAuto;
	private EditText thresholdField;
	private Button buttonCancel;
	private Button buttonSave;
	/**
	 * Used only to check whether the device has a light sensor.
	 */
	private SensorManager sensorManager;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hist_normalize_setup);
        
		mainApp = (EyeBuddyApp)getApplication();
		
        // find services
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		
        // get controls
        radioGroup     = (RadioGroup) findViewById(R.id.hist_normalize_radio_group);
        radioGroup.requestFocus();
        radioAuto      = (RadioButton) findViewById(R.id.hist_normalize_radio_auto);
        thresholdField = (EditText)findViewById(R.id.hist_normalize_threshold);
        buttonCancel   = (Button)findViewById(R.id.hist_normalize_cancel);
        buttonCancel.setOnClickListener(listenerCancel);
        buttonSave     = (Button)findViewById(R.id.hist_normalize_save);
        buttonSave.setOnClickListener(listenerSave);		
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Filling the fields on every resume drops unsaved edits and shows the stored values
    	// again.
    	populateFields();
    }

    
    // ////////////////////////////////////////////////////
    // Data population and retrieving...
    // ////////////////////////////////////////////////////

    private void populateFields() {
    	final boolean lightSensorIsPresent = (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null);
    	int normalizeModeId;
    	
    	radioGroup.clearCheck();
    	normalizeModeId = mainApp.getHistNormalizeMode();
    	
    	// Nothing here enables these controls again, so they stay disabled for this activity
    	// instance.
    	if (!lightSensorIsPresent) {
    		radioAuto.setEnabled(false);
    		// auto and manual threshold cannot be enabled if there's no light sensor...
    		thresholdField.setEnabled(false);
    		
    		// A stored auto mode is shown as off here, and pressing save then writes off.
    		if(normalizeModeId == EyeBuddyApp.HIST_NORMALIZE_AUTO ) {
    			normalizeModeId = EyeBuddyApp.HIST_NORMALIZE_OFF;
    		}
    	}
        // A stored mode id matching none of the three constants falls back to the off button.
        radioGroup.check( 
        		normalizeModeId == EyeBuddyApp.HIST_NORMALIZE_OFF ?  R.id.hist_normalize_radio_off :
        			normalizeModeId == EyeBuddyApp.HIST_NORMALIZE_ON ?  R.id.hist_normalize_radio_on :
        				normalizeModeId == EyeBuddyApp.HIST_NORMALIZE_AUTO ? R.id.hist_normalize_radio_auto  : R.id.hist_normalize_radio_off);

   		// The threshold is shown rounded to a whole number, so a stored 12.6 appears as "13" and
   		// saving without edits writes 13.
   		thresholdField.setText( String.format("%1$.0f", mainApp.getHistNormalizeLowThreshold()) );

    }

    private void saveValues()
    {
    	int normalizeModeNew;
        final int checkedId = radioGroup.getCheckedRadioButtonId();
        // With no button checked, getCheckedRadioButtonId gives -1, which maps to off.
        normalizeModeNew = checkedId == R.id.hist_normalize_radio_off ?  EyeBuddyApp.HIST_NORMALIZE_OFF :
        	checkedId == R.id.hist_normalize_radio_on ?  EyeBuddyApp.HIST_NORMALIZE_ON :
    				checkedId == R.id.hist_normalize_radio_auto ? EyeBuddyApp.HIST_NORMALIZE_AUTO  : EyeBuddyApp.HIST_NORMALIZE_OFF;
        
        // Kept when the field text does not parse as a float, such as empty text, so the mode is
        // still saved, with a threshold of 10.
        float newThreshold = 10.0f;
        
		try
		{
			newThreshold = Float.parseFloat(thresholdField.getText().toString());
		}
		catch (NumberFormatException ignored) { }
		// Mode and threshold are stored in one call, and the threshold goes along even when the
		// mode is off or on.
		mainApp.setHistNormalizeMode(normalizeModeNew, newThreshold);
    }
    
    // ////////////////////////////////////////////////////
    // Button listeners...
    // ////////////////////////////////////////////////////

    private final View.OnClickListener listenerCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
            
	private final View.OnClickListener listenerSave = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Values are written before finishing, and no activity result is set.
            saveValues();
            finish();
       }
    };

}
