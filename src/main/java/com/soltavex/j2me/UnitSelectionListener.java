package com.soltavex.j2me;

import javax.microedition.lcdui.Form;

/**
 * The near choice's input on the Point of Interests form.
 */
final class UnitSelectionListener extends ItemStateHandler {

	UnitSelectionListener(TrackerMidlet agent) {
		super(agent);
	}

	protected Form form() {
		return TrackerMidlet.poiFormOf(agent);
	}
}
