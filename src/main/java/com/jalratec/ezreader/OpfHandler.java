/*
 * Collects, in document order, one EputSrcItem per content element, pairing its src prefixed with
 * filepath with the playOrder of the latest navPoint start. InitState starts true and each end tag
 * resets it: true after a navPoint closes, false after any other. While true only a navPoint start
 * is read; while false, content adds an item once order is set.
 */
package com.jalratec.ezreader;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OpfHandler extends DefaultHandler {
	private boolean InitState = true;

	private static final String SRC = "src";
	private static final String CONTENT = "content";
	private static final String PLAY_ORDER = "playOrder";
	private static final String NAV_POINT = "navPoint";

	private String srcfile = null;
	private String order = null;
	private List<EputSrcItem> mSrcList;
	private String filepath;
	public OpfHandler(String path) {
		InitState = true;
		mSrcList = new ArrayList<EputSrcItem>();
		this.filepath = path;
		
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		InitState = localName.equals(NAV_POINT);
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!InitState) {
			if (localName.equals(CONTENT)) {
				srcfile = filepath + attributes.getValue(SRC);
				// order stays null until a navPoint with playOrder starts, so content before that
				// is skipped.
				if (order != null) {
					mSrcList.add(new EputSrcItem(srcfile, order));
				}
			} else if (localName.equals(NAV_POINT)) {
				order = attributes.getValue(PLAY_ORDER);
			}
		} else {
			if (localName.equals(NAV_POINT)) {
				InitState = false;
				order = attributes.getValue(PLAY_ORDER);
			}
		}
		super.startElement(uri, localName, qName, attributes);
	}

	public List<EputSrcItem> getData() {
		return mSrcList;
	}

}
