package com.bratelix.android.eyebuddy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

/**
 * The Activity for selecting selectItems (packages).
 *
 */
public class EyeBuddyAppSelectActivity extends Activity {
	// UI
	private ProgressBar appSelectProgress;
	private ListView appSelectList;
	// Helper
	private EyeBuddyAppSelectAdapter appSelectAdapter;
	private DataLoader dataLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eye_buddy_appselect);
		appSelectList = (ListView) findViewById(R.id.appselect_list);
		appSelectProgress = (ProgressBar) findViewById(R.id.appselect_progress);
		appSelectAdapter = new EyeBuddyAppSelectAdapter(this);
		appSelectList.setAdapter(appSelectAdapter);
		appSelectList.setOnItemClickListener(listenerItemClick);
		findViewById(R.id.appselect_ok).setOnClickListener(listenerButtonOk);
		findViewById(R.id.appselect_cancel).setOnClickListener(listenerButtonCancel);
		// The layout hides the OK/Cancel bar, which only this screen uses.
		findViewById(R.id.appselect_ok).setVisibility(View.VISIBLE);
		findViewById(R.id.appselect_cancel).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the whole list, and the list stays hidden behind the progress bar
		// until onEndDataLoad runs.
		appSelectList.setVisibility(View.GONE);
		appSelectProgress.setVisibility(View.VISIBLE);
		dataLoader = new DataLoader(this);
		dataLoader.execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels with false, so the worker thread is not interrupted. The loop checks
		// isCancelled() and stops at the next package, and onCancelled then runs instead of
		// onPostExecute. The load ends here, so the loader of the next resume starts a fresh one.
		if (dataLoader != null && dataLoader.getStatus() != AsyncTask.Status.FINISHED) {
			dataLoader.cancel(false);
			appSelectAdapter.endDataLoad(true);
		}
		// The next resume reloads the items unselected, so the checked positions go too.
		appSelectList.clearChoices();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Helper to retrieve the list of installed app's and store it in the member
	 * appSelectAdapter [In parallel thread from the UI-thread]
	 *
	 */
	private static class DataLoader extends AsyncTask<Void, EyeBuddyAppSelectItem, Void> {
		/**
		 * The class is static and holds the activity explicitly. Every callback except
		 * doInBackground runs on the UI thread and reaches the adapter through this field.
		 */
		private final EyeBuddyAppSelectActivity activity;

		public DataLoader(EyeBuddyAppSelectActivity activity) {
			this.activity = activity;
		}

		// //////////////////////////////////////////
		// Background work...
		// //////////////////////////////////////////

		@Override
		protected void onPreExecute() {
			// Start of data retrieving.
			activity.appSelectAdapter.prepareDataLoad();
		}

		@Override
		protected Void doInBackground(Void... params) {
			PackageManager pckMan = activity.getPackageManager();
			List<PackageInfo> packageList = pckMan.getInstalledPackages(0);
			for (PackageInfo pi : packageList) {
				if (isCancelled()) {
					break;
				}
				// Skips every package whose name starts with this app's package prefix, so this
				// app never appears in its own list.
				if (!pi.packageName.startsWith("com.bratelix.android.eyebuddy")) {
					Intent intentMain = pckMan.getLaunchIntentForPackage(pi.packageName);
					// Only packages with a launch intent are offered. Packages with no launcher
					// entry are left out.
					if (intentMain != null) {
						// Build the item...
						EyeBuddyAppSelectItem appItem = new EyeBuddyAppSelectItem(pckMan, pi, intentMain);
						// Items are handed to the UI thread one at a time. The adapter reports a
						// count of 0 while loading, so they stay invisible until onEndDataLoad.
						publishProgress(appItem);
					}
				}
			}// End of for package in installed packages
			return null;
		}

		@Override
		protected void onProgressUpdate(EyeBuddyAppSelectItem... values) {
			// Add the item, unless a later resume replaced this loader...
			if (activity.dataLoader == this) activity.appSelectAdapter.addSelectItem(values[0]);
		}

		// //////////////////////////////////////////
		// UI-handling...
		// //////////////////////////////////////////

		@Override
		protected void onPostExecute(Void result) {
			// Must run before onEndDataLoad, because sortItems does nothing once endDataLoad has
			// cleared the in-progress flag.
			activity.appSelectAdapter.sortItems();
			// End of data retrieving.
			activity.onEndDataLoad(false);
		}

		@Override
		protected void onCancelled(Void result) {
			// A loader replaced by a later resume leaves the new load alone.
			if (activity.dataLoader == this) activity.onEndDataLoad(true);
		}
	}

	/**
	 * Stop the "loading bar" and show the list.
	 *
	 * @param isCancelled
	 *            whether the data loading was cancelled.
	 */
	public void onEndDataLoad(boolean isCancelled) {
		appSelectAdapter.endDataLoad(isCancelled);
		appSelectProgress.setVisibility(View.GONE);
		appSelectList.setVisibility(View.VISIBLE);
	}

	/**
	 * Handler to (un)select table items.
	 *
	 * @param appItem
	 *            the item clicked [null if the click not in the table area].
	 */
	public void itemClicked(final EyeBuddyAppSelectItem appItem) {
		if (appItem != null) {
			Log.v(EyeBuddyApp.logTag, "itemClicked, isSelected = " + appItem.isSelected());
			appItem.setSelected(!appItem.isSelected());
			appSelectAdapter.notifyDataSetChanged();
		}
	}

	private AdapterView.OnItemClickListener listenerItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			// getItem returns null while loading or for an out-of-range position, and itemClicked
			// ignores null.
			itemClicked((EyeBuddyAppSelectItem) appSelectAdapter.getItem(position));
		}
	};

	private View.OnClickListener listenerButtonOk = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onOk();
		}
	};

	private View.OnClickListener listenerButtonCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Notify the parent by OK.
	 */
	private void onOk() {
		// The result key is the package name plus ".ExtraAppList", for example
		// "com.bratelix.android.eyebuddy.ExtraAppList". The receiver must build the same key.
		String keyName = getPackageName() + "." + EyeBuddyAppBindActivity.extraKeyAppSelect;
		// Build the intent...
		Intent resultData = new Intent();
		// Only the package names of checked items are returned, in the current list order. The
		// list is empty if nothing is checked.
		resultData.putStringArrayListExtra(keyName, appSelectAdapter.createArrayList());
		// Save result and finish...
		setResult(RESULT_OK, resultData);
		finish();
	}
}
