package unnamed;

import java.io.IOException;

/**
 * One element of a response: its children are its fields (child elements) and texts.
 */
public class XmlElement extends ElementList {

	String name;
	String value;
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
	public void readFrom(XmlPullReader xpr) throws IOException, XmlParseException {
		xpr.next();
		super.readFrom(xpr);
		if (xpr.nextEvent() != 3)
			throw new XmlParseException("end tag of " + name + " expected");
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
