/*
 * Lets the user manage the list of app bind records, each pairing an app package or a special
 * entry (lock screen, camera apps, other apps) with a service mode. The list view is filled by
 * EyeBuddyAppBindItemAdapter from the records held by EyeBuddyApp. Tapping a row cycles its mode,
 * and the context menu either edits the mode through EyeBuddyAppBindRecordEdit or deletes the row.
 * The add button starts an app picker whose result is merged back into the list. Mode changes from
 * taps and the edit dialog go through setRecordMode, which saves package records or forwards
 * special-record changes to the application settings.
 */
package com.bratelix.android.eyebuddy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class EyeBuddyAppBindActivity extends Activity {

    private ListView appBindList;
    private EyeBuddyAppBindItemAdapter appBindAdapter;
    private Button  buttonAppAdd, buttonHelp;

    /**
     * Request code that onActivityResult matches to pick out the app picker's result.
     */
    public static final int     REQUEST_APP = 1;
    /**
     * Suffix of the result extra key; the full key is this app's package name, a dot, then this
     * value.
     */
    public static final String  extraKeyAppSelect = "ExtraAppList";

    /**
     * Cached in onCreate and used by setRecordMode; onActivityResult and onContextItemSelected
     * fetch the application again locally.
     */
    private EyeBuddyApp mainApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eye_buddy_appbind);

        // get access to the main app, to get the app bind records
        mainApp = (EyeBuddyApp) getApplication();

        buttonAppAdd = (Button) findViewById(R.id.appbind_add_app);
        buttonAppAdd.setOnClickListener(listenerAppAdd);

        buttonHelp = (Button) findViewById(R.id.appbind_help);
        buttonHelp.setOnClickListener(listenerHelp);

        // The adapter reads its records from mainApp, so mainApp must be set before this line.
        appBindAdapter = new EyeBuddyAppBindItemAdapter(EyeBuddyAppBindActivity.this, mainApp);
        appBindList = (ListView) findViewById(R.id.appbind_list);
        appBindList.setAdapter(appBindAdapter);

        appBindList.setOnItemClickListener(listenerOnClickItem);

        // Long-pressing a row now calls onCreateContextMenu with an AdapterContextMenuInfo for
        // that row.
        registerForContextMenu(appBindList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private final View.OnClickListener listenerAppAdd = new View.OnClickListener() {
        public void onClick(View view) {
            addApp();
        }
    };

    private final View.OnClickListener listenerHelp = new View.OnClickListener() {
        public void onClick(View view) {
            // show the help
            Intent intent = new Intent(EyeBuddyAppBindActivity.this, EyeBuddyAppBindHelp.class);
            startActivity(intent);
        }
    };

    private void addApp() {
        // The picker's result comes back to onActivityResult tagged with REQUEST_APP.
        Intent intent = new Intent(EyeBuddyAppBindActivity.this, com.bratelix.android.eyebuddy.v2.EyeBuddyAppSelectActivity.class);
        startActivityForResult(intent, REQUEST_APP);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(EyeBuddyApp.logTag, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Ignores other requests, cancelled picks and results without a data intent.
        if ((requestCode == REQUEST_APP) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            // For example, with package name a.b the key becomes a.b.ExtraAppList.
            String extraKey = getPackageName() + "." + extraKeyAppSelect;
            ArrayList<String> newPackages = data.getStringArrayListExtra(extraKey);
            if (newPackages != null) {
                final EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
                final PackageManager pckManager = getPackageManager();
                // New records start SLEEPING when the run-on-other-apps setting is on and ENABLED
                // otherwise; addNewPackage skips packages already listed or not installed.
                for (String packName : newPackages) {
                    appBindAdapter.addNewPackage(pckManager, packName,
                            (mainApp.isRunOnOtherApps() ? EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING : EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED));
                }
                // Sorting puts special records first and packages after them in app-name order;
                // then the view is refreshed and the list saved once for the whole batch.
                Collections.sort(mainApp.getAppBindRecords(), new EyeBuddyAppBindRecord.BindRecordComparator());
                appBindAdapter.notifyDataSetChanged();

                // save the changes
                mainApp.saveAppBindRecords();
            }
        }
    }

    /**
     * Runs when the edit dialog closes by a choice or by cancel; a cancelled dialog leaves newMode
     * at -1, so nothing changes.
     */
    private final DialogInterface.OnDismissListener editDismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialogInterface) {
            if (dialogInterface != null) {
                // The cast holds because this listener is attached only in showEditDialog.
                EyeBuddyAppBindRecordEdit brEdit = (EyeBuddyAppBindRecordEdit) dialogInterface;
                EyeBuddyAppBindRecord record = brEdit.getBindRecord();
                if ((record != null) && (brEdit.newMode != -1)) {
                    setRecordMode(record, brEdit.newMode);
                    appBindAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener listenerOnClickItem = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // getItem returns null for a position outside the list, which the check below covers.
            EyeBuddyAppBindRecord record = (EyeBuddyAppBindRecord) appBindAdapter.getItem(position);
            if (record != null) {
                // decide what to do
                int newMode = -1;
                // Special records toggle: ENABLED becomes SLEEPING, and any other mode, including
                // ALWAYS_ON, becomes ENABLED.
                if (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
                    // there are only two possible results
                    if (record.getRecordMode() == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED)
                        newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
                    else
                        newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
                } else {
                    // a complete loop is possible
                    switch (record.getRecordMode()) {
                        // Package records cycle SLEEPING, ENABLED, ALWAYS_ON, then back to
                        // SLEEPING; an unknown mode reaches default and keeps newMode at -1, so
                        // nothing changes.
                        case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING:
                            newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED;
                            break;

                        case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED:
                            newMode = EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON;
                            break;

                        case EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON:
                            newMode = EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING;
                            break;

                        default:
                            break;
                    }
                }

                // set the new mode
                if (newMode != -1) {
                    setRecordMode(record, newMode);
                    appBindAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info   = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The cast is valid because the context menu is registered only on the list view.
        final EyeBuddyAppBindRecord       record = (EyeBuddyAppBindRecord) appBindAdapter.getItem(info.position);

        // inflate the context menu
        if (record != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.appbind_context_menu, menu);
            menu.setHeaderTitle(R.string.appbind_context_title);
            // Special records cannot be deleted, so the delete item is greyed out for them while
            // edit stays available.
            if (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
                menu.findItem(R.id.appbind_context_delete).setEnabled(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info   = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final EyeBuddyAppBindRecord       record  = (EyeBuddyAppBindRecord) appBindAdapter.getItem(info.position);
        if (record != null) {
            if ((item.getItemId() == R.id.appbind_context_delete) && (record.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE)) {
                // for the package type records, allow removal
                final EyeBuddyApp   mainApp = (EyeBuddyApp) getApplication();
                try {
                    // Removes by the long-pressed position, the same index the adapter used to
                    // show the row; an out-of-range index is ignored instead of crashing.
                    mainApp.getAppBindRecords().remove(info.position);
                    appBindAdapter.notifyDataSetChanged();
                    mainApp.saveAppBindRecords();
                } catch (IndexOutOfBoundsException exc) {
                    // just ignore
                }
            }

            // for all record types and the edit option
            if (item.getItemId() == R.id.appbind_context_edit) {
                showEditDialog(record);
            }
        }
        // The base result is returned for every item, whether or not it was handled here.
        return super.onContextItemSelected(item);
    }

    /**
     * setBindRecord must come before show, because the dialog reads the record in onCreate to
     * preselect the current mode, and onCreate runs on the first show.
     */
    private void showEditDialog(final EyeBuddyAppBindRecord bindRecord) {
        EyeBuddyAppBindRecordEdit dialog = new EyeBuddyAppBindRecordEdit(EyeBuddyAppBindActivity.this);
        dialog.setBindRecord(bindRecord);
        dialog.setOnDismissListener(editDismissListener);
        dialog.show();
    }

    /**
     * Does nothing for a null record, for -1, or when the mode is unchanged, so repeated or
     * cancelled choices neither save nor touch settings.
     */
    private void setRecordMode(EyeBuddyAppBindRecord record, int newMode) {
        if ((record != null) && (newMode != -1) && (record.getRecordMode() != newMode)) {
            // first update the record
            record.setRecordMode(newMode);

            // handle the different record types
            if (record.recordType != EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) {
                // check for special service management modes
                if (record.equals(mainApp.recordLockScreen))
                    mainApp.setServiceActiveOnLockScreen(newMode == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
                // Camera awareness is inverted: it is switched on when the camera-apps record goes
                // to SLEEPING, while lock screen and other apps follow ENABLED.
                if (record.equals(mainApp.recordCameraApps))
                    mainApp.setAwareCameraApps(newMode == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING);
                if (record.equals(mainApp.recordOtherApps))
                    mainApp.setRunOnOtherApps(newMode == EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED);
            } else {
                // save all, including the special records
                mainApp.saveAppBindRecords();
            }
        }
    }
}
