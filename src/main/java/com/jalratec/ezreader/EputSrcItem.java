package com.jalratec.ezreader;

/**
 * One content source of an EPUB's table of contents with its playOrder.
 */
public class EputSrcItem {
	private String mSrc;
	private int mOrder;

	public EputSrcItem(String src, String order) {
		mSrc = src;
		// Blanks around playOrder are trimmed. A non-numeric order throws NumberFormatException
		// here.
		mOrder = Integer.parseInt(order.trim());
	}

	public String getSrc() {
		return mSrc;
	}

	public int getOrder() {
		return mOrder;
	}
}
