package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One 256-pixel map tile: x and y count tiles at zoom z, mapType is the provider (the index in
 * MapResources.providerNames) or 6 for the traffic overlay.
 */
public final class Tile implements TileSource {

	public int x;
	public int y;
	public int z;
	public int mapType;
	public Image image;

	public Tile(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.mapType = MapManager.mapLayerType;
	}

	public final Tile copy() {
		Tile t = new Tile(x, y, z);
		t.mapType = mapType;
		return t;
	}

	public final String getUrl() {
		switch (mapType) {
		case 0:
			return "http://ymap.tiles.example/tile?t=m&x=" + x + "&y=" + y + "&z=" + z;
		case 1:
			return "http://ysat.tiles.example/tile?t=a&x=" + x + "&y=" + y + "&z=" + z;
		case 2:
			return "http://osm.tiles.example/" + (17 - z) + "/" + x + "/" + y + ".png";
		case 3:
			return "http://ve.tiles.example/tiles/r" + quadKey() + ".png?g=234";
		case 4:
			return "http://ve.tiles.example/tiles/a" + quadKey() + ".jpeg?g=234";
		case 5:
			return "http://ve.tiles.example/tiles/h" + quadKey() + ".jpeg?g=234";
		default:
			return "http://traffic.tiles.example/tile?x=" + x + "&y=" + y + "&z=" + z;
		}
	}

	/**
	 * The tile's quadtree key: one digit a level, from the world tile down.
	 */
	private String quadKey() {
		StringBuffer key = new StringBuffer();
		for (int i = 16 - z; i >= 0; i--) {
			key.append((char) ('0' + ((x >> i) & 1) + 2 * ((y >> i) & 1)));
		}
		return key.toString();
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final void resetImage() {
		image = null;
	}

	public final boolean equals(Object obj) {
		if (!(obj instanceof Tile))
			return false;
		Tile t = (Tile) obj;
		return t.x == x && t.y == y && t.z == z && t.mapType == mapType;
	}

	public final int hashCode() {
		return ((x * 31 + y) * 31 + z) * 31 + mapType;
	}
}
