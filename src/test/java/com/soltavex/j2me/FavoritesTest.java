/*
 * Checks the favourite places through the midlet's own lists and model, where five views of each
 * entry must agree. Entries are added after an address search, renamed, deleted by command or
 * through a marker popup, and kept across a restart. The tests run in name order on one phone, and
 * each relies on the entries the earlier ones left, so the asserted indexes and counts (12, then
 * 11, then 10) follow from those steps.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.LonLat;
import unnamed.MapCanvas;
import unnamed.MapMarker;
import unnamed.Place;

/**
 * Job 25: the favourite places, from the ten seeded cities through Save, Edit, Delete and a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavoritesTest {

	static Phone phone;
	/** Fifty characters: six fields of it are a record longer than 256 bytes. */
	static final String LONG = "Avenue of the Champions, Pyramids Plateau, Giza 12";

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.startActivated();
		Phone.await("the devices", () -> phone.app.model.devices.size() == 2);
		Thread.sleep(500);
		phone.command("Favorite Places");
		phone.waitFor("Favorite List");
	}

	/** Entry i is this name in the list, both choices, the map markers and the store's items. */
	static void assertListed(int i, String name, int size) {
		TrackerMidlet app = phone.app;
		// The sizes are checked first, so a missing entry fails as a count mismatch before
		// elementAt can throw.
		assertEquals(size, app.favoriteList.size());
		assertEquals(size, app.favoritesChoice.size());
		assertEquals(size, app.favoritePlacesChoice.size());
		assertEquals(size, app.model.markerList.size());
		// Joining the five strings checks every view in one assertion, whose message shows all the
		// values when any of them differs.
		String names = app.favoriteList.getString(i) + app.favoritesChoice.getString(i) + app.favoritePlacesChoice.getString(i)
				+ ((MapMarker) app.model.markerList.elementAt(i)).label + ((Place) app.model.trackedItems.elementAt(i)).name;
		assertEquals(name + name + name + name + name, names);
	}

	/** Map Display on favourite i: the map's centre is the place, within a map unit. */
	static void assertMapDisplayAt(int i, double lat, double lon) throws Exception {
		// Selects row i on the current Favorite List; the centre must then match the place to
		// within 0.005 degree.
		phone.select(i);
		phone.command("Map Display");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		LonLat c = phone.app.mapCanvas.map.getCenterCoords();
		assertEquals(lat, c.lat / 1E6, 0.005);
		assertEquals(lon, c.lon / 1E6, 0.005);
	}

	static void backToTheMap() throws Exception {
		phone.command("Back");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
	}

	/** Finds the address from the map and opens Save as Favorite from the favourites, under name. */
	static void saveFound(String address, String name) throws Exception {
		// Row 0 of the Search list opens Find Address.
		phone.command("Search");
		phone.waitFor("Search");
		phone.select(0);
		Form find = (Form) phone.waitFor("Find Address");
		phone.serially(() -> ((TextField) find.get(0)).setString(address));
		phone.command("Search");
		// The search is finished only when the map is back and its pending item carries the
		// address as name; Save as Favorite then offers that name.
		Phone.await(address, () -> phone.current() instanceof MapCanvas && phone.app.model.pendingItem != null
				&& address.equals(phone.app.model.pendingItem.name));
		phone.command("Favorite Places");
		phone.waitFor("Favorite List");
		phone.command("Save as Favorite");
		Form form = (Form) phone.waitFor("Save as Favorite");
		assertEquals(address, ((TextField) form.get(0)).getString());
		phone.serially(() -> ((TextField) form.get(0)).setString(name));
		phone.command("Save");
	}

	@Test
	public void a_theTenCitiesAreListedAndMapDisplayCentresOnOne() throws Exception {
		assertListed(8, "Tokyo", 10);
		assertMapDisplayAt(8, 35.689139, 139.691836);
	}

	@Test
	public void b_saveAsFavoriteAfterAnAddressSearch() throws Exception {
		// An empty name is refused with an alert, and currentScreen is shown again to return to
		// the form.
		saveFound("Eiffel Tower", "");
		assertTrue(phone.current() instanceof Alert);
		phone.serially(() -> phone.display.setCurrent(phone.app.currentScreen));
		phone.waitFor("Save as Favorite");
		phone.serially(() -> ((TextField) ((Form) phone.current()).get(0)).setString("Tower"));
		phone.command("Save");
		phone.waitFor("Favorite List");
		backToTheMap();
		saveFound("Giza Pyramids", "Giza");
		phone.waitFor("Favorite List");
		// The two new entries follow the ten cities, at indexes 10 and 11.
		assertListed(10, "Tower", 12);
		assertListed(11, "Giza", 12);
	}

	@Test
	public void c_editRenamesItEverywhere() throws Exception {
		phone.select(11);
		phone.command("Edit");
		Form form = (Form) phone.waitFor("Edit");
		phone.serially(() -> {
			((TextField) form.get(0)).setString("Pyramids");
			// Items 1 to 5 of the Edit form all receive LONG.
			for (int i = 1; i < 6; i++)
				((TextField) form.get(i)).setString(LONG);
		});
		phone.command("Save");
		phone.waitFor("Favorite List");
		assertListed(11, "Pyramids", 12);
	}

	@Test
	public void d_deleteAsksNoKeepsItYesRemovesIt() throws Exception {
		// No keeps all 12 entries; Yes removes index 10, so Pyramids moves up from 11 to 10 and 11
		// entries remain.
		phone.select(10);
		phone.command("Delete");
		phone.waitFor("Confirm");
		phone.command("No");
		phone.waitFor("Favorite List");
		assertListed(10, "Tower", 12);
		phone.command("Delete");
		phone.waitFor("Confirm");
		phone.command("Yes");
		phone.waitFor("Favorite List");
		assertListed(10, "Pyramids", 11);
	}

	@Test
	public void e_aFavoriteMarkersPopupActsOnThatFavorite() throws Exception {
		// Entry 0's marker opens a popup whose row 1 deletes that favourite after Yes; Tokyo then
		// moves from 8 to 7 and ten entries remain.
		assertMapDisplayAt(0, -33.867388, 151.207415);
		int[] popup = phone.openPopup((MapMarker) phone.app.model.markerList.elementAt(0), 8);
		// One 15-pixel row down plus 8 reaches the middle of row 1.
		phone.tap(popup[0] + 40, popup[1] + 15 + 8);
		phone.waitFor("Confirm");
		phone.command("Yes");
		phone.waitFor("Favorite List");
		assertListed(7, "Tokyo", 10);
		assertMapDisplayAt(7, 35.689139, 139.691836);
		phone.command("Favorite Places");
		phone.waitFor("Favorite List");
		phone.select(0);
		backToTheMap();
		// Row 0 of marker 7's popup opens Edit filled with that favourite's name.
		popup = phone.openPopup((MapMarker) phone.app.model.markerList.elementAt(7), 8);
		phone.tap(popup[0] + 40, popup[1] + 8);
		Form form = (Form) phone.waitFor("Edit");
		assertEquals("Tokyo", ((TextField) form.get(0)).getString());
		phone.command("Back");
		phone.waitFor("Favorite List");
	}

	@Test
	public void f_afterARestartTheKeptFavoritesAreListedAtTheirPlaces() throws Exception {
		backToTheMap();
		phone.command("Exit");
		// Exiting and restarting reloads the favourites from storage, and the startup Confirm must
		// be agreed again.
		phone = phone.restart();
		phone.waitFor("Confirm");
		phone.command("Agree");
		Phone.await("the devices", () -> phone.app.model.devices.size() == 2);
		Thread.sleep(500);
		phone.command("Favorite Places");
		phone.waitFor("Favorite List");
		assertListed(0, "London", 10);
		assertListed(9, "Pyramids", 10);
		// The 50-character country written in test c comes back whole after the restart.
		assertEquals(LONG, ((Place) phone.app.model.trackedItems.elementAt(9)).address.country);
		assertMapDisplayAt(9, 29.9792, 31.1342);
	}
}
