package com.jalratec.ezreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ezreader.free.R;

import java.util.ArrayList;

/**
 * Adapter of the grid menu; each cell is item_menu with the entry's icon and title. Item id is
 * the position, since the menu routes clicks by position.
 */
public class MenuAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<CustMenu> mMenus;

	public MenuAdapter(Context context, ArrayList<CustMenu> menus) {
		mContext = context;
		// The list is held, not copied, so changes to it show after notifyDataSetChanged.
		mMenus = menus;
	}

	@Override
	public int getCount() {
		return mMenus.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenus.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled cell is reused, and its icon and title are set every time so no cell keeps an
		// old entry's.
		if (v == null) {
			// Passing parent with attachToRoot false gives the cell the parent's layout params
			// without adding it, since the grid adds it itself.
			v = LayoutInflater.from(mContext).inflate(R.layout.item_menu, parent, false);
		}
		// position indexes mMenus directly, matching getItemId.
		CustMenu menu = mMenus.get(position);
		((ImageView) v.findViewById(R.id.item_image)).setImageResource(menu.getImageId());
		((TextView) v.findViewById(R.id.item_text)).setText(menu.getTitle());
		return v;
	}
}
