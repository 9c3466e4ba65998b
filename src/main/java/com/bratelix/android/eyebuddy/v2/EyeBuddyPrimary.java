/*
 * Hosts two fragments as action bar tabs and offers a settings menu item. Each tab's listener
 * looks its fragment up by tag. The first time a tab is selected it adds the fragment to the
 * content area, and after that it attaches and detaches the same instance. The settings item opens
 * whatever preference activity class the application object names.
 */
package com.bratelix.android.eyebuddy.v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The main screen: the service and preview fragments as action bar tabs, so only one of them is
 * resumed at a time (the preview takes the detection thread while it is), and the settings.
 */
public class EyeBuddyPrimary extends SherlockFragmentActivity {

	private static final int MENU_SETTINGS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_service)
				.setTabListener(new TabListener(EyeBuddyFragmentService.class, "service")));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_preview)
				.setTabListener(new TabListener(EyeBuddyFragmentPreview.class, "preview")));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings item shows in the action bar with its text when there is room; otherwise it
		// goes to the overflow menu.
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			EyeBuddyApp mainApp = (EyeBuddyApp) getApplication();
			// The preference screen class is taken from the application, so this activity does not
			// fix which settings screen opens.
			startActivity(new Intent(this, mainApp.prefActivityClass));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One listener per tab, bound to a fragment class and a tag. The tag must be unique, because
	 * it is the only way the fragment is found again.
	 */
	private class TabListener implements ActionBar.TabListener {
		private final Class<? extends Fragment> fragmentClass;
		private final String tag;

		TabListener(Class<? extends Fragment> fragmentClass, String tag) {
			this.fragmentClass = fragmentClass;
			this.tag = tag;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			// A null lookup means the tab was never selected, or the fragment manager has no
			// fragment with this tag. A new instance is then added under the tag.
			if (fragment == null) {
				ft.add(android.R.id.content, Fragment.instantiate(EyeBuddyPrimary.this, fragmentClass.getName()), tag);
			} else {
				// A fragment detached earlier is still held by the manager, so attaching it again
				// reuses the same instance instead of creating another.
				ft.attach(fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				// Detach tears down the fragment's view but keeps it registered under its tag, so
				// the next selection finds it.
				ft.detach(fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
