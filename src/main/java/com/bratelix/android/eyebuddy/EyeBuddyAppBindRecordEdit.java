/*
 * Dialog offering three mode choices (sleeping, enabled, always on) for one bind record. Each
 * choice is a radio button, a label and an icon that all act alike. The caller sets the record
 * before showing, so onCreate can preselect its mode. Picking a choice stores it in newMode and
 * dismisses, and the activity's dismiss listener reads newMode back and applies it; the dialog
 * never changes the record itself.
 */
package com.bratelix.android.eyebuddy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class EyeBuddyAppBindRecordEdit extends Dialog {

    private RadioButton buttonSleep, buttonActive, buttonAlwaysOn;
    private ImageView   buttonSleepIcon, buttonActiveIcon, buttonAlwaysOnIcon;
    private TextView    buttonSleepLabel, buttonActiveLabel, buttonAlwaysOnLabel;
    /**
     * Set by the caller before show; read by setupCheck and handed back through getBindRecord to
     * the dismiss listener.
     */
    private EyeBuddyAppBindRecord bindRecord;
    /**
     * -1 means no choice was made; it stays -1 if the dialog is cancelled, which the activity
     * treats as no change.
     */
    public  int newMode = -1;

    public EyeBuddyAppBindRecordEdit(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bind_list_item_edit);
        setTitle(R.string.appbind_context_edit_title);
        // The back key closes the dialog without a choice, leaving newMode at -1.
        setCancelable(true);

        // set the elements
        buttonSleep = (RadioButton) findViewById(R.id.service_mode_disabled);
        buttonSleepLabel = (TextView) findViewById(R.id.service_mode_disabled_label);
        buttonSleepIcon = (ImageView) findViewById(R.id.service_mode_disabled_icon);
        // Label and icon share the listener with the radio button, so tapping any part of a choice
        // selects it.
        buttonSleep.setOnClickListener(onClickListener);
        buttonSleepLabel.setOnClickListener(onClickListener);
        buttonSleepIcon.setOnClickListener(onClickListener);

        buttonActive = (RadioButton) findViewById(R.id.service_mode_enabled);
        buttonActiveLabel = (TextView) findViewById(R.id.service_mode_enabled_label);
        buttonActiveIcon = (ImageView) findViewById(R.id.service_mode_enabled_icon);
        buttonActive.setOnClickListener(onClickListener);
        buttonActiveLabel.setOnClickListener(onClickListener);
        buttonActiveIcon.setOnClickListener(onClickListener);

        buttonAlwaysOn = (RadioButton) findViewById(R.id.service_mode_screen_on);
        buttonAlwaysOnLabel = (TextView) findViewById(R.id.service_mode_screen_on_label);
        buttonAlwaysOnIcon = (ImageView) findViewById(R.id.service_mode_screen_on_icon);
        buttonAlwaysOn.setOnClickListener(onClickListener);
        buttonAlwaysOnLabel.setOnClickListener(onClickListener);
        buttonAlwaysOnIcon.setOnClickListener(onClickListener);

        // check the current selection
        setupCheck();
    }

    public void setBindRecord(EyeBuddyAppBindRecord bindRecord) {
        this.bindRecord = bindRecord;
    }

    public EyeBuddyAppBindRecord getBindRecord() {
        return(bindRecord);
    }

    /**
     * Shared by all nine views; it compares the clicked view by identity to find the chosen mode.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // reset everything
            clearSelection();
            // Clearing first means only the chosen button ends up checked, and newMode reflects
            // only this click.
            newMode = -1;

            // sleep mode
            if ((view == buttonSleep) || (view == buttonSleepLabel) || (view == buttonSleepIcon)) {
                buttonSleep.setChecked(true);
                newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
            }

            // enabled mode
            if ((view == buttonActive) || (view == buttonActiveLabel) || (view == buttonActiveIcon)) {
                buttonActive.setChecked(true);
                newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
            }

            // always on mode
            if ((view == buttonAlwaysOn) || (view == buttonAlwaysOnLabel) || (view == buttonAlwaysOnIcon)) {
                buttonAlwaysOn.setChecked(true);
                newMode = EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON;
            }

            // close the dialog
            if (newMode != -1) {
                // Dismissing fires the listener set by the activity, which applies newMode.
                dismiss();
            }
        }
    };

    private void clearSelection() {
        buttonSleep.setChecked(false);
        buttonActive.setChecked(false);
        buttonAlwaysOn.setChecked(false);
    }

    /**
     * Does nothing when no record was set, leaving every choice unchecked and enabled.
     */
    private void setupCheck() {
        if (bindRecord != null) {
            int recMode = bindRecord.getRecordMode();

            // if not a package type record - disable the service-always-on mode
            if (bindRecord.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
                // Special records cannot use ALWAYS_ON: a stored ALWAYS_ON is shown as enabled,
                // and that choice's three views are disabled.
                if (recMode == EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON)
                    recMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
                buttonAlwaysOn.setEnabled(false);
                buttonAlwaysOnLabel.setEnabled(false);
                buttonAlwaysOnIcon.setEnabled(false);
            }

            clearSelection();
            // An unknown mode leaves all three buttons unchecked.
            switch(recMode) {
                case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING:
                    buttonSleep.setChecked(true);
                    break;

                case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED:
                    buttonActive.setChecked(true);
                    break;

                case EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON:
                    buttonAlwaysOn.setChecked(true);
                    break;

                default: break;
            }
        }
    }
}
