package com.soltavex.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The screens the settings and the confirmation dialog report to.
 */
public interface AgentView {

	public void showStatus(boolean activated, String message);

	public Display getDisplay();

	public void acceptTerms(Displayable screen);

	public Displayable getPreviousScreen();
}
