package com.soltavex.j2me;

import javax.microedition.lcdui.Form;

/**
 * The near choice's input on the Placemark Search form.
 */
final class ModeSelectionListener extends ItemStateHandler {

	ModeSelectionListener(TrackerMidlet agent) {
		super(agent);
	}

	protected Form form() {
		return TrackerMidlet.placemarkSearchFormOf(agent);
	}
}
