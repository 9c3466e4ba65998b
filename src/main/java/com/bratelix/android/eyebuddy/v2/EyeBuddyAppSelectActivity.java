/*
 * Lets the user pick installed, launchable apps from a list and returns their package names to the
 * caller as a string-list extra. Each resume hides the list, shows a progress bar and starts a
 * DataLoader, which scans packages on a background thread and passes one item per progress update
 * to the adapter. When the scan finishes, the adapter is sorted, the list is shown and the
 * subtitle counts the checked rows. Pausing cancels an unfinished loader. The add action returns
 * the checked packages with RESULT_OK, while cancel and home return RESULT_CANCELED.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bratelix.android.eyebuddy.EyeBuddyAppBindActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Class EyeBuddyAppSelectActivity
 *    Provides a UI to enable a user to select which applications are to have
 *    EyeBuddy enabled.  Displays camera apps with a camera icon.
 */
public class EyeBuddyAppSelectActivity extends SherlockActivity implements AdapterView.OnItemClickListener { 

	private ListView appSelectList;
	private EyeBuddyAppSelectAdapter appSelectAdapter;
	private ProgressBar appSelectProgress;

	/**
	 * Holds the loader of the latest resume. Older loaders compare themselves with this field and
	 * stay silent once they have been replaced.
	 */
	private DataLoader dataLoader;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW,
        		ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        setContentView(R.layout.eye_buddy_appselect);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        appSelectList = (ListView) findViewById(R.id.appselect_list);
        appSelectProgress = (ProgressBar) findViewById(R.id.appselect_progress);
        appSelectAdapter = new EyeBuddyAppSelectAdapter(this);
        appSelectList.setAdapter(appSelectAdapter);
        appSelectList.setOnItemClickListener(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	// The list stays hidden while loading because the adapter reports zero rows until its load
    	// ends.
    	appSelectList.setVisibility(View.GONE);
    	appSelectProgress.setVisibility(View.VISIBLE);
    	setupSubtitle(true);

    	// A new task is made on every resume because an AsyncTask instance can be executed only
    	// once.
    	dataLoader = new DataLoader(this);
        dataLoader.execute();    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// A running scan is stopped so its callbacks don't touch the adapter after the activity is
    	// paused. Its load ends here, so the loader of the next resume starts a fresh one.
    	if (dataLoader != null && dataLoader.getStatus() != AsyncTask.Status.FINISHED) {
    		dataLoader.cancel(false);
    		appSelectAdapter.endDataLoad(true);
    	}
    	// Checked positions index the old list, which the next load rebuilds and re-sorts, so they
    	// are dropped.
    	appSelectList.clearChoices();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.appselect_actions, menu);
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = true;

        int itemId = item.getItemId();
        
        if (itemId == R.id.appselect_action_add) {
        	onOk();
        }
        else if (itemId == R.id.appselect_action_cancel) {
        	setResult(RESULT_CANCELED);
        	finish();
        }
        else if (itemId == android.R.id.home) {
    		EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
    		Intent intent = new Intent(this, mainApp.primaryActivityClass);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(intent);
        	setResult(RESULT_CANCELED);
    		finish();
        }
        else {
        	retVal = super.onOptionsItemSelected(item);
        }
        
        return retVal;
    }
    
    /**
     * Reached from the loader's onPostExecute or onCancelled on the UI thread. The adapter's load
     * is ended before the list is shown so that getCount reports the real size.
     */
    public void onEndDataLoad(boolean dataLoadCancelled) {
		appSelectAdapter.endDataLoad(dataLoadCancelled);
		appSelectProgress.setVisibility(View.GONE);
		appSelectList.setVisibility(View.VISIBLE);
		setupSubtitle(false);
    }
    
    private void onOk() {
    	ArrayList<String> packageNames = new ArrayList<String>();

    	// Unchecked rows can remain as false entries, hence the valueAt test. For example, check
    	// rows 2 and 5 and then uncheck 2, giving {2:false, 5:true}, so only row 5's package is
    	// returned.
    	SparseBooleanArray checkedIds = appSelectList.getCheckedItemPositions();
        int cnt = checkedIds.size();
        for (int i = 0; i < cnt; i++) {
            if (checkedIds.valueAt(i)) {
            	EyeBuddyAppSelectItem item = (EyeBuddyAppSelectItem) appSelectAdapter.getItem(checkedIds.keyAt(i));
            	packageNames.add(item.packageName);
            }
        }
		// The key is this app's package name plus "." plus the constant from
		// EyeBuddyAppBindActivity; the receiver of the result must build the same key.
		String extra = getPackageName() + "." + EyeBuddyAppBindActivity.extraKeyAppSelect;
		Intent intent = new Intent();
		intent.putStringArrayListExtra(extra, packageNames);
		setResult(RESULT_OK, intent);
		finish();
    	
    }
    
    /**
     * Counts true entries the same way onOk collects them. With nothing checked the result is 0.
     */
    private int getSelectedCount() {
    	int selectedCount = 0;
    	SparseBooleanArray checkedIds = appSelectList.getCheckedItemPositions();
        int cnt = checkedIds.size();
        for (int i = 0; i < cnt; i++) {
            if (checkedIds.valueAt(i)) {
            	++selectedCount;
            }
        }
        return selectedCount;
    }
	
    private void setupSubtitle(boolean hide) {
        ActionBar ab = getSupportActionBar();
      if (hide) {
    	  ab.setSubtitle(null);
      }
      else { 
    	  int checkCount = getSelectedCount();
    	  if (checkCount == 0) {
    		  ab.setSubtitle(R.string.appselect_subtitle_no_selected);
    	  }
    	  else {
    		  // With three rows checked, for example, the format string is filled with 3.
    		  ab.setSubtitle(getString(R.string.appselect_subtitle, Integer.valueOf(checkCount)));
    	  }
      }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Recomputes the count on every row click, so the subtitle follows each check and uncheck.
    	setupSubtitle(false);
    }
    
	/**
	 * A static class with an explicit activity reference, so it can read the activity's private
	 * fields.
	 */
	private static class DataLoader extends AsyncTask<Void, EyeBuddyAppSelectItem, Void> {

		private final EyeBuddyAppSelectActivity activity;
		
	    public DataLoader(EyeBuddyAppSelectActivity inActivity) {
	    	activity = inActivity;
	    }
	    
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the scan, emptying the list and putting the adapter
			// into its loading state.
			activity.appSelectAdapter.prepareDataLoad();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			PackageManager pm = activity.getPackageManager();
			// GET_PERMISSIONS fills requestedPermissions, which the item uses to flag camera apps.
			List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
			for (PackageInfo packageInfo : installedPackages) {
				// cancel(false) does not interrupt the thread, so the loop stops at the next
				// package after a pause.
				if (isCancelled()) {
					break;
				}
				// skip EyeBuddy's own packages
				if (packageInfo.packageName.startsWith("com.bratelix.android.eyebuddy")) {
					continue;
				}
				Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
				// Only packages with a launcher entry are offered.
				if (launchIntent != null) {
					// The label and icon are loaded here on the background thread; the finished
					// item is handed to the UI thread.
					publishProgress(new EyeBuddyAppSelectItem(pm, packageInfo, launchIntent));
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(EyeBuddyAppSelectItem... items) {
			// Each publishProgress call carries exactly one item. A loader replaced by a later
			// resume adds nothing to the new load.
			if (activity.dataLoader == this)
				activity.appSelectAdapter.addSelectItem(items[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Sorting must precede ending the load, because sortItems acts only while a load is in
			// progress. This callback is not run for a cancelled task.
			activity.appSelectAdapter.sortItems();
			activity.onEndDataLoad(false);
		}
		
		@Override
		protected void onCancelled(Void result) {
			// A cancelled load still ends the adapter's load state, unless a later resume has
			// started a new load.
			if (activity.dataLoader == this)
				activity.onEndDataLoad(true);
		}
	}

}
