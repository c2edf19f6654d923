/*
 * Drives the map canvas with keys, taps and commands, and checks MapManager's position and zoom,
 * the loaded tiles, the added markers and the requests that reach the service. Positions are
 * MapManager.pixelX and pixelY in units of 16 screen pixels, and a tile spans 16 units, so a tile
 * index is a unit shifted right by 4. The key and tap helpers run an empty task on the UI thread
 * afterwards, so assertions see the handled event. The tests run in name order on one phone, later
 * ones relying on the markers and zoom that earlier ones left.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Device;
import unnamed.LonLat;
import unnamed.MapCanvas;
import unnamed.MapManager;
import unnamed.MapMarker;
import unnamed.Tile;
import unnamed.TilePoint;
import unnamed.TrackerScreen;

/**
 * Jobs 6 to 10: the map's tiles, keys and taps, its buttons, the pin, marker popups, My Location.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	static Phone phone;
	static MapCanvas map;
	/**
	 * Position in the service's request log up to which requests have already been looked at.
	 */
	static int seen;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.startActivated();
		map = phone.app.mapCanvas;
		Phone.await("the devices", () -> phone.app.model.devices.size() == 2);
		Thread.sleep(500);
	}

	/** Waits for a request containing part, sent since the last call. */
	static void awaitRequest(String part) throws InterruptedException {
		// Only requests after seen count; seen then moves to the log's end, so the next call needs
		// a fresh request.
		Phone.await(part, () -> Phone.service.requests().subList(seen, Phone.service.requests().size()).stream().anyMatch(r -> r.contains(part)));
		seen = Phone.service.requests().size();
	}

	/** Waits for loaded tiles of this provider and zoom under the four corners of the view. */
	static void awaitViewCovered() throws InterruptedException {
		Phone.await("tiles over the view", () -> {
			for (int c = 0; c < 4; c++) {
				// c % 2 picks the right edge and c / 2 the bottom; on a 176-pixel-wide canvas the
				// right edge is (175 >> 4) = 10 units past pixelX, and that unit shifted right by
				// 4 is its tile.
				Tile t = (Tile) map.map.mapItems.find(new Tile((MapManager.pixelX + c % 2 * (map.getWidth() - 1 >> 4)) >> 4, (MapManager.pixelY + c / 2 * (map.getHeight() - 1 >> 4)) >> 4, MapManager.zoom));
				// A tile that is found but still has no image counts as not loaded.
				if (t == null || t.image == null)
					return false;
			}
			return true;
		});
	}

	/** A key or a tap, then waits for the canvas to have handled it. */
	static void key(int code) throws Exception {
		phone.key(code);
		// The empty task runs after the key's event on the UI thread, so returning means the event
		// has been handled.
		phone.serially(() -> { });
	}

	static void tap(int x, int y) throws Exception {
		phone.tap(x, y);
		phone.serially(() -> { });
	}

	static void backToTheMap() throws Exception {
		phone.command("Back");
		Phone.await("the map", () -> phone.current() == map);
	}

	static void button(int i) throws Exception {
		// Bottom-strip buttons are 22 pixels wide starting at x = 5; this taps the middle of
		// button i, 10 pixels above the bottom edge, e.g. x = 82 for button 3.
		tap(5 + 22 * i + 11, map.getHeight() - 10);
	}

	@Test
	public void a_keysPanZoomAndSwitchTheTiles() throws Exception {
		awaitViewCovered();
		int z = MapManager.zoom, y = MapManager.pixelY;
		// Each press lowers pixelY by one unit, so 16 presses lower it by 16.
		for (int i = 0; i < 16; i++)
			key(-1);
		assertEquals(y - 16, MapManager.pixelY);
		awaitViewCovered();
		// After these three keys the zoom level ends one below z.
		key(-5);
		key('7');
		key('9');
		assertEquals(z - 1, MapManager.zoom);
		awaitViewCovered();
		// the top strip's buttons zoom in and out about the centre
		for (int x : new int[] { 15, 40 }) {
			LonLat before = map.map.getCenterCoords();
			tap(x, 10);
			assertEquals(x == 15 ? z - 2 : z - 1, MapManager.zoom);
			TilePoint was = LonLat.fromLonLat(before, MapManager.zoom), now = LonLat.fromLonLat(map.map.getCenterCoords(), MapManager.zoom);
			assertTrue(Math.abs(was.x - now.x) <= 1 && Math.abs(was.y - now.y) <= 1);
		}
		// Marks the log, so each wait below needs a request made after the previous key.
		seen = Phone.service.requests().size();
		// Each # switches the tile provider, and the next request must go to the provider named
		// here, in this order.
		for (String provider : new String[] { "ysat.", "osm.", "tiles/r", "tiles/a", "tiles/h", "ymap." }) {
			key('#');
			awaitRequest(provider);
		}
		// One press of 8 brings requests to the traffic tile host; it is pressed again before the
		// test ends.
		key('8');
		awaitRequest("traffic.tiles.example");
		key('8');
	}

	@Test
	public void b_tapsPanAndLoadTheTilesComingIntoView() throws Exception {
		int x = MapManager.pixelX;
		// Taps near the right edge pan the view so pixelX falls.
		for (int i = 0; i < 3; i++)
			tap(map.getWidth() - 6, 150);
		assertTrue(MapManager.pixelX < x);
		awaitViewCovered();
		// Six taps near the left edge move the view again, and the tiles coming into view must
		// load.
		for (int i = 0; i < 6; i++)
			tap(5, 40);
		awaitViewCovered();
	}

	@Test
	public void c_theButtonsOpenTheirScreens() throws Exception {
		button(0);
		phone.waitFor("Help");
		backToTheMap();
		// Buttons 0, 5 and 11 open Help, Search and Settings; button 4 centres midway between the
		// two devices.
		button(5);
		phone.waitFor("Search");
		backToTheMap();
		button(11);
		phone.waitFor("Settings");
		backToTheMap();
		button(4);
		LonLat c = map.map.getCenterCoords();
		assertEquals((40.7128 + 40.7812) / 2, c.lat / 1E6, 0.01);
		assertEquals((-74.006 - 73.9665) / 2, c.lon / 1E6, 0.01);
	}

	@Test
	public void d_pinThenATapPutsAnAddressMarkerThere() throws Exception {
		button(3);
		// Expected tile point: 130 / 16 = 8 and 60 / 16 = 3 units past the view's corner in
		// integer division.
		TilePoint tapped = new TilePoint(MapManager.pixelX + 130 / 16, MapManager.pixelY + 60 / 16, MapManager.zoom);
		tap(130, 60);
		Phone.await("the address marker", () -> phone.app.model.pois != null && phone.app.model.pois.size() == 1);
		MapMarker pin = (MapMarker) phone.app.model.pois.elementAt(0);
		TilePoint at = LonLat.fromLonLat(pin.location, tapped.z);
		// Within one unit either way of the tapped point.
		assertTrue(Math.abs(at.x - tapped.x) <= 1 && Math.abs(at.y - tapped.y) <= 1);
		assertSame(TrackerScreen.pinButtonIcon, pin.icon);
		assertFalse(phone.app.model.busy);
		assertEquals(pin.label, phone.app.model.pendingItem.name);
	}

	/** Opens the marker's popup and runs its last row, Weather Forecast, there. */
	static void weatherAt(MapMarker marker, int rows) throws Exception {
		// Marks the log before the tap, so only this popup's request counts; the last row is at
		// (rows - 1) * 15 + 8, 80 pixels in.
		int[] popup = phone.openPopup(marker, rows);
		seen = Phone.service.requests().size();
		tap(popup[0] + 80, popup[1] + (rows - 1) * 15 + 8);
		phone.waitFor("Weather Forecast");
		// The request carries the marker's place in degrees, its microdegrees divided by 1E6 as
		// doubles.
		awaitRequest("cmd=wea&lat=" + marker.location.lat / 1E6 + "&lng=" + marker.location.lon / 1E6);
		phone.command("Back");
		// Back from the forecast lands on the Device List, and a second Back reaches the map.
		phone.waitFor("Device List");
		backToTheMap();
	}

	@Test
	public void e_aMarkerTapOpensItsPopupAndARowRunsItsAction() throws Exception {
		// the last row lies over the map buttons
		weatherAt((MapMarker) phone.app.model.pois.elementAt(0), 7);
		// a second address marker's popup acts on its own entry
		button(3);
		// With the pin button pressed again, this tap puts a second address marker at another
		// point.
		tap(40, 160);
		Phone.await("a second marker", () -> phone.app.model.pois.size() == 2);
		MapMarker second = (MapMarker) phone.app.model.pois.elementAt(1);
		int[] popup = phone.openPopup(second, 7);
		// Row 0 of the address marker's popup is Save as Favorite.
		tap(popup[0] + 80, popup[1] + 8);
		phone.waitFor("Save as Favorite");
		// The pending item's screenX holds this second marker's latitude, so the entry is this
		// marker's and not the first one's.
		assertEquals(second.location.lat, phone.app.model.pendingItem.screenX);
		phone.command("Back");
		phone.waitFor("Favorite List");
		backToTheMap();
		// and so does a second zone's (the address markers, no longer drawn, would still catch taps)
		phone.app.model.pois = null;
		phone.command("Devices");
		phone.waitFor("Device List");
		Phone.await("the devices listed", () -> phone.app.deviceList.size() == 2);
		phone.select(1);
		phone.command("Device Zones");
		Phone.await("the zones", () -> phone.app.model.deviceZones.size() == 2);
		phone.command("Back");
		phone.waitFor("Device List");
		backToTheMap();
		// A zone's popup has five rows, so Weather Forecast is row 4.
		weatherAt((MapMarker) phone.app.model.deviceZones.elementAt(1), 5);
	}

	@Test
	public void f_myLocationCentresOnTheGpsPosition() throws Exception {
		for (String how : new String[] { "command", "key" }) {
			// Ten presses of -3 first pan away from the GPS point, so the recentring can be seen.
			for (int i = 0; i < 10; i++)
				key(-3);
			// Both key 2 and the My Location command must bring the centre back to the GPS
			// position within 0.005 degree.
			if (how.equals("key"))
				key('2');
			else
				phone.command("My Location");
			LonLat c = map.map.getCenterCoords();
			assertEquals(how, 40.7128, c.lat / 1E6, 0.005);
			assertEquals(how, -74.006, c.lon / 1E6, 0.005);
		}
	}

	/** The rows a favourite's, a route point's and a history event's popups share with a device's. */
	@Test
	public void g_aFavouriteARoutePointAndAHistoryEventGiveTheirWeatherAndAccidents() throws Exception {
		phone.command("Favorite Places");
		phone.waitFor("Favorite List");
		phone.select(1);
		phone.command("Map Display");
		Phone.await("the map", () -> phone.current() == map);
		// Favourite 1's popup has eight rows, like a device's.
		weatherAt((MapMarker) phone.app.model.markerList.elementAt(1), 8);
		phone.command("Search");
		phone.waitFor("Search");
		phone.select(3);
		Form f = (Form) phone.waitFor("Get Directions");
		// Option 2 is chosen at both ends, with the addresses typed into the text fields beside
		// them.
		phone.serially(() -> {
			((ChoiceGroup) f.get(0)).setSelectedIndex(2, true);
			((ChoiceGroup) f.get(2)).setSelectedIndex(2, true);
			((TextField) f.get(1)).setString("Times Square");
			((TextField) f.get(3)).setString("Central Park");
		});
		phone.command("Get Directions");
		// The route has 20 points; the reply is read through before a route point's three-row
		// popup is opened.
		Phone.await("the route", () -> phone.current() == map && phone.app.model.routePoints.size() == 20);
		phone.awaitReplyRead();
		weatherAt((MapMarker) phone.app.model.routePoints.elementAt(0), 3);
		phone.command("Devices");
		phone.waitFor("Device List");
		Phone.await("the devices listed", () -> phone.app.deviceList.size() == 2);
		phone.select(1);
		phone.command("Device History");
		Form form = (Form) phone.waitFor("Device History");
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2026, Calendar.AUGUST, 1);
		phone.serially(() -> ((DateField) form.get(1)).setDate(day.getTime()));
		phone.command("Get History");
		Phone.await("the events", () -> phone.app.historyList.size() == 10);
		// Event 5 is centred and its popup opened twice: first for the weather, then for row 6.
		phone.select(5);
		phone.command("Map Display");
		Phone.await("the map", () -> phone.current() == map);
		MapMarker event = ((Device) phone.app.model.events.elementAt(5)).marker;
		weatherAt(event, 8);
		int[] popup = phone.openPopup(event, 8);
		// Row 6 sends a request with the event's position and a radius.
		tap(popup[0] + 80, popup[1] + 6 * 15 + 8);
		awaitRequest("&lat=" + event.location.lat / 1E6 + "&lng=" + event.location.lon / 1E6 + "&radius=");
		// The map stays the current screen after that request.
		assertSame(map, phone.current());
	}
}
