package com.bratelix.android.eyebuddy;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * One row of the app list: package name, label and icon, plus a mutable selection flag that starts
 * false.
 */
public class EyeBuddyAppSelectItem {
	public final String packageName;
	public final String appLabel;
	public final Drawable appIcon;
	private boolean isSelected = false;

	/**
	 * Constructor.
	 *
	 * @param packageManager
	 *            package manager instance.
	 * @param packageInfo
	 *            package info object.
	 * @param intentMain the MAIN intent of the application.
	 */
	public EyeBuddyAppSelectItem(PackageManager packageManager, PackageInfo packageInfo, Intent intentMain) {
		packageName = packageInfo.packageName;
		final ApplicationInfo appInfo = packageInfo.applicationInfo;
		// A styled label comes back as a Spanned, so it is read through toString.
		appLabel = appInfo.loadLabel(packageManager).toString();
		appIcon = packageManager.getApplicationIcon(appInfo);
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	public static class AppItemComparator implements Comparator<EyeBuddyAppSelectItem> {
		@Override
		public int compare(EyeBuddyAppSelectItem lhs, EyeBuddyAppSelectItem rhs) {
			// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
			return lhs.appLabel.compareTo(rhs.appLabel);
		}
	}
}
