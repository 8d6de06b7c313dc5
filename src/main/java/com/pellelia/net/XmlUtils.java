package com.pellelia.net;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtils {

	/**
	 * Moves the parser to the document's first start tag, which must be firstElementName.
	 * 
	 * @param parser xml parser
	 * @param firstElementName expected name of the root element
	 * @throws XmlPullParserException when there is no start tag or the first one has another name
	 * @throws IOException io exception related to reading
	 */
	public static void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException {
		int type;
		while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
		}
		if (type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}
		if (!parser.getName().equals(firstElementName)) {
			throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() + ", expected " + firstElementName);
		}
	}

	private XmlUtils() { }
}
