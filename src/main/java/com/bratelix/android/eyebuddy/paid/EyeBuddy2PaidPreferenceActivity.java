/*
 * Turns on and sets up the scan-interval and frame-count list preferences, then keeps them in step
 * with the values held by the application object. populatePreferences sets their dialogs, entries
 * and change listener, and setupPreferences fills in their current values and summaries. When one
 * changes, the chosen index is looked up in an integer resource array, the result is stored in the
 * application, and the summary is redrawn. Other preferences go to the base handler.
 */
package com.bratelix.android.eyebuddy.paid;

import android.preference.Preference;

import com.bratelix.android.eyebuddy.v2.EyeBuddyApp;
import com.bratelix.android.eyebuddy.v2.EyeBuddyPreferenceActivity;

public class EyeBuddy2PaidPreferenceActivity 
	extends EyeBuddyPreferenceActivity {

	@Override
	protected void populatePreferences() {
		super.populatePreferences();
		
		// Initialize the paid only preferences with the necessary parameters.
		
		// both preferences are enabled for the paid version.
		prefScanInterval.setEnabled(true);
		prefScanInterval.setDialogTitle(R.string.pref_title_scan_interval);
		prefScanInterval.setEntries(R.array.scan_interval_entries);
		// Entries and entry values come from the same display array, so the stored value is the
		// shown string. onPreferenceChange uses that string's index in scan_interval_entry_values
		// to get the number.
		prefScanInterval.setEntryValues(R.array.scan_interval_entries);
		prefScanInterval.setOnPreferenceChangeListener(this);

		prefFrameCount.setEnabled(true);
		prefFrameCount.setDialogTitle(R.string.pref_title_scan_frames_count);
		prefFrameCount.setEntries(R.array.frame_count_entries);
		prefFrameCount.setEntryValues(R.array.frame_count_entries);
		prefFrameCount.setOnPreferenceChangeListener(this);
	}
	
	@Override
	protected void setupPreferences() {
		super.setupPreferences();
		setupScanInterval(true,true);
		setupFrameCount(true,true);
	}
	
	private void setupScanInterval(boolean setupValue, boolean setupSummary) {
		EyeBuddyApp mainApp   = (EyeBuddyApp) getApplication();
		// The application keeps the interval in milliseconds, but the summary and index lookup use
		// whole seconds. For example, a stored 30000 gives 30.
		int scanInSec = mainApp.getFaceScanInterval() / 1000;
		if (setupSummary) {
			prefScanInterval.setSummary(
				getString(R.string.pref_summary_scan_interval_paid, scanInSec));
		}
		if (setupValue) {
			prefScanInterval.setValueIndex(intervalToIndex(scanInSec));
		}
	}

	private void setupFrameCount(boolean setupValue, boolean setupSummary) {
		EyeBuddyApp mainApp   = (EyeBuddyApp) getApplication();
		if (setupSummary) {
			prefFrameCount.setSummary(
				getString(R.string.pref_summary_scan_frames_count_paid, mainApp.getFaceScanFrameCount()));
		}
		if (setupValue) {
			prefFrameCount.setValueIndex(countToIndex(mainApp.getFaceScanFrameCount()));
		}
	}
	
	/**
	 * Linear search that returns the first position holding the value, or -1 when the value is not
	 * in the array.
	 */
	private int intervalToIndex(int intervalToFind) {
		int index = -1;
		int[] intervalArray =
			getResources().getIntArray(R.array.scan_interval_entry_values);
		int count = intervalArray.length;
		for (int i = 0; i < count; i++) {
			if (intervalToFind == intervalArray[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	private int countToIndex(int countToFind) {
		int index = -1;
		int[] countArray =
			getResources().getIntArray(R.array.frame_count_entry_values);
		int count = countArray.length;
		for (int i = 0; i < count; i++) {
			if (countToFind == countArray[i]) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean defaultResult = true;

		EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
		
		if (preference == prefScanInterval) {
			int newScanIntervalIndex = 
				prefScanInterval.findIndexOfValue(newValue.toString());
			if (newScanIntervalIndex != -1) {
				// Scales back to milliseconds, the unit that getFaceScanInterval returns.
				mainApp.setFaceScanInterval(
						getResources().getIntArray(R.array.scan_interval_entry_values)
						      [newScanIntervalIndex] * 1000);				
			}
			// Only the summary is refreshed here. The list records the new value itself once this
			// method returns true.
			setupScanInterval(false,true);
		} 
		else if (preference == prefFrameCount) {
			int newFrameCountIndex = 
				prefFrameCount.findIndexOfValue(newValue.toString());
			if (newFrameCountIndex != -1) {
				mainApp.setFaceScanFrameCount(
						getResources().getIntArray(R.array.frame_count_entry_values)
						      [newFrameCountIndex]);			
			}
			setupFrameCount(false, true);
		}
		else {
			defaultResult = super.onPreferenceChange(preference, newValue);
		}
		// Always true for the two preferences handled here, so the change is kept even when no
		// index matched.
		return defaultResult;
	}
}
