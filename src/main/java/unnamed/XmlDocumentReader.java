package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XmlPullReader over kXML 2.
 */
public final class XmlDocumentReader implements XmlPullReader {

	private final KXmlParser parser = new KXmlParser();
	private int type = XmlPullParser.START_DOCUMENT;

	public final void setInput(Reader reader) throws XmlParseException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage());
		}
	}

	public final int nextEvent() {
		return type;
	}

	public final int next() throws IOException, XmlParseException {
		try {
			return type = parser.next();
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage());
		}
	}

	public final String getName() {
		return parser.getName();
	}

	public final String getText() {
		return type == XmlPullParser.TEXT ? null : parser.getText();
	}

	public final String getValue() {
		return type == XmlPullParser.TEXT ? parser.getText() : null;
	}
}
