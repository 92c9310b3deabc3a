package com.jalratec.ezreader;

/**
 * One entry of the reader's grid menu: its icon and its title.
 */
public class CustMenu {
	private int mImageId;
	private String mTitle;

	/**
	 * imageId is a drawable resource id, as MenuAdapter passes it to setImageResource.
	 */
	public CustMenu(int imageId, String title) {
		mImageId = imageId;
		mTitle = title;
	}

	public int getImageId() {
		return mImageId;
	}

	public String getTitle() {
		return mTitle;
	}
}
