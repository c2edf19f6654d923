package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One element of a response: its children are its fields (child elements) and texts.
 */
public class XmlElement extends ElementList {

	String namespace;
	String name;
	private ElementList parent;

	public final void attach(ElementList parent) {
		this.parent = parent;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Reads the start tag, the children and the end tag.
	 */
	public void readFrom(XmlPullParser xpr) throws IOException, XmlPullParserException {
		xpr.next();
		super.readFrom(xpr);
		if (xpr.getEventType() != XmlPullParser.END_TAG)
			throw new XmlPullParserException("end tag of " + name + " expected");
		xpr.next();
	}

	/**
	 * The i-th text of this element.
	 */
	public final String getValue(int i) {
		return getStringAt(i);
	}

	/**
	 * The text of the i-th child element, "" when it is empty.
	 */
	public final String getField(int i) {
		XmlElement field = getNodeAt(i);
		return field == null || field.size() == 0 ? "" : field.getValue(0);
	}
}
