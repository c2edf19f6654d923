/*
 * Holds a mutable pair of integer screen coordinates.
 */
package unnamed;

public class Coordinate {
	
	public int screenX;
	public int screenY;

	public Coordinate(int x, int y) {
		screenX = x;
		screenY = y;
	}
}
