/*
 * A map point with an icon, a label and an optional radius, drawn on a MapCanvas relative to a
 * centre TilePoint. draw turns the stored LonLat into tile coordinates at the centre's zoom,
 * caches them in p until the zoom changes, and converts them to a screen position. It records
 * screenX, screenY and visible, which hitTest reads, so hits reflect only the latest draw. Radius
 * markers draw a circle with a label; other markers draw an optional label box above the icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapMarker extends Coordinate implements MapResources   {

	public LonLat location;
	/**
	 * Tile-space position valid for zoom p.z; draw rebuilds it when the centre's zoom differs.
	 */
	private TilePoint p;
	public Image icon;
	private int screenX;
	private int screenY;
	private int width;
	private int height;
	private int iconOffsetX;
	public String label;
	public String annotation;
	public int index;	
	public int styleId;
	/**
	 * Radius in metres; it stays zero for markers from the five-argument constructor, which
	 * selects icon drawing.
	 */
	private int radius;
	private String colorCode;
	private boolean visible;

	
	public MapMarker(int index, LonLat location, String label, Image icon, int styleId) {
		super(location.lon, location.lat);
		visible = false;
		this.location = location;
		p = null;
		this.icon = icon;
		this.styleId = styleId;
		this.index = index;
		this.label = label;
		width = icon.getWidth();
		height = icon.getHeight();
		// A 20-pixel-wide icon gives 25, so the icon starts 25 pixels left of the point.
		iconOffsetX = width/2 + 15;
	}	

	
	// radius marker
	public MapMarker(int index, LonLat location, String label, Image icon, int r, int mapTile, String clCode) {
		// Radius markers always use styleId 6.
		this(index, location, label, icon, 6);
		radius = r;
		colorCode = clCode;
	}
	
	/**
	 * Computes a screen position without touching the cache or the state that hitTest reads.
	 */
	public final LonLat locate(MapCanvas screen, TilePoint center) {
		return center.toScreen(screen, LonLat.fromLonLat(location, center.z));
	}
	
	public final void draw(MapCanvas screen, Graphics g, TilePoint center) {
		if (p == null || p.z != center.z) {
			p = LonLat.fromLonLat(location, center.z);
		}
		LonLat nl = center.toScreen(screen, p);
		screenX = nl.lon;
		screenY = nl.lat;
		Log.debug();
		// Off-screen markers are flagged invisible and skipped, so hitTest ignores them.
		if (!TilePoint.checkBounds(screen, screenX, screenY, width, height)) {
			visible = false;
			return;
		}
		visible = true;
		
		if (radius > 0) {
			double lat = location.lat / 1E6;
			int localZoom = 21 - MapManager.zoom;
			double meter = radius;
			double meterPerPixel = Math.cos(lat * Math.PI / 180.0);
			// 4.0075016E07 is the Earth's circumference in metres.
			meterPerPixel = meterPerPixel * 4.0075016E07;
			// Shifting by localZoom and then 8 divides by 2 to the power localZoom + 8. A
			// localZoom of 3 gives 2048. The world is 2 to the power localZoom map units of 16
			// pixels, so this is a sixteenth of a pixel's width in metres.
			meterPerPixel /= 1 << localZoom << 8;
			double screenRadiusDouble = (meter / meterPerPixel);
			// The cast truncates before the integer division: at the equator with MapManager.zoom
			// 5 the divisor is 2 to the 24, giving about 2.389, so a 500 m radius yields 209 and
			// then 13 pixels.
			int screenRadius = (int) (screenRadiusDouble) / 16;
			int labelWidth = TrackerScreen.defaultFont().stringWidth(label) + 4;		
			int fill = 0;
			int stroke = 0;
			// Only the radius constructor sets colorCode, so it must be non-null here; "G" gives
			// green, "R" red, anything else yellow.
			if (colorCode.equals("G")) {
				fill = 0x6400FF00;
				stroke = 0x64DFFF00;
			} else if (colorCode.equals("R")) {
				fill = 0xffff0000;
				stroke = 0x64F08080;
			} else {fill = 0xffffff00;
		stroke = 0x64FFFFCE;}
			g.setColor(fill);
			// The circle is centred horizontally on the point and hangs below it, with the label
			// near its middle.
			g.fillArc(screenX - screenRadius, screenY , screenRadius * 2, screenRadius * 2, 0, 360);
			g.setColor(stroke);
			g.drawArc(screenX - screenRadius, screenY , screenRadius * 2, screenRadius * 2, 0, 360);
			g.setColor(0xff000000);
			g.drawString(label, screenX - labelWidth / 2, screenY + screenRadius -4, Graphics.TOP | Graphics.LEFT);
		} else {
			if (label != null && label.length() > 0) {
				int labelWidth = TrackerScreen.defaultFont().stringWidth(label) + 6;
				// A label as wide as the screen is split at its first comma, else at the first
				// space from its midpoint on, and the first part is drawn one line higher; "Main
				// St, Springfield" becomes "Main St" above " Springfield".
				if (labelWidth >= screen.getWidth()) {
					int c = label.indexOf(',', 0);
					if (c == -1) {
						c = label.indexOf(' ', label.length() / 2);
					}
					if (c == -1) {
						// no place to split the label
						drawLabel(g, screenY, label);
					} else {
						drawLabel(g, screenY - (Settings.platformType == 2 ? 20 : 12), label.substring(0, c));
						drawLabel(g, screenY, label.substring(c + 1));
					}
				} else {
					drawLabel(g, screenY, label);
				}
			}
			// The icon's bottom edge sits on screenY.
			g.drawImage(icon, screenX - iconOffsetX, screenY - height, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void drawLabel(Graphics g, int offsetY, String str) {
		int strWidth = TrackerScreen.defaultFont().stringWidth(str) + 6;
		int x = screenX - (strWidth / 2);
		// The box top lies 15 pixels above offsetY minus the icon height, so labels sit above the
		// icon; platform type 2 gets a taller box.
		int y = offsetY - height;
		int archeight = 8;
		int arcwidth = 8;
		if(Settings.platformType == 2){
			archeight = 22;
			arcwidth = 12;
		}else{
			archeight = 12;
			arcwidth = 8;
		}
		g.setFont(TrackerScreen.defaultFont());
		// styleId 1, 2, 7, 4 and 8 each have their own fill; any other value gets the default.
		g.setColor(styleId == 1 ? 0x648CBAEF : (styleId == 2 ? 0x64FFFFCE : (styleId == 7 ? 0x64DA70D6 : (styleId == 4 ? 0x646B8E23 : (styleId == 8 ? 0x64AB82FF : 0x64D3D9DC)))));
		g.fillRoundRect(x, y - 15, strWidth, archeight, arcwidth, arcwidth);
		g.setColor(0xffffff00);
		g.drawRoundRect(x, y - 15, strWidth, archeight, arcwidth, arcwidth);
		g.setColor(0xffffffff);
		g.drawString(str, x + 2, y - 15, Graphics.TOP | Graphics.LEFT);
	}
	
	public final boolean hitTest(int x, int y) {
		// Accepts points within one icon width either side of screenX and one icon height above or
		// below screenY, a box twice the icon's size.
		return (visible && x + width > screenX && x < screenX + width && y + height > screenY && y < screenY + height);
	}
}
