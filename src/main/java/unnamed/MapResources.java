/*
 * Shared constants for map drawing, tile providers, point-of-interest searches and menus,
 * reachable by any class implementing the interface. Several arrays have matching lengths and line
 * up by position: providerNames and providerLabels have six entries, mapTypeIds and
 * queryTypeSuffixes five, and poiQueryNames, poiIconNames and categoryIds 28 each, so index 2 is
 * "24+hr+pharmacy" with icon "pharmacy".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public interface MapResources {
	
	/**
	 * Built once when the interface is initialised: the small plain system font.
	 */
	public static final Font labelFont = createLabelFont();
	/**
	 * All six slots start null.
	 */
	public static final Image[] tileImages = new Image[6];
	
	/**
	 * Entries 12 to 19 are the eight compass points that compassDirection returns, there with a
	 * leading space.
	 */
	public static final String[] markerIcons			= { "red", "green", "yellow", "blue", "orange", "purple", "red-dot", "green-dot", "yellow-dot", "blue-dot", "orange-dot", "purple-dot", "N", "NE", "NW", "S", "SE", "SW", "E", "W", "device", "setting", "event", "search", "business", "favorite", "direction", "help", "mylocation", "zone", "up", "down", "w_fog", "w_haze", "w_mostly_sunny", "w_partly_sunny", "w_rain", "w_snow", "w_sunny", "w_cloudy", "w_light_rain", "w_mostly_cloudy", "w_showers", "w_scattered_showers", "w_storm", "w_weather"};
	/**
	 * The two Yahoo providers share one label, as do the three Virtual Earth ones.
	 */
	public static final String[] providerLabels			= LABELS();
	public static final String[] providerNames			= { "Yahoo Maps", "Yahoo Satellite", "Open Street Maps", "Virtual Earth Maps", "Virtual Earth Satellite", "Virtual Earth Hybrid"};
	public static final String[] poiQueryNames			= { "police", "hospital", "24+hr+pharmacy", "animal+hospital", "car+dealer", "gas", "towing", "hotel", "atm", "grocery", "restaurant", "cinema", "library", "car+rental", "shopping", "posto+ffice", "fire+station", "railway", "bus+stop", "taxi", "underground+station", "beach", "golf", "museum", "park", "airport", "picnic", "parking"};
	public static final String[] poiIconNames			= { "police", "hospital", "pharmacy", "hospital2", "car", "gas", "towing", "hotel", "atm", "grocery", "restaurant", "cinema", "library", "carrental", "shopping", "posto+ffice", "firestation", "railway", "bus-stop", "taxi", "underground", "beach", "golf", "museum", "park", "airport", "picnic", "parking"};
	public static final int[] mapTypeIds			= { 158, 156, 157, 159, 160};
	public static final String[] queryTypeSuffixes		= { "&by=", "&by=h", "&by=t", "&by=r", "&by=w"};
	public static final String[] menuItemNames			= { "help", "clearmap", "mylocation", "pin", "devices", "search", "directions", "roads", "satelitte", "hybrid", "traffic", "setting", "places", "business", "full_search"};
	
	
	public static final int[] categoryIds 				= { 196, 167, 194, 140, 144, 163, 205, 168, 141, 166, 200, 146, 170, 145, 201, 197, 162, 198, 143, 202, 206, 142, 164, 190, 192, 139, 195, 193};
	/**
	 * Each menu id array contains 172 and ends with 187.
	 */
	public static final int[] deviceMenuIds 			= { 175, 184, 186, 185, 174, 177, 176, 188, 172, 187};
	public static final int[] historyMenuIds 			= { 179, 184, 185, 174, 177, 176, 172, 187};
	public static final int[] poiMenuIds 			= { 181, 173, 25, 177, 176, 172, 187};
	public static final int[] favoriteMenuIds 			= { 183, 182, 180, 25, 177, 176, 172, 187};
	public static final int[] routeMenuIds 			= { 178, 172, 187};
	public static final int[] zoneMenuIds 			= { 188, 177, 176, 172, 187};
	public static final int[] accidentMenuIds 			= { 172, 177, 176, 187};
	public static final String[] codePrefixes			= { "ptk ", "ptm"};
	/**
	 * Unit names for the service's units parameter, indexed by the unit system.
	 */
	public static final String[] tileFormats			= { "Imperial", "Metric"};
	/**
	 * A map unit is 16 pixels and a tile 16 units: shifts by 4 convert between them.
	 */
	public static final int DIV_LOG = 4;
	/**
	 * The zoom level an address search records in searchType.
	 */
	public static final int ADDRESS_SEARCH = 4;
	
	static Font createLabelFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	/**
	 * Builds a new six-label array on each call; providerLabels keeps the one made at
	 * initialisation.
	 */
	static String[] LABELS() {
		String[] tileSuffixes = {	"", ".png", ".png?g=234", "", ".jpg", ".jpeg?g=234", "", ".jpg", ".jpeg?g=234" };
		return new String[] {	"Yahoo Maps", "Yahoo Maps", "Open Street Maps", "Virtual Earth", "Virtual Earth", "Virtual Earth" };
	}
}
