package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Class EyeBuddyAppSelectAdapter
 *    This class backs up the AppSelectActivity's list adapter.  It manages the data and
 *    supplies item views for use by the list.
 */
public class EyeBuddyAppSelectAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	final ArrayList<EyeBuddyAppSelectItem> appItems;
	private boolean dataLoadInProgress;

	public EyeBuddyAppSelectAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appItems = new ArrayList<EyeBuddyAppSelectItem>();
		dataLoadInProgress = false;
	}
	
	/**
	 * method prepareDataLoad
	 *    prepares adapter for loading of application information.  Establishes a
	 *    lock such that access to data is prohibited from activity list adapter.
	 */
	public void prepareDataLoad() {
		// A repeated call during a load is a no-op. Old rows are dropped and announced before the
		// flag hides the data.
		if (!dataLoadInProgress) {
			appItems.clear();
			notifyDataSetChanged();
			dataLoadInProgress = true;
		}
	}
	
	/**
	 * method addSelectItem
	 *    adds an EyeBuddyAppSelectItem to the adapter's list
	 *
	 * @param item	EyeBuddyAppSelectItem to add. 
	 */
	public void addSelectItem(EyeBuddyAppSelectItem item) {
		// Items that arrive when no load is in progress are ignored.
		if (dataLoadInProgress) {
			appItems.add(item);
		}
	}
	
	/**
	 * method sortItems
	 *    sorts the adapter's items using EyeBuddyAppSelectItem.AppItemComparator
	 */
	public void sortItems() {
		if (dataLoadInProgress) {
			Collections.sort(appItems, new EyeBuddyAppSelectItem.AppItemComparator());
		}
	}
	
	/**
	 * method endDataLoad
	 *    assumes activity has finished calling addSelectItem to load application
	 *    information and discontinues lock on access to adapter data.
	 *
	 * @param dataLoadCancelled	if true, data load was cancelled
	 */
	public void endDataLoad(boolean dataLoadCancelled) {
		if (dataLoadInProgress) {
			dataLoadInProgress = false;
			// On cancel the partial list is dropped unannounced, so the view keeps the empty state
			// it got when the load began.
			if (!dataLoadCancelled) {
				notifyDataSetChanged();
			} else {
				appItems.clear();
			}
		}
	}
	
	@Override
	public int getCount() {
		// While loading, the list sees no rows, so it never reads appItems as they grow.
		return dataLoadInProgress ? 0 : appItems.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns null during a load or for an index outside 0..size-1.
		return dataLoadInProgress ? null : ((index >= 0 && index < appItems.size()) ? appItems.get(index) : null);
	}

	@Override
	public long getItemId(int index) {
		// The id is the position, so ids change when the list is reloaded or re-sorted.
		return index;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return appItems.isEmpty();
	}

	/* 
	 * activity list must handle case of clicks (enabled) on empty list items.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int index) {
		// An out-of-range index throws instead of returning false.
		if (index < 0 || index >= appItems.size()) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return true;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View returnView = null;
		// Returns null during a load or for an out-of-range index.
		if (!dataLoadInProgress && index >= 0 && index < appItems.size()) {
			EyeBuddyAppSelectItem dataItem = appItems.get(index);
			returnView = convertView;
			// Items are rebuilt on each load, so this runs once for each newly loaded item.
			if (dataItem.isNewForAdapter()) {
				dataItem.clearNewForAdapter();
				if (returnView != null && returnView instanceof Checkable) {
					// a recycled view must not carry a checked state over to a newly loaded item
					((Checkable) returnView).setChecked(false);
				}
			}
			if (returnView == null) {
				returnView = inflater.inflate(R.layout.app_app_list_item, parent, false);
			}
			TextView tv = (TextView) returnView.findViewById(R.id.applist_item_line_1);
			if (dataItem.appLabel != null) {
				tv.setText(dataItem.appLabel);
			}
			tv = (TextView) returnView.findViewById(R.id.applist_item_line_2);
			if (dataItem.packageName != null) {
				tv.setText(dataItem.packageName);
			}
			ImageView iv = (ImageView) returnView.findViewById(R.id.applist_icon_1);
			iv.setImageDrawable(dataItem.appIcon);
			iv = (ImageView) returnView.findViewById(R.id.applist_icon_2);
			// Visibility is set both ways because a recycled view may still show the icon from
			// another item.
			iv.setVisibility(dataItem.isCameraApp ? View.VISIBLE : View.GONE);

		}
		return returnView;
	}

}
