package com.soltavex.j2me;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Offers, on the Search Business form, the input its near choice asks for: the address field
 * (2), the device choice (3) or the favourite choice (4). The subclasses do the same for the
 * other search forms and the directions form.
 */
class ItemStateHandler implements ItemStateListener {

	protected TrackerMidlet agent;

	ItemStateHandler(TrackerMidlet agent) {
		this.agent = agent;
	}

	protected Form form() {
		return TrackerMidlet.searchBusinessFormOf(agent);
	}

	public void itemStateChanged(Item item) {
		if (!(item instanceof ChoiceGroup) || item == agent.categoryChoice || item == agent.directionsMethodChoice
				|| item == agent.deviceChoice || item == agent.favoritePlacesChoice) {
			return;
		}
		int near = ((ChoiceGroup) item).getSelectedIndex();
		TrackerMidlet.setSavedIndex(agent, near);
		// The shared inputs can belong to one form at a time, so every form is rebuilt first.
		agent.refreshDisplayItems();
		if (near == 2) {
			form().append(agent.nearAddressField);
		} else if (near == 3) {
			form().append(agent.deviceChoice);
		} else if (near == 4) {
			form().append(agent.favoritePlacesChoice);
		}
	}
}
