package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * class EyeBuddyAppSelectItem
 *    This class provides an abstraction for an entry of the application list view in
 *    EyeBuddyAppSelectActivity.  Initializes and caches the application information that
 *    will be displayed in the list for the application.
 */
public class EyeBuddyAppSelectItem {
	
	public final String packageName;
	public final String appLabel;
	public final Drawable appIcon;
	public final boolean isCameraApp;
	
	private boolean newForAdapter;
	
	/**
	 * Constructor EyeBuddyAppSelectItem
	 *    Loads required application information for item.
	 *
	 * @param packageManager	the package manager instance
	 * @param packageInfo		the package info instance for package
	 * @param launchIntent		the launch intent instance for package 
	 */
	public EyeBuddyAppSelectItem(PackageManager packageManager, PackageInfo packageInfo, 
		Intent launchIntent) {
		
		// New items start flagged so their first getView clears any check left on a recycled view.
		newForAdapter = true;
		
		packageName = packageInfo.packageName;
		ApplicationInfo applicationInfo = packageInfo.applicationInfo;
		// The label is loaded once here, so later list drawing does not query the package manager.
		appLabel = applicationInfo.loadLabel(packageManager).toString();
		appIcon = packageManager.getApplicationIcon(applicationInfo);
		String[] permissions = packageInfo.requestedPermissions;
		boolean camera = false;
		// requestedPermissions is null when the package declares no permissions.
		if (permissions != null) {
			for (String perm : permissions) {
				if (perm.equals(android.Manifest.permission.CAMERA)) {
					camera = true;
					break;
				}
			}
		}
		isCameraApp = camera;
	}
	
	public boolean isNewForAdapter() {
		return newForAdapter;
	}
	
	public void clearNewForAdapter() {
		newForAdapter = false;
	}

	public static class AppItemComparator implements Comparator<EyeBuddyAppSelectItem> {

		@Override
		public int compare(EyeBuddyAppSelectItem lhs, EyeBuddyAppSelectItem rhs) {
			// The comparison is case-sensitive and follows char values. For example, "Zebra" sorts
			// before "apple" because upper-case letters come first.
			return lhs.appLabel.compareTo(rhs.appLabel);
		}
		
	}
}
