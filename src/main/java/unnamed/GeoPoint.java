package unnamed;

/**
 * A LonLat built latitude first.
 */
public final class GeoPoint extends LonLat {

	public GeoPoint(int lat, int lon) {
		super(lon, lat);
	}
}
