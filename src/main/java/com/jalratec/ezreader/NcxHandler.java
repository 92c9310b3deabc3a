/*
 * Scans an OPF package document with SAX for the item whose id is ncx, after a manifest start, and
 * records its href prefixed with filepath. state is 0 before manifest, 1 after it starts and 2
 * once the item is found, after which nothing more is read. getData gives the path only if that
 * item's media-type is the NCX type, else null.
 */
package com.jalratec.ezreader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NcxHandler extends DefaultHandler {
private int state = 0;

private static final String MEDIA_TYPE = "media-type";
private static final String MEDIA_CONTENT = "application/x-dtbncx+xml";
private static final String HREF = "href";
private static final String ITEM = "item";
private static final String MANIFEST = "manifest";
private static final String ID = "id";

private boolean isValid = false;
private String ncxfile = null;
private String filepath;
	public NcxHandler(String path) {
		this.filepath = path;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		switch (state) {
		case 0: {
			if (localName.equals(MANIFEST)) {
				state = 1;
			}
			break;
		}
		case 1: {
			if (localName.equals(ITEM)) {
				String id = attributes.getValue(ID);
				if (id != null && id.equals("ncx")) {
					ncxfile = filepath + attributes.getValue(HREF);
					// An item with no media-type attribute throws NullPointerException here.
					isValid = attributes.getValue(MEDIA_TYPE).equals(MEDIA_CONTENT);
					state = 2;
				}
			}
			break;
		}
		}
		super.startElement(uri, localName, qName, attributes);
	}

	public String getData() {
		return isValid?ncxfile:null;
	}
}
