package unnamed;

import javax.microedition.lcdui.Image;

public interface Device2 {

	public abstract Image getImage();

	public abstract void setImage(Image img);

	/**
	 * The name forms the tail of the photo download request path.
	 */
	public abstract String getName();

}
