package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Told when the user confirms the dialog about the given screen.
 */
public interface ResultListener {

	public void handleBackOrDone(Displayable screen);
}
