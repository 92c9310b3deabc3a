/*
 * Works as a SAX handler over container.xml; after parsing, getData returns the path found, or
 * null when no rootfile gave one.
 */
package com.jalratec.ezreader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the full-path of the first rootfile in META-INF/container.xml, the path of the .opf.
 */
public class ContainerHandler extends DefaultHandler {
	private static final String ROOTFILE = "rootfile";
	private static final String FULL_PATH = "full-path";

	private String opffile = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// When the first rootfile lacks full-path, getValue returns null, so a later rootfile can
		// still set the path.
		if (opffile == null && localName.equals(ROOTFILE)) {
			opffile = attributes.getValue(FULL_PATH);
		}
		super.startElement(uri, localName, qName, attributes);
	}

	public String getData() {
		return opffile;
	}
}
