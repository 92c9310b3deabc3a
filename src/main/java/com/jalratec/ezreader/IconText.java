/*
 * Holds one list entry's label, info text, icon and a selectable flag that starts true; entries
 * sort by label.
 */
package com.jalratec.ezreader;

import android.graphics.drawable.Drawable;

public class IconText implements Comparable<IconText> {
	private String mText;
	private String mInfo;
	private Drawable mIcon;
	private boolean mSelectable = true;

	public IconText(String text, String info, Drawable bullet) {
		mIcon = bullet;
		mText = text;
		mInfo = info;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		mInfo = info;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	@Override
	public int compareTo(IconText other) {
		// A null label here throws IllegalArgumentException, a null label on other throws
		// NullPointerException, and the order is case-sensitive, so Zed sorts before apple.
		if (mText != null)

			return mText.compareTo(other.getText());

		else
			throw new IllegalArgumentException();
	}
}
