package unnamed;

/**
 * A point in map units (16 pixels each) at zoom z.
 */
public final class TilePoint {

	public int x;
	public int y;
	public int z;

	public TilePoint(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * The screen pixel of p when this point is the map's centre: the view starts half a screen
	 * (in whole units) before the centre, as MapManager.getPixelCenter counts it.
	 */
	public final LonLat toScreen(MapCanvas screen, TilePoint p) {
		return new LonLat((p.x - x + (screen.getWidth() >> 5)) << 4, (p.y - y + (screen.getHeight() >> 5)) << 4);
	}

	/**
	 * True when a box of w by h around (x, y) reaches the screen.
	 */
	public static boolean checkBounds(MapCanvas screen, int x, int y, int w, int h) {
		return x + w >= 0 && x - w <= screen.getWidth() && y + h >= 0 && y - h <= screen.getHeight();
	}
}
