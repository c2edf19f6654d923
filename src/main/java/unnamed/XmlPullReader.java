package unnamed;

import java.io.IOException;

/**
 * A pull reader of XML events: nextEvent gives the current event without moving past it, next
 * moves to the following one. Event numbers are XmlPullParser's (1 end of document, 2 start tag,
 * 3 end tag, 4 text).
 */
public interface XmlPullReader {

	public int nextEvent() throws XmlParseException;

	public int next() throws IOException, XmlParseException;

	public String getName();

	/**
	 * The text of the current event when it is not a text event (null for tags).
	 */
	public String getText();

	/**
	 * The text of a text event.
	 */
	public String getValue();
}
