package unnamed;

/**
 * The one cache of the map, created before the first tile is requested.
 */
public final class MapCache {

	private static MapCache instance;

	public static synchronized MapCache getInstance() {
		if (instance == null)
			instance = new MapCache();
		return instance;
	}
}
