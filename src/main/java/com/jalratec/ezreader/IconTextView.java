/*
 * Wraps the book-row layout in a horizontal LinearLayout and fills its icon, name and info from an
 * IconText; the setters let an adapter reuse the view for another entry.
 */
package com.jalratec.ezreader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ezreader.free.R;

public class IconTextView extends LinearLayout {

	private TextView mText;
	private TextView mInfo;
	private ImageView mIcon;

	public IconTextView(Context context, IconText aIconText) {
		super(context);

		this.setOrientation(HORIZONTAL);
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the layout root's XML layout parameters are dropped before
		// it is added as a child below.
		View v = inflater.inflate(R.layout.browser_item_book_simple, null);

		mIcon = (ImageView) v.findViewById(R.id.book_icon);
		mIcon.setImageDrawable(aIconText.getIcon());

		mText = (TextView) v.findViewById(R.id.book_filename);
		mText.setText(aIconText.getText());

		mInfo = (TextView) v.findViewById(R.id.book_info);
		mInfo.setText(aIconText.getInfo());

		addView(v);
	}

	public void setText(String words) {
		mText.setText(words);
	}

	public void setInfo(String words) {
		mInfo.setText(words);
	}

	public void setIcon(Drawable bullet) {
		mIcon.setImageDrawable(bullet);
	}
}
