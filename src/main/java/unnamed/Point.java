package unnamed;

/**
 * A GPS position in millionths of a degree.
 */
public final class Point {

	public int latitude;
	public int longitude;

	public Point(int latitude, int longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
