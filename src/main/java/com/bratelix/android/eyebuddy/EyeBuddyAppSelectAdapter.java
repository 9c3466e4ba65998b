package com.bratelix.android.eyebuddy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List adapter for installed apps. While a load is in progress it hides every item by reporting
 * count 0, so a half-filled list is never drawn.
 */
public class EyeBuddyAppSelectAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	final ArrayList<EyeBuddyAppSelectItem> appItems;
	private boolean dataLoadInProgress;

	/**
	 * Constructor.
	 *
	 * @param context
	 *            the context.
	 */
	public EyeBuddyAppSelectAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appItems = new ArrayList<EyeBuddyAppSelectItem>();
		dataLoadInProgress = false;
	}

	/**
	 * A callback preparing the adapter for the data retrieving.
	 */
	public void prepareDataLoad() {
		// A repeated prepare during a load keeps the items already collected.
		if (!dataLoadInProgress) {
			appItems.clear();
			// Notifies with the list already empty and the flag still false, so the view drops the
			// old rows.
			notifyDataSetChanged();
			dataLoadInProgress = true;
		}
	}

	/**
	 * Used in the data-loader helper to add loaded data.
	 *
	 * @param item
	 *            an item to add.
	 */
	public void addSelectItem(EyeBuddyAppSelectItem item) {
		// Items that arrive outside a load are dropped.
		if (dataLoadInProgress) {
			appItems.add(item);
		}
	}

	/**
	 * Sort the items...
	 */
	public void sortItems() {
		if (dataLoadInProgress) {
			Collections.sort(appItems, new EyeBuddyAppSelectItem.AppItemComparator());
		}
	}

	/**
	 * A callback to notify the adapter about end of retrieving data.
	 *
	 * @param cancelled
	 *            is the retrieving cancelled.
	 */
	public void endDataLoad(boolean cancelled) {
		// Only the first end call after a prepare has any effect. On cancel the view is not
		// notified, and the items collected so far are dropped.
		if (dataLoadInProgress) {
			dataLoadInProgress = false;
			if (!cancelled) {
				notifyDataSetChanged();
			} else {
				appItems.clear();
			}
		}
	}

	// //////////////////////////////////
	// OVERRIDEN METHODS
	// //////////////////////////////////

	@Override
	public int getCount() {
		// Stays zero during a load even though appItems is filling.
		return dataLoadInProgress ? 0 : appItems.size();
	}

	@Override
	public Object getItem(int i) {
		return dataLoadInProgress || (i < 0) || (i >= appItems.size()) ? null : appItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getItemViewType(int i) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int i, View reusableView, ViewGroup viewGroup) {
		if (dataLoadInProgress || (i < 0) || (i >= appItems.size())) {
			return null;
		}
		final EyeBuddyAppSelectItem item = appItems.get(i);
		View view = reusableView;
		if (view == null) {
			view = inflater.inflate(R.layout.app_app_list_item, viewGroup, false);
		}
		final TextView text1 = (TextView) view.findViewById(R.id.applist_item_line_1);
		if (item.appLabel != null) {
			text1.setText(item.appLabel);
		}
		final TextView text2 = (TextView) view.findViewById(R.id.applist_item_line_2);
		if (item.packageName != null) {
			text2.setText(item.packageName);
		}
		final ImageView icon1 = (ImageView) view.findViewById(R.id.applist_icon_1);
		icon1.setImageDrawable(item.appIcon);
		final CheckBox chkBox = (CheckBox) view.findViewById(R.id.applist_checkbox);
		chkBox.setTag(R.id.applist_tag_checkbox, item);
		chkBox.setOnCheckedChangeListener(listenerCheckChange);
		// The tag and listener are set before setChecked. On a recycled row, the resulting
		// callback therefore sees the new item, whose state already matches, so nothing changes.
		chkBox.setChecked(item.isSelected());
		return view;
	}

	private CompoundButton.OnCheckedChangeListener listenerCheckChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			final EyeBuddyAppSelectItem item = (EyeBuddyAppSelectItem) compoundButton
					.getTag(R.id.applist_tag_checkbox);
			// Acts only when the state really differs. This keeps getView's own setChecked from
			// triggering another notify.
			if ((item != null) && (item.isSelected() != checked)) {
				item.setSelected(checked);
				notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean isEmpty() {
		// Reads the list directly, so it can report non-empty while getCount returns 0 during a
		// load.
		return appItems.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true; // Always true in this adapter.
	}

	@Override
	public boolean isEnabled(int i) {
		// Throws for an index outside the list, regardless of load state.
		if ((i < 0) || (i >= appItems.size())) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return true; // Always true in this adapter.
	}

	/**
	 * Build the list of names of the selected apps.
	 *
	 * @return the array.
	 */
	public final ArrayList<String> createArrayList() {
		final ArrayList<String> arrayList = new ArrayList<String>();
		for (final EyeBuddyAppSelectItem appItem : appItems) {
			if (appItem.isSelected()) {
				arrayList.add(appItem.packageName);
			}
		}
		return arrayList;
	}
}
