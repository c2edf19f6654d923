/*
 * Checks the four settings forms and the help pages on one activated phone, in name order. Each
 * form is opened from the map through the Settings list, read or changed on the event thread, and
 * saved back to the list. The restart test replaces the shared phone, so the help test runs on the
 * restarted one.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapCanvas;

/**
 * Jobs 30 and 31: the settings forms, kept across a restart, and the help pages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.startActivated();
	}

	static void toMap() throws Exception {
		phone.serially(() -> phone.display.setCurrent(phone.app.mapCanvas));
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
	}

	/** From the map, Settings, then entry i; gives its form. */
	static Form open(int entry, String title) throws Exception {
		toMap();
		phone.command("Settings");
		List list = (List) phone.waitFor("Settings");
		// Also guards that the Settings list still has its entries in this order before selecting
		// by index.
		assertEquals(new String[] { "My Account", "Map Settings", "GPS Settings", "Tracking Settings" }[entry], list.getString(entry));
		phone.select(entry);
		return (Form) phone.waitFor(title);
	}

	static String text(Form f, int i) {
		return ((TextField) f.get(i)).getString();
	}

	static int chosen(Form f, int i) {
		return ((ChoiceGroup) f.get(i)).getSelectedIndex();
	}

	static void set(Form f, int i, String text) throws Exception {
		phone.serially(() -> ((TextField) f.get(i)).setString(text));
	}

	static void choose(Form f, int i, int entry) throws Exception {
		phone.serially(() -> ((ChoiceGroup) f.get(i)).setSelectedIndex(entry, true));
	}

	static void save() throws Exception {
		phone.command("Save");
		// A save that passes validation goes back to the Settings list; an Alert here would fail
		// the wait.
		phone.waitFor("Settings");
	}

	@Test
	public void a_eachFormOpensWithTheModelsValuesAndTheSessionGoesOn() throws Exception {
		assertEquals("15551230001", text(open(0, "My Account"), 4));
		Form map = open(1, "Map Settings");
		assertEquals(1, chosen(map, 2)); // Metric, the default system
		assertEquals("10", text(map, 4));
		assertEquals("60", text(open(2, "GPS Settings"), 0));
		Form tracking = open(3, "Tracking Settings");
		assertEquals(0, chosen(tracking, 1)); // the service enabled GPS tracking
		phone.command("Back");
		phone.waitFor("Settings");
		phone.command("Back");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		// Counting first lets the check see only requests made after this point.
		int before = Phone.service.requests().size();
		phone.command("Devices");
		Phone.await("the device list request", () -> Phone.service.requests().subList(before, Phone.service.requests().size())
				.stream().anyMatch(u -> u.contains("/api/datamgr?ver=")));
	}

	@Test
	public void b_anEmptyGpsRefreshRateOrDistanceGivesItsAlert() throws Exception {
		Form gps = open(2, "GPS Settings");
		for (int i = 0; i < 2; i++) {
			set(gps, i, "");
			phone.command("Save");
			// i is 0 for the refresh rate field and 1 for the distance field; each alert must name
			// the field that was emptied.
			assertTrue(((Alert) phone.current()).getString().contains(i == 0 ? "refresh rate" : "distance"));
			phone.serially(() -> phone.display.setCurrent(gps));
			phone.waitFor("GPS Settings");
			set(gps, i, "150");
		}
	}

	@Test
	public void c_savedValuesReloadTheMapAndComeBackAfterARestart() throws Exception {
		Form map = open(1, "Map Settings");
		choose(map, 1, 2);
		choose(map, 2, 0);
		choose(map, 3, 1);
		set(map, 4, "25");
		save();
		// The new map provider must fetch tiles from its own host.
		Phone.await("the new provider's tiles", () -> Phone.service.requests().stream().anyMatch(u -> u.contains("osm.tiles.example")));
		Form gps = open(2, "GPS Settings");
		set(gps, 0, "120");
		set(gps, 1, "200");
		save();
		Form tracking = open(3, "Tracking Settings");
		set(tracking, 0, "90");
		choose(tracking, 1, 1);
		choose(tracking, 2, 1);
		save();
		toMap();
		phone.command("Exit");
		// restart starts a new MIDlet with the record stores left by Exit; phone is replaced for
		// the later tests.
		phone = phone.restart();
		phone.waitFor("Confirm");
		// An activated phone opens on the policy, which must be agreed to before the map.
		phone.command("Agree");
		map = open(1, "Map Settings");
		assertEquals("2 0 1 25", chosen(map, 1) + " " + chosen(map, 2) + " " + chosen(map, 3) + " " + text(map, 4));
		gps = open(2, "GPS Settings");
		assertEquals("120 200", text(gps, 0) + " " + text(gps, 1));
		tracking = open(3, "Tracking Settings");
		assertEquals("90 1 1", text(tracking, 0) + " " + chosen(tracking, 1) + " " + chosen(tracking, 2));
		// Choosing entry 1 of the tracking choice turns GPS tracking off in the model.
		assertFalse(phone.app.model.enableGps);
	}

	@Test
	public void d_helpListsItsPagesFastKeysAndAbout() throws Exception {
		toMap();
		phone.command("Help");
		List help = (List) phone.waitFor("Help");
		String[] pages = { "Help", "Fast Keys", "Device", "Device History", "Favorite Places", "Settings", "Searches", "About" };
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], help.getString(i));
			phone.select(i);
			Phone.await(pages[i], () -> phone.current() instanceof Form);
			Form page = (Form) phone.current();
			// The About page's text is its third item; every other page shows its text first.
			String shown = ((StringItem) page.get(i == 7 ? 2 : 0)).getText();
			// Fast Keys must list the # key, About must show exactly this text, and the other
			// pages only need more than 50 characters.
			assertTrue(shown, i == 1 ? shown.contains("[#] - Next Map Type") : i == 7 ? shown.equals("traker:556") : shown.length() > 50);
			phone.command("Back");
			Phone.await("the help list", () -> phone.current() == help);
		}
	}
}
