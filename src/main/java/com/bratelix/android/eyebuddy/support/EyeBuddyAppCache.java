/*
 * Keeps a per-package flag for whether an app requests the camera permission, so each package
 * needs to be looked up only once. Both methods are synchronized, so one instance can be shared
 * between threads.
 */
package com.bratelix.android.eyebuddy.support;

import java.util.HashMap;

/**
 * Remembers, per package, whether an app requests the camera permission, so tickCheck asks the
 * package manager only once for each app on top.
 */
public class EyeBuddyAppCache {

	public static class AppCacheItem {
		public final boolean isPhotoApp;

		AppCacheItem(boolean isPhotoApp) {
			this.isPhotoApp = isPhotoApp;
		}
	}

	private final HashMap<String, AppCacheItem> items = new HashMap<String, AppCacheItem>();

	/**
	 * Returns null for a package that has not been added yet; the caller then has to look it up
	 * and call addAppCacheItem.
	 */
	public synchronized AppCacheItem findAppCacheItem(String packageName) {
		return items.get(packageName);
	}

	public synchronized void addAppCacheItem(String packageName, boolean isPhotoApp) {
		items.put(packageName, new AppCacheItem(isPhotoApp));
	}
}
