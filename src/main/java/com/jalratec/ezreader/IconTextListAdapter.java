/*
 * Supplies IconText entries to a list as IconTextView rows, building a view the first time and
 * refilling a recycled one after. Entries not selectable are reported disabled, and rows alternate
 * two translucent backgrounds by position.
 */
package com.jalratec.ezreader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class IconTextListAdapter extends BaseAdapter {
	private List<IconText> mItems = new ArrayList<IconText>();
	private Context mContext;

	public IconTextListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(IconText it) {
		mItems.add(it);
	}

	public void setListItems(List<IconText> list) {
		// Stores the caller's list itself, not a copy.
		mItems = list;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// false makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mItems.get(position).isSelectable();
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconTextView btv;
		if (convertView == null) {
			btv = new IconTextView(mContext, mItems.get(position));
		} else { // Reuse/Overwrite the View passed, assuming
			// it was created as an IconTextView
			btv = (IconTextView) convertView;
			btv.setText(mItems.get(position).getText());
			btv.setInfo(mItems.get(position).getInfo());
			btv.setIcon(mItems.get(position).getIcon());
		}
		// Set on every call, so a recycled view never keeps the stripe of its old position.
		if (position % 2 == 0) {
			btv.setBackgroundColor(0x80444444);
		} else
			btv.setBackgroundColor(0x80000000);
		return btv;
	}
}
