package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A downloadable image that TileLoader fetches.
 */
public interface TileSource {

	public String getUrl();

	public void setImage(Image image);

	public void resetImage();
}
