package unnamed;

import java.util.Vector;

/**
 * A FIFO list of objects.
 */
public final class ObjectList extends Vector {

	public synchronized Object removeFirst() {
		if (isEmpty())
			return null;
		Object first = elementAt(0);
		removeElementAt(0);
		return first;
	}

	public int count() {
		return size();
	}

	/**
	 * The element equal to obj, or null.
	 */
	public synchronized Object find(Object obj) {
		int i = indexOf(obj);
		return i == -1 ? null : elementAt(i);
	}
}
