package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the phone's own GPS position over the map's tiles, kept in step with each move.
 */
public final class OverlayRenderer {

	private MapCanvas canvas;
	private MapMarker marker;

	public OverlayRenderer(MapCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Moves the marker to the last fix.
	 */
	public final void update() {
		Point point = canvas.app.model.getCurrentLocation();
		marker = point == null ? null : new MapMarker(0, new GeoPoint(point.latitude, point.longitude), "", TrackerScreen.icons[28], 0);
	}

	public final void draw(Graphics g, int height) {
		update();
		if (marker != null)
			marker.draw(canvas, g, canvas.map.getPixelCenter());
	}
}
