/*
 * Keeps the trimmed text of the last version element: startElement opens a buffer, characters
 * fills it only while open, endElement stores it and closes it.
 */
package org.fensano.steven;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of version.xml: <update><version>2.0</version></update>.
 */
public class VesionXMLContent extends DefaultHandler {
	private String version = null;
	private StringBuilder text = null;

	public VesionXMLContent() {
	}

	// The text of <version>, trimmed, or null when there is none.
	public String getVersion() {
		return version;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Outside a version element the buffer is null, so other text is dropped.
		if (qName.equals("version"))
			text = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null)
			text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("version") && text != null) {
			version = text.toString().trim();
			text = null;
		}
	}
}
