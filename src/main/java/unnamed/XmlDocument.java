package unnamed;

/**
 * A whole response: its one child is the root element.
 */
public final class XmlDocument extends ElementList {

	public final XmlElement getRoot() {
		for (int i = 0; i < size(); i++) {
			if (getNodeAt(i) != null)
				return getNodeAt(i);
		}
		return new XmlElement();
	}
}
