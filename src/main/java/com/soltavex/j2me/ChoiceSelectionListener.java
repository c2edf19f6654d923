package com.soltavex.j2me;

import javax.microedition.lcdui.Form;

/**
 * The near choice's input on the directions form.
 */
final class ChoiceSelectionListener extends ItemStateHandler {

	ChoiceSelectionListener(TrackerMidlet agent) {
		super(agent);
	}

	protected Form form() {
		return TrackerMidlet.directionsFormOf(agent);
	}
}
