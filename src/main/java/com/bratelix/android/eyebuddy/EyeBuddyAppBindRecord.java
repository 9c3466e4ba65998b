/*
 * Holds one app bind entry, which is either an installed package or a special entry told apart by
 * recordType, plus its service mode, display name and icon. createNewRecord builds package entries
 * from PackageManager data. BindRecordComparator orders a list with special entries first and
 * packages by app name.
 */
package com.bratelix.android.eyebuddy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class EyeBuddyAppBindRecord {
    /**
     * Package records use all three modes, while the activity and edit dialog keep special records
     * to SLEEPING and ENABLED.
     */
    public static final int RECORD_MODE_SERVICE_SLEEPING = 0;
    public static final int RECORD_MODE_SERVICE_ENABLED = 1;
    public static final int RECORD_MODE_ALWAYS_ON = 2;

    /**
     * Only RECORD_TYPE_PACKAGE stands for a real app; the other types are the special entries.
     */
    public static final int RECORD_TYPE_PACKAGE = 1;
    public static final int RECORD_TYPE_LOCK_SCREEN = 2;
    public static final int RECORD_TYPE_ALL_CAMERA_APPS = 3;
    public static final int RECORD_TYPE_ALL_OTHER_APPS = 4;

    public final String packageName;
    public final int recordType;
    /**
     * Loaded only by createNewRecord; records built with the constructors leave it null.
     */
    public Drawable appIcon;
    private String appName;
    private int recordMode;

    /**
     * Always creates a package-type record, with no name or icon.
     */
    public EyeBuddyAppBindRecord(String packName, int recMode) {
        packageName = packName;
        recordType = RECORD_TYPE_PACKAGE;
        recordMode = recMode;
    }

    public EyeBuddyAppBindRecord(int recType, String packName, int recMode) {
        packageName = packName;
        recordType = recType;
        recordMode = recMode;
    }

    public EyeBuddyAppBindRecord(int recType, String packName, String appName, int recMode) {
        packageName = packName;
        recordType = recType;
        this.appName = appName;
        recordMode = recMode;
    }

    public final String getAppName() { return(appName); }
    public void setAppName(String appName) { this.appName = appName; }
    public final int getRecordMode() { return(recordMode); }
    public void setRecordMode(int recMode) { recordMode = recMode; }


    /**
     * Returns null when either argument is null or the package is not installed; otherwise label
     * and icon are loaded here, so drawing a row does not query PackageManager.
     */
    public static EyeBuddyAppBindRecord createNewRecord(PackageManager packageManager, String packageName, int recordMode) {
        EyeBuddyAppBindRecord result = null;
        if ((packageManager != null) && (packageName != null)) {
            try {
                PackageInfo pckInfo = packageManager.getPackageInfo(packageName, 0);
                result = new EyeBuddyAppBindRecord(RECORD_TYPE_PACKAGE, packageName, recordMode);
                result.appName = pckInfo.applicationInfo.loadLabel(packageManager).toString();
                result.appIcon = pckInfo.applicationInfo.loadIcon(packageManager);
            } catch (PackageManager.NameNotFoundException exc) {
                // not found, no entry added
            }
        }
        return(result);
    }

    public static class BindRecordComparator implements Comparator<EyeBuddyAppBindRecord> {

        @Override
        public int compare(EyeBuddyAppBindRecord record1, EyeBuddyAppBindRecord record2) {
            int result = 0;
            // Special records sort before packages, packages compare by appName, and two special
            // records compare equal; because Collections.sort is stable, specials keep their
            // relative order. Example: OtherApps, Zeta, LockScreen, Alpha sorts to OtherApps,
            // LockScreen, Alpha, Zeta.
            if ((record1.recordType != RECORD_TYPE_PACKAGE) && (record2.recordType == RECORD_TYPE_PACKAGE))
                result = -1;
            else if ((record1.recordType == RECORD_TYPE_PACKAGE) && (record2.recordType != RECORD_TYPE_PACKAGE))
                result = 1;
            else if ((record1.recordType == RECORD_TYPE_PACKAGE) && (record2.recordType == RECORD_TYPE_PACKAGE))
                result = (record1.appName.compareTo(record2.appName));
            return (result);
        }
    }
}
