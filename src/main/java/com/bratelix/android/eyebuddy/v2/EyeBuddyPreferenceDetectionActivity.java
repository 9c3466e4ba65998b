/*
 * Builds a settings screen in code for three detection switches and two detection-size lists, none
 * of which save themselves; EyeBuddyApp holds the real values. populatePreferences runs once in
 * onCreate to build the tree, and setupPreferences runs on every onResume to copy the app's
 * current values into the widgets. Edits flow back through onPreferenceChange, which writes to the
 * app and then rebuilds the size summaries from what the app now holds. Sizes are fractions in the
 * app and whole percentages in the resources, converted by multiplying or dividing by 100.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class EyeBuddyPreferenceDetectionActivity extends SherlockPreferenceActivity
        implements Preference.OnPreferenceChangeListener {
    /**
     * Root screen created in onCreate; every category and preference is attached under it.
     */
    private PreferenceScreen prefScreen;
    private CheckBoxPreference prefNativeFaceDetectEnabled;
    private CheckBoxPreference prefFaceDetectEnabled;
    private ListPreference prefFaceDetectSize;
    private CheckBoxPreference prefEyesDetectEnabled;
    private ListPreference prefEyesDetectSize;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The screen comes from the preference manager, so preferences added to it are attached to
        // that manager, which the dependency lookups in populatePreferences rely on.
        prefScreen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(prefScreen);
        this.populatePreferences();
    }

    protected void onResume() {
        super.onResume();
        // Runs on each resume, not just on creation, so the widgets show the app's values even if
        // they changed while this screen was away.
        this.setupPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                EyeBuddyApp mainApp = (EyeBuddyApp) this.getApplication();
                Intent intent = new Intent(this, mainApp.primaryActivityClass);
                // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the app's primary
                // activity, dropping anything above it, instead of stacking a new copy; this
                // screen then finishes itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Called once from onCreate. Every preference is non-persistent, so nothing is read from or
     * written to shared preferences. Only the two enable checkboxes get keys, because keys are
     * what setDependency looks up.
     */
    protected void populatePreferences() {
        /* - Detection method catagory. - */
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_title_cat_face);
        category.setPersistent(false);
        prefScreen.addPreference(category);
        final PreferenceCategory faceCategory = category;

        /* - Eyes detection catagory. - */
        category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_title_cat_eyes);
        category.setPersistent(false);
        prefScreen.addPreference(category);
        final PreferenceCategory eyesCategory = category;

        /* - Native detection method preference. - */
        this.prefNativeFaceDetectEnabled = new CheckBoxPreference(this);
        this.prefNativeFaceDetectEnabled.setPersistent(false);
        this.prefNativeFaceDetectEnabled.setTitle(R.string.pref_title_native_face);
        this.prefNativeFaceDetectEnabled.setSummaryOn(R.string.pref_summary_native_face_on);
        this.prefNativeFaceDetectEnabled.setSummaryOff(R.string.pref_summary_native_face_off);
        this.prefNativeFaceDetectEnabled.setOnPreferenceChangeListener(this);
        faceCategory.addPreference(this.prefNativeFaceDetectEnabled);

        /* - Non-native detection method preference. - */
        this.prefFaceDetectEnabled = new CheckBoxPreference(this);
        // This key is the dependency target for the face-size list below; changing it means
        // changing that setDependency call too.
        this.prefFaceDetectEnabled.setKey("EyeBuddyFaceDetectEnabled");
        this.prefFaceDetectEnabled.setPersistent(false);
        this.prefFaceDetectEnabled.setTitle(R.string.pref_title_alt_face);
        this.prefFaceDetectEnabled.setSummaryOn(R.string.pref_summary_alt_face_on);
        this.prefFaceDetectEnabled.setSummaryOff(R.string.pref_summary_alt_face_off);
        this.prefFaceDetectEnabled.setPersistent(false);
        this.prefFaceDetectEnabled.setOnPreferenceChangeListener(this);
        faceCategory.addPreference(this.prefFaceDetectEnabled);

        /* - Alternate method detection size preference. - */
        this.prefFaceDetectSize = new ListPreference(this);
        this.prefFaceDetectSize.setPersistent(false);
        this.prefFaceDetectSize.setTitle(R.string.pref_title_face_size);
        this.prefFaceDetectSize.setDialogTitle(R.string.pref_title_face_size);
        // Entries and entry values come from the same string array, so a picked value equals its
        // shown label. The numeric size is looked up by index in face_size_entry_values, so both
        // arrays must list sizes in the same order and count.
        this.prefFaceDetectSize.setEntries(R.array.face_size_entries);
        this.prefFaceDetectSize.setEntryValues(R.array.face_size_entries);
        this.prefFaceDetectSize.setOnPreferenceChangeListener(this);
        faceCategory.addPreference(this.prefFaceDetectSize);
        // Called after the list is added, because the key is resolved in the attached hierarchy
        // and Android throws IllegalStateException if it cannot be found. The list is then
        // disabled whenever the face checkbox is unchecked.
        this.prefFaceDetectSize.setDependency("EyeBuddyFaceDetectEnabled");

        /* - Eyes detection preferences. - */
        this.prefEyesDetectEnabled = new CheckBoxPreference(this);
        this.prefEyesDetectEnabled.setKey("EyeBuddyEyesDetectEnabled");
        this.prefEyesDetectEnabled.setPersistent(false);
        this.prefEyesDetectEnabled.setTitle(R.string.pref_title_eyes);
        this.prefEyesDetectEnabled.setSummaryOn(R.string.pref_summary_eyes_on);
        this.prefEyesDetectEnabled.setSummaryOff(R.string.pref_summary_eyes_off);
        this.prefEyesDetectEnabled.setPersistent(false);
        this.prefEyesDetectEnabled.setOnPreferenceChangeListener(this);
        eyesCategory.addPreference(this.prefEyesDetectEnabled);

        this.prefEyesDetectSize = new ListPreference(this);
        this.prefEyesDetectSize.setPersistent(false);
        this.prefEyesDetectSize.setTitle(R.string.pref_title_eyes_size);
        this.prefEyesDetectSize.setDialogTitle(R.string.pref_title_eyes_size);
        // The eye-size list reuses the face-size arrays, so both lists offer the same choices.
        this.prefEyesDetectSize.setEntries(R.array.face_size_entries);
        this.prefEyesDetectSize.setEntryValues(R.array.face_size_entries);
        this.prefEyesDetectSize.setOnPreferenceChangeListener(this);
        eyesCategory.addPreference(this.prefEyesDetectSize);
        // Same ordering need as the face list; this list is disabled while the eyes checkbox is
        // unchecked.
        this.prefEyesDetectSize.setDependency("EyeBuddyEyesDetectEnabled");
    }

    /**
     * Copies the app's current settings into the widgets. Checking a box also updates the enabled
     * state of the size list that depends on it.
     */
    protected void setupPreferences() {
        EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
        this.prefNativeFaceDetectEnabled.setChecked(mainApp.isNativeFaceDetectEnabled());
        prefFaceDetectEnabled.setChecked(mainApp.isFaceDetectEnabled());
        setupFaceSize(true, true);

        prefEyesDetectEnabled.setChecked(mainApp.isEyesDetectEnabled());
        this.setupEyesSize(true, true);
    }

    /**
     * setupValue selects the list entry matching the app's size; setupSummary rewrites the summary
     * text. After a user pick only the summary is needed, since the list records its own new value
     * once the change listener returns true.
     */
    private void setupFaceSize(boolean setupValue, boolean setupSummary) {
        if (setupValue || setupSummary) {
            EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
            float faceSize = mainApp.getFaceDetectSize();
            int sizeIndex = this.sizeToIndex(faceSize);

            // When the stored size matches no resource value, sizeToIndex gives -1 and the list
            // keeps whatever value it had.
            if (setupValue && (sizeIndex != -1))
                this.prefFaceDetectSize.setValueIndex(sizeIndex);
            if (setupSummary) {
                // Fraction to percent, truncated: 0.25 becomes 25. The second format argument is a
                // fixed number passed alongside it.
                int sizeInt = (int) (faceSize * 100.0F);
                int minInt = 25;
                this.prefFaceDetectSize
                        .setSummary(this.getString(R.string.pref_summary_face_size, sizeInt, minInt));
            }
        }
    }

    private void setupEyesSize(boolean setupValue, boolean setupSummary) {
        if (setupValue || setupSummary) {
            EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
            float eyesDetectSize = mainApp.getEyesDetectSize();
            int sizeIndex = this.sizeToIndex(eyesDetectSize);

            if (setupValue && (sizeIndex != -1))
                this.prefEyesDetectSize.setValueIndex(sizeIndex);
            if (setupSummary) {
                int sizeInt = (int) (eyesDetectSize * 100.0F);
                // Same as for faces, but with 10 as the fixed number in the summary.
                int minInt = 10;
                this.prefEyesDetectSize
                        .setSummary(this.getString(R.string.pref_summary_eyes_size, sizeInt, minInt));
            }
        }
    }

    /**
     * Maps a fraction to its position in face_size_entry_values by comparing whole percentages,
     * e.g. 0.25 gives 25, found at whatever index holds 25; returns -1 when nothing matches. The
     * cast truncates, so a fraction that is not an exact percentage may fail to match.
     */
    private int sizeToIndex(final float sizeToFind) {
        int result = -1;
        int sizeInt = (int) (sizeToFind * 100.0F);
        Resources res = this.getResources();
        int[] sizeValues = res.getIntArray(R.array.face_size_entry_values);
        int limit = sizeValues.length;

        for (int i = 0; i < limit; ++i) {
            if (sizeInt == sizeValues[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    private void showWarningToast() {
        Toast.makeText(this, R.string.toast_error_no_method, Toast.LENGTH_LONG).show();
    }

    /**
     * Returning false rejects the change, so the widget keeps its old state. For the three
     * switches, turning one off is allowed only while at least one of the other two is still on;
     * otherwise a warning toast is shown. Example: with only native detection on, unchecking it
     * finds eyes and face both off, so the toast appears and the box stays checked.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        EyeBuddyApp mainApp = (EyeBuddyApp) this.getApplication();
        if (preference == this.prefNativeFaceDetectEnabled) {
            Boolean enabled = (Boolean) newValue;
            // Switching on is always accepted; the other two checks only matter when switching
            // off.
            if (enabled || mainApp.isEyesDetectEnabled() || mainApp.isFaceDetectEnabled()) {
                mainApp.setNativeFaceDetectEnabled(enabled);
                result = true;
            } else {
                this.showWarningToast();
            }
        } else if (preference == this.prefFaceDetectEnabled) {
            Boolean enabled = (Boolean) newValue;
            if (enabled || mainApp.isEyesDetectEnabled() || mainApp.isNativeFaceDetectEnabled()) {
                mainApp.setFaceDetectEnabled(enabled);
                result = true;
            } else {
                this.showWarningToast();
            }
        } else if (preference == this.prefEyesDetectEnabled) {
            Boolean enabled = (Boolean) newValue;
            if (enabled || mainApp.isFaceDetectEnabled() || mainApp.isNativeFaceDetectEnabled()) {
                mainApp.setEyesDetectEnabled(enabled);
                result = true;
            } else {
                this.showWarningToast();
            }
        } else if (preference == this.prefFaceDetectSize) {
            // The picked value is a label string from face_size_entries; its index picks the
            // number in face_size_entry_values, e.g. a number of 25 becomes a size of 0.25.
            int sizeIndex = this.prefFaceDetectSize.findIndexOfValue(newValue.toString());
            if (sizeIndex != -1) {
                int[] sizeValues = this.getResources().getIntArray(R.array.face_size_entry_values);
                float faceSize = sizeValues[sizeIndex] / 100.0F;
                mainApp.setFaceDetectSize(faceSize);
                this.setupFaceSize(false, true);
            }
            // Accepted in both branches; when the index is -1 the list takes the new value but the
            // app keeps its old size.
            result = true;
        } else if (preference == this.prefEyesDetectSize) {
            // Same conversion as for faces, written to the app's eye size instead.
            int sizeIndex = this.prefEyesDetectSize.findIndexOfValue(newValue.toString());
            if (sizeIndex != -1) {
                int[] sizeValues = this.getResources().getIntArray(R.array.face_size_entry_values);
                float eyesSize = sizeValues[sizeIndex] / 100.0F;
                mainApp.setEyesDetectSize(eyesSize);
                this.setupEyesSize(false, true);
            }
            result = true;
        }
        return result;
    }
}
