package unnamed;

/**
 * A position in millionths of a degree, longitude first, and the map projection: at zoom z the
 * world is 2^(21 - z) map units wide (16 units a tile, so zoom 17 is the whole world in one tile).
 * Screen positions reuse the class with pixels in lon (x) and lat (y).
 */
public class LonLat {

	public int lon;
	public int lat;

	public LonLat(int lon, int lat) {
		this.lon = lon;
		this.lat = lat;
	}

	/**
	 * The point in map units at zoom z (spherical Mercator).
	 */
	public static TilePoint fromLonLat(LonLat c, int z) {
		double size = 1 << (21 - z);
		double lat = Math.max(-85.0, Math.min(85.0, c.lat / 1E6)) * Math.PI / 180.0;
		double sin = Math.sin(lat);
		double mercator = ServerResponseParser.naturalLog((1 + sin) / (1 - sin)) / 2;
		int x = (int) ((c.lon / 1E6 + 180.0) / 360.0 * size);
		int y = (int) ((1 - mercator / Math.PI) / 2 * size);
		return new TilePoint(x, y, z);
	}

	/**
	 * The position of a point in map units; the inverse of fromLonLat.
	 */
	public static LonLat toLonLat(TilePoint p) {
		double size = 1 << (21 - p.z);
		double n = Math.PI * (1 - 2 * p.y / size);
		double lat = Math.atan((Math.exp(n) - Math.exp(-n)) / 2) * 180.0 / Math.PI;
		double lon = p.x / size * 360.0 - 180.0;
		return new LonLat((int) (lon * 1E6), (int) (lat * 1E6));
	}
}
