package com.soltavex.j2me;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Remembers the entry last chosen on the Fast Keys form.
 */
final class KeyStateListener implements ItemStateListener {

	private TrackerMidlet agent;

	KeyStateListener(TrackerMidlet agent) {
		this.agent = agent;
	}

	public final void itemStateChanged(Item item) {
		if (item instanceof Choice) {
			TrackerMidlet.setSavedIndex(agent, ((Choice) item).getSelectedIndex());
		}
	}
}
