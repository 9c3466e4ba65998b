package com.bratelix.android.eyebuddy.paid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.bratelix.android.eyebuddy.v2.EyeBuddyApp;
import com.bratelix.android.eyebuddy.v2.EyeBuddyPrimary;

public class EyeBuddy2PaidPrimary extends EyeBuddyPrimary 
	implements LicenseCheckerCallback
{
	
	/**
	 * Fragment tags; each holds at most one dialog of its kind, because dlgManage drops any
	 * fragment already under the tag before showing a new one.
	 */
	private static final String tagDlgProgress = "dlgProgress";
	private static final String tagDlgLicError = "dlgLicError";
	private static final String tagDlgUnlic = "dlgUnlic";
	private static final String tagDlgLicRetry = "dlgLicRetry";
	
	private static final String BRATELIX_PUBLIC_KEY =
			"YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] BRATELIX_SALT = new byte[] {
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0
			};
	
	private LicenseChecker licChecker;
	/**
	 * Set false at the start of each check and true by processServerResponse, so allowAccess knows
	 * whether it is judging the cached answer or a fresh server answer.
	 */
	private boolean gotServerAnswer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String deviceId = Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.ANDROID_ID
				);
		licChecker = new LicenseChecker(
				this,
				new EyeBuddyLicPolicy(
						this,
						new AESObfuscator(BRATELIX_SALT, getPackageName(), deviceId)
						),
				BRATELIX_PUBLIC_KEY
				);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Removes any dialogs restored or left from an earlier pass before the new check; a null
		// fragment means remove only.
		dlgManage(tagDlgProgress, null);
		dlgManage(tagDlgLicError, null);
		dlgManage(tagDlgUnlic, null);
		dlgManage(tagDlgLicRetry, null);
		// Every resume starts a new check, so returning to the activity always re-evaluates the
		// license.
		runOnUiThread(new Runnable() {
			public void run() {prepareMagic();}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the checker release its connection to the licensing service once the activity is
		// gone.
		licChecker.onDestroy();
	}
	final void prepareMagic() {
        // Reset before checkAccess so an answer from a previous check can't make the first
        // allowAccess call behave as if the server had already replied.
        gotServerAnswer = false;
        licChecker.checkAccess(this);
	}
	/**
	 * Close path of every dialog: stops the service, turns its enabled setting off, then finishes
	 * the activity.
	 */
	final void makeMagic() {
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		mainApp.stopBuddyService();
		mainApp.setBuddyServiceEnabled(false);
		finish();
	}

	/**
	 * Replaces whatever dialog fragment sits under tag with df. A showing old dialog is dismissed
	 * with state loss allowed, so this works even after state has been saved. One with no live
	 * dialog is removed inside the transaction, which df.show commits together with the new
	 * dialog.
	 */
	private void dlgManage(String tag, SherlockDialogFragment df) {
		if (tag != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
            SherlockDialogFragment oldDlg = (SherlockDialogFragment)fm.findFragmentByTag(tag);
            if (oldDlg != null) {
            	if (oldDlg.getDialog() != null) oldDlg.dismissAllowingStateLoss();
            	else ft.remove(oldDlg);
            }
            if (df != null) df.show(ft, tag);
		}
	}
	
	private void displayProgressDialog() {
        dlgManage(tagDlgProgress, ProgressDialogFragment.newInstance());
	}	
	private void hideProgressDialog() {
        dlgManage(tagDlgProgress, null);
	}
	/**
	 * License callbacks can arrive on the library's own thread, so the dialog change is handed to
	 * the UI thread.
	 */
	private void showProgressDialog(boolean show) {
		if (show) this.runOnUiThread(new Runnable() {
        	public void run() {displayProgressDialog();}
        });
		else this.runOnUiThread(new Runnable() {
        	public void run() {hideProgressDialog();}
        });
	}
	
    /**
     * Maps a LicenseCheckerCallback error constant to its name for the error dialog; any other
     * code yields ERROR_UNKNOWN.
     */
    private static String decodeError(int errorCode) {
    	String msg = "ERROR_UNKNOWN";
        switch (errorCode) {
            case ERROR_INVALID_PACKAGE_NAME: msg = "ERROR_INVALID_PACKAGE_NAME"; break;
            case ERROR_NON_MATCHING_UID: msg = "ERROR_NON_MATCHING_UID"; break;
            case ERROR_NOT_MARKET_MANAGED: msg = "ERROR_NOT_MARKET_MANAGED"; break;
            case ERROR_CHECK_IN_PROGRESS: msg = "ERROR_CHECK_IN_PROGRESS"; break;
            case ERROR_INVALID_PUBLIC_KEY: msg = "ERROR_INVALID_PUBLIC_KEY"; break;
            case ERROR_MISSING_PERMISSION: msg = "ERROR_MISSING_PERMISSION"; break;
        }
        return msg;
    }
	
	public void allow(int policy) {
		if (isFinishing()) return; // don't update UI if Activity is finishing.
	}
	public void dontAllow(int policyReason) {
		if (isFinishing()) return;
	}
	/**
	 * Library-level failures such as a bad key or a missing permission land here; the wait dialog
	 * is hidden and the error dialog offers retry or close.
	 */
	public void applicationError(int errorCode) {
		EyeBuddyApp mainApp = (EyeBuddyApp)getApplication();
		mainApp.LogIt(2, "EyeBuddyLicCheckerCB.applicationError, errorCode = " + errorCode);
		if (isFinishing()) return;
		showProgressDialog(false);
		dlgManage(tagDlgLicError, LicErrorDialogFragment.newInstance(errorCode));
	}

	private class EyeBuddyLicPolicy
		implements Policy	
	{
		private static final String PREF_SUPP_NAME = "EyeBuddySupplies";
		private static final String PREF_SUPP_LAST_RESPONSE = "lastResponse";
        private static final String PREF_SUPP_LAST_RESPONSE_TIME = "lastResponseTime";
		private final PreferenceObfuscator po; 
		private final EyeBuddyApp mainApp;
		
		public EyeBuddyLicPolicy(Context context, Obfuscator obfuscator) {
			mainApp = (EyeBuddyApp)EyeBuddy2PaidPrimary.this.getApplication();
			po = new PreferenceObfuscator(
					context.getSharedPreferences(PREF_SUPP_NAME, Context.MODE_PRIVATE),
					obfuscator);			
		}
		
        /**
         * Stores the response code with the current wall-clock time and commits both together, so
         * the pair is read back as one.
         */
        private void saveLastResponse(int lastResponse) {
            po.putString(PREF_SUPP_LAST_RESPONSE, Integer.toString(lastResponse));
            po.putString(PREF_SUPP_LAST_RESPONSE_TIME, Long.toString(System.currentTimeMillis()));
            po.commit();
		}
		
		public void processServerResponse(int response, ResponseData rawData) {
			mainApp.LogIt("EyeBuddyLicPolicy.processServerResponse, response = " + response + ", rawData = " + rawData);
            // Flag set before storing so the allowAccess call the library makes right after this
            // method takes the after-answer branch.
            EyeBuddy2PaidPrimary.this.gotServerAnswer = true;
            saveLastResponse(response);
		}

		public boolean allowAccess() {
			// With nothing stored the defaults give RETRY and time 0, which grant nothing from the
			// cache.
			int lastResponse = Integer.parseInt(
            		po.getString(PREF_SUPP_LAST_RESPONSE, Integer.toString(Policy.RETRY))
            		);
            long lastResponseTime = Long.parseLong(
            		po.getString(PREF_SUPP_LAST_RESPONSE_TIME, "0")
            		);
            mainApp.LogIt(
            		"EyeBuddyLicPolicy.allowAccess(), gotServerAnswer = " 
            		+ EyeBuddy2PaidPrimary.this.gotServerAnswer
            		+ ", lastResponse = " + lastResponse
            		);
            if (isFinishing()) return false; //-- we're being killed, just return false
            if (!EyeBuddy2PaidPrimary.this.gotServerAnswer) 
            {
            	// A stored licensed answer dated later than now means the clock was set back; the
            	// stored answer is downgraded to RETRY.
            	if (
            			lastResponse == Policy.LICENSED
            			&& lastResponseTime != 0
            			&& lastResponseTime > System.currentTimeMillis()
            			) {
                    /* We have app started and time has been changed to the past
                     * clear the licensed marker */
                    saveLastResponse(Policy.RETRY);
            	}
            	if (lastResponse != Policy.LICENSED) {
            		//-- check for very fresh installation, 20min window
                	PackageManager packageManager = mainApp.getPackageManager();
                	PackageInfo packageInfo;
            		long installTime = 0;
					try {
						packageInfo = packageManager.getPackageInfo(mainApp.getPackageName(), 0);
						installTime = packageInfo.firstInstallTime;
					} catch (PackageManager.NameNotFoundException e) {
						// We won't complain if we can't find ourselves
					}
            		// installTime stays 0 when the package lookup fails, which skips the
            		// fresh-install window entirely.
            		if (installTime != 0) {
            			long installDelta = System.currentTimeMillis() - installTime;
            			mainApp.LogIt("EyeBuddyLicPolicy.allowAccess(), installDelta = " + (installDelta/60000) + "min");
            			// The window is 20*60*1000 = 1,200,000 ms. For example, an install 5
            			// minutes ago gives installDelta 300,000, which is below the limit, so
            			// access is granted on the first call and the library does not wait for
            			// the server.
            			if (installDelta < (20*60*1000)) lastResponse = Policy.LICENSED;
            		}
            		// Only when neither the cache nor a fresh install grants access does the wait
            		// dialog appear while the library asks the server.
            		if (lastResponse != Policy.LICENSED) EyeBuddy2PaidPrimary.this.showProgressDialog(true);
            	} 
            }
            else { 
            	//-- we already have the answer
            	EyeBuddy2PaidPrimary.this.showProgressDialog(false);
            	// RETRY means the server gave no firm answer and gets the retry prompt;
            	// NOT_LICENSED gets the purchase prompt; a LICENSED answer only closes the wait
            	// dialog.
            	if (lastResponse == Policy.RETRY) {
            		dlgManage(tagDlgLicRetry, LicRetryDialogFragment.newInstance());
            	}
                if (lastResponse == Policy.NOT_LICENSED) {
                	EyeBuddy2PaidPrimary.this.dlgManage(
                			tagDlgUnlic, 
                			UnlicDialogFragment.newInstance()
                			);
                }
            }
			// The same stored code, after any fresh-install upgrade, decides the result on both
			// calls.
			return (lastResponse == Policy.LICENSED);
		}
	}

	/**
	 * Shown by applicationError; it is not cancelable, so the user must pick retry or close.
	 */
	public static class LicErrorDialogFragment extends SherlockDialogFragment {
		
		private int errorCode = -1;
		
		public static LicErrorDialogFragment newInstance(int errorCode) {
			LicErrorDialogFragment dlg = new LicErrorDialogFragment();
            dlg.setCancelable(false);
			dlg.errorCode = errorCode;
            return dlg;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        final EyeBuddy2PaidPrimary activity =  
	        		(EyeBuddy2PaidPrimary)getActivity();
			// The message format receives both the constant's name and its number.
			String msg = String.format(
					getString(R.string.license_check_msg_error), 
					decodeError(errorCode),
					errorCode
					);
			AlertDialog.Builder builder = 
					new AlertDialog.Builder(activity)
					.setCancelable(false)
	                .setTitle(R.string.license_check_title) 
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(msg)
	                .setPositiveButton(
	                		R.string.license_check_btn_retry,
	                		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retry starts a whole new check through the activity, which also
							// resets gotServerAnswer.
							activity.prepareMagic();
						}
					})
	                .setNegativeButton(
	                		R.string.license_check_btn_close,
	                		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.makeMagic();
						}
					});
			return builder.create();
		}
	}

	/**
	 * Shown after a server answer of RETRY; it offers the same retry-or-close choice as the error
	 * dialog, without an error code.
	 */
	public static class LicRetryDialogFragment extends SherlockDialogFragment {
		public static LicRetryDialogFragment newInstance() {
			LicRetryDialogFragment dlg = new LicRetryDialogFragment();
            dlg.setCancelable(false);
            return dlg;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        final EyeBuddy2PaidPrimary activity =  
	        		(EyeBuddy2PaidPrimary)getActivity();
			AlertDialog.Builder builder = 
					new AlertDialog.Builder(activity) 
					.setCancelable(false)
	                .setTitle(R.string.license_check_title)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(R.string.license_check_msg_retry)
	                .setPositiveButton(
	                		R.string.license_check_btn_retry,
	                		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.prepareMagic();
						}
					})
	                .setNegativeButton(
	                		R.string.license_check_btn_close,
	                		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.makeMagic();
						}
					});
			return builder.create();
		}
	}
	
    /**
     * Indeterminate, non-cancelable wait dialog shown while the server answer is pending;
     * showProgressDialog(false) or the next resume removes it.
     */
    public static class ProgressDialogFragment extends SherlockDialogFragment {
    	public static ProgressDialogFragment newInstance() {
    		ProgressDialogFragment dlg = new ProgressDialogFragment();
            dlg.setCancelable(false);
            return dlg;
    	}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.license_check_title);
            progressDialog.setMessage(getActivity().getString(R.string.license_check_msg_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            return progressDialog;
		}
    }
	
    /**
     * Shown after NOT_LICENSED. Buy opens the app's store listing through an ACTION_VIEW intent,
     * and returning to the activity runs a fresh check on resume; close disables the service and
     * finishes.
     */
    public static class UnlicDialogFragment extends SherlockDialogFragment {
    	public static UnlicDialogFragment newInstance() {
    		UnlicDialogFragment dlg = new UnlicDialogFragment();
            dlg.setCancelable(false);
            return dlg;
    	}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        final EyeBuddy2PaidPrimary activity =  
	        		(EyeBuddy2PaidPrimary)getActivity();
	        AlertDialog.Builder builder = 
					new AlertDialog.Builder(activity) 
					.setCancelable(false)
	                .setTitle(R.string.license_check_title)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(R.string.license_check_msg_unlicensed)
	                .setPositiveButton(
	                		R.string.license_check_btn_buy,
	                		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(
			                    		Intent.ACTION_VIEW,
			                    		Uri.parse("market://details?id=com.bratelix.android.eyebuddy.paid")
			                    		));
						}
					})
	                .setNegativeButton(
	                		R.string.license_check_btn_close,
	                		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.makeMagic();
						}
					});
			return builder.create();
		}
    }	
	
}
