/*
 * Settings screen for proximity-sensor handling. onResume fills a two-button radio group and a
 * threshold field from the app. Save writes both values back through setSensorProxMode and closes
 * the screen, while Cancel closes without writing.
 */
package com.bratelix.android.eyebuddy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RadioGroup;

public class EyeBuddyProxSensorSetup extends Activity
{
	private EyeBuddyApp mainApp;
	private RadioGroup radioGroup;
	private EditText thresholdField;

	private final OnClickListener listenerButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button ids are checked independently, and each branch ends with finish().
			if (v.getId() == R.id.prox_sensor_cancel) {
				EyeBuddyProxSensorSetup.this.finish();
			}
			if (v.getId() == R.id.prox_sensor_save) {
				EyeBuddyProxSensorSetup.this.saveValues();
				EyeBuddyProxSensorSetup.this.finish();
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// show UI
		setContentView(R.layout.prox_sensor_setup);
		// prepare UI components		
		mainApp = (EyeBuddyApp)getApplication();
		radioGroup = (RadioGroup)findViewById(R.id.prox_sensor_radio_group);		
		thresholdField = (EditText)findViewById(R.id.prox_sensor_threshold);
		findViewById(R.id.prox_sensor_save).setOnClickListener(listenerButton);
		findViewById(R.id.prox_sensor_cancel).setOnClickListener(listenerButton);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		populateFields();
	}

	
	private void populateFields()
	{
		// Any mode other than skip selects the off button.
		radioGroup.clearCheck();
		// the skip mode skips the thread, anything else is normal
		radioGroup.check(mainApp.getSensorProxMode() == EyeBuddyApp.PROX_MODE_CLOSE_SKIP ? R.id.prox_sensor_radio_skip : R.id.prox_sensor_radio_off);
		// The threshold is shown rounded to a whole number, half up, so 2.5 appears as "3", and
		// saving without editing stores 3.0.
		thresholdField.setText(String.format("%1$.0f", mainApp.getSensorProxThreshold()));
	}

	
	private void saveValues()
	{
		// If no radio button is checked, the off mode is saved.
		int newProxMode = EyeBuddyApp.PROX_MODE_CLOSE_NONE;
		int radioCheckedId = radioGroup.getCheckedRadioButtonId();
		

		if (radioCheckedId == R.id.prox_sensor_radio_off) newProxMode = EyeBuddyApp.PROX_MODE_CLOSE_NONE;
		if (radioCheckedId == R.id.prox_sensor_radio_skip) newProxMode = EyeBuddyApp.PROX_MODE_CLOSE_SKIP;
		
		// An empty or unparseable entry saves a threshold of 1.0.
		float newThreshold = 1.0f;
		
		try {
			newThreshold = Float.parseFloat(thresholdField.getText().toString());
		} catch (NumberFormatException e) {
			newThreshold = 1.0f;
		}
		
		
		mainApp.setSensorProxMode(newProxMode, newThreshold);
	}

}
