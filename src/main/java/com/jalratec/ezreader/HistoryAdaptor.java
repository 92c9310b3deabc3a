/*
 * Binds rows of a book-history cursor to list items: short name, reading position, an icon chosen
 * by the upgrade flag and a striped background. newView inflates the constructor's layout and
 * fills it exactly as bindView does, so a change to one method must be made in the other.
 */
package com.jalratec.ezreader;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ezreader.free.R;

public class HistoryAdaptor extends SimpleCursorAdapter {
	/**
	 * Kept because newView inflates the layout itself.
	 */
	private int mLayout;

	@Override
	public void bindView(View v, Context context, Cursor c) {
		String name = c.getString(c.getColumnIndex("shortname"));
		((TextView) v.findViewById(R.id.book_filename)).setText(name);

		TextView info = (TextView) v.findViewById(R.id.book_info);
		int pageno = c.getInt(c.getColumnIndex("pageno"));
		int pagetotal = c.getInt(c.getColumnIndex("pagetotal"));
		// A pagetotal of 0 shows the page number, a slash and the readpage string; otherwise page
		// 12 of 300 shows 12/300.
		if (pagetotal == 0) {
			info.setText(pageno + "/" + context.getString(R.string.readpage));
		} else
			info.setText(pageno + "/" + pagetotal);

		ImageView icon = (ImageView) v.findViewById(R.id.book_icon);
		int hasupgrade = c.getInt(c.getColumnIndex("hasupgrade"));
		// Any nonzero hasupgrade picks the update icon.
		if (hasupgrade == 0) {
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.file));
		} else {
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.update));
		}

		// Even cursor positions get half-transparent gray, odd ones half-transparent black.
		if (c.getPosition() % 2 == 0) {
			v.setBackgroundColor(0x80444444);
		} else
			v.setBackgroundColor(0x80000000);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater mInflater = LayoutInflater.from(context);
		final View view = mInflater.inflate(mLayout, parent, false);

		String name = cursor.getString(cursor.getColumnIndex("shortname"));
		((TextView) view.findViewById(R.id.book_filename)).setText(name);

		TextView info = (TextView) view.findViewById(R.id.book_info);
		int pageno = cursor.getInt(cursor.getColumnIndex("pageno"));
		int pagetotal = cursor.getInt(cursor.getColumnIndex("pagetotal"));
		if (pagetotal == 0) {
			info.setText(pageno + "/" + context.getString(R.string.readpage));
		} else
			info.setText(pageno + "/" + pagetotal);

		ImageView icon = (ImageView) view.findViewById(R.id.book_icon);
		int hasupgrade = cursor.getInt(cursor.getColumnIndex("hasupgrade"));
		if (hasupgrade == 0) {
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.file));
		} else {
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.update));
		}

		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundColor(0x80444444);
		} else
			view.setBackgroundColor(0x80000000);
		return view;
	}

	/**
	 * bindView does not call the superclass, so the from/to mapping given here fills nothing; the
	 * overrides set every view.
	 */
	public HistoryAdaptor(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		mLayout = layout;
	}

}
