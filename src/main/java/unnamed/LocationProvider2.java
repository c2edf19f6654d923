package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the map draws over its tiles and keeps in step with each move.
 */
public interface LocationProvider2 {

	public void update();

	public void draw(Graphics g, int height);
}
