/*
 * Supplies the rows of the app bind list from the record list obtained from EyeBuddyApp at
 * construction. Each row shows the app name, the package name, an app icon and a state icon chosen
 * from the record mode. addNewPackage appends records for packages not yet listed. The adapter
 * neither sorts nor saves; the activity does that after adding.
 */
package com.bratelix.android.eyebuddy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class EyeBuddyAppBindItemAdapter extends BaseAdapter {

    /**
     * Fetched once from the given context and used for every new row.
     */
    private final LayoutInflater inflater;
    /**
     * Kept as given and never replaced; records from addNewPackage are appended to it.
     */
    private final ArrayList<EyeBuddyAppBindRecord> appBindRecords;

    public EyeBuddyAppBindItemAdapter(Context context, EyeBuddyApp mainApplication) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appBindRecords = mainApplication.getAppBindRecords();
    }

    /**
     * Linear scan that matches only package-type records, so a special record never counts as a
     * duplicate even when its packageName equals packName.
     */
    public boolean isPackageExists(String packName) {
        boolean res = false;
        for (EyeBuddyAppBindRecord record : appBindRecords) {
            if ((record.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) && (record.packageName.equals(packName))) {
                res = true;
                break;
            }
        }
        return(res);
    }

    /**
     * Adds nothing for a package already listed or one createNewRecord cannot resolve; otherwise
     * the record goes to the end, and the caller re-sorts and notifies.
     */
    public void addNewPackage(PackageManager packageManager, String packageName, int recordMode) {
        if (!isPackageExists(packageName)) {
            EyeBuddyAppBindRecord newRecord =
                    EyeBuddyAppBindRecord.createNewRecord(packageManager, packageName, recordMode);
            if (newRecord != null)
                appBindRecords.add(newRecord);
        }
    }

    @Override
    public int getCount() {
        return (appBindRecords.size());
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null instead of throwing, which the activity's click and
        // context-menu handlers check for.
        return((position < 0) || (position >= appBindRecords.size()) ? null : appBindRecords.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids shift when records are removed or re-sorted.
        return(position);
    }

    @Override
    public int getItemViewType(int position) {
        return(1);
    }

    @Override
    public int getViewTypeCount() {
        return(1);
    }

    @Override
    public boolean isEmpty() {
        return(appBindRecords.isEmpty());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return(true);
    }

    @Override
    public boolean isEnabled(int position) {
        // Unlike getItem, an out-of-range position here throws.
        if ((position < 0) || (position >= appBindRecords.size()))
            throw new ArrayIndexOutOfBoundsException();
        return(true);
    }

    @Override
    public View getView(int itemIndex, View convertView, ViewGroup viewGroup) {
        View bindItem = null;
        // For an out-of-range index no view is built and null is returned.
        if ((itemIndex >= 0) && (itemIndex < appBindRecords.size())) {
            final EyeBuddyAppBindRecord curr = appBindRecords.get(itemIndex);
            // Reuses the recycled row when one is given; otherwise inflates a new one without
            // attaching it to the parent.
            bindItem = (convertView == null) ?
                    inflater.inflate(R.layout.app_bind_list_item, viewGroup, false) : convertView;

            // the first line
            TextView lineAppName = (TextView) bindItem.findViewById(R.id.appbind_item_line_1);
            String appName = curr.getAppName();
            if (appName != null)
                lineAppName.setText(appName);

            // the second line
            TextView linePckName = (TextView) bindItem.findViewById(R.id.appbind_item_line_2);
            linePckName.setText(curr.packageName);

            // first icon
            ImageView appIcon = (ImageView) bindItem.findViewById(R.id.appbind_icon_1);
            // Special records always show the default icon; packages fall back to it when no icon
            // was loaded.
            if ((curr.recordType == EyeBuddyAppBindRecord.RECORD_TYPE_PACKAGE) && (curr.appIcon != null))
                appIcon.setImageDrawable(curr.appIcon);
            else appIcon.setImageResource(R.drawable.sym_def_app_icon);

            // second icon
            ImageView stateIcon = (ImageView) bindItem.findViewById(R.id.appbind_icon_2);
            // stat_bad stays for any mode other than the three known ones.
            int iconRes = R.drawable.stat_bad;
            switch (curr.getRecordMode()) {
                case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_SLEEPING:
                    iconRes = R.drawable.stat_sleep;
                    break;
                case EyeBuddyAppBindRecord.RECORD_MODE_SERVICE_ENABLED:
                    iconRes = R.drawable.stat_smile;
                    break;
                case EyeBuddyAppBindRecord.RECORD_MODE_ALWAYS_ON:
                    iconRes = R.drawable.stat_sun;
                    break;
                default: break;
            }
            stateIcon.setImageResource(iconRes);
        }
        return(bindItem);
    }
}
