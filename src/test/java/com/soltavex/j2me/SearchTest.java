package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Device;
import unnamed.MapCanvas;
import unnamed.MapMarker;
import unnamed.TrackerScreen;

/**
 * Jobs 18 to 24: find address, business and category search, directions, weather, traffic.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.startActivated();
		// Device-based choices and lists used later (entry 1 of the device list, the device
		// choice) need both devices loaded first.
		Phone.await("the devices", () -> phone.app.model.devices.size() == 2);
	}

	/** From the map, Search, then entry i; gives its form. */
	static Form search(int entry, String title) throws Exception {
		// Setting the map current first makes every search start from the same screen, whatever
		// the previous test left showing.
		phone.serially(() -> phone.display.setCurrent(phone.app.mapCanvas));
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		phone.command("Search");
		phone.waitFor("Search");
		phone.select(entry);
		return (Form) phone.waitFor(title);
	}

	/** Chooses entry i of the form's choice at, as the user does (the form's listener hears it). */
	static void choose(Form f, int at, int i, Item offered) throws Exception {
		ChoiceGroup c = (ChoiceGroup) f.get(at);
		phone.serially(() -> {
			c.setSelectedIndex(i, true);
			// A programmatic setSelectedIndex does not notify the form's listener, so the change
			// is announced by hand; the listener may then insert an input item right after the
			// choice, which offered checks by identity.
			c.notifyStateChanged();
		});
		if (offered != null)
			assertSame(offered, f.get(at + 1));
	}

	static void set(Form f, int item, String text) throws Exception {
		phone.serially(() -> ((TextField) f.get(item)).setString(text));
	}

	static void alertOn(Form f) throws Exception {
		// Searching with the form still empty must give an Alert; the form is then shown again so
		// the test can fill it.
		phone.command("Search");
		assertTrue(phone.current() instanceof Alert);
		phone.serially(() -> phone.display.setCurrent(f));
		phone.waitFor(f.getTitle());
	}

	static void listed(List l, int i, String text) throws Exception {
		// Waits rather than reads, since the list fills only when the reply arrives; an empty text
		// only waits for the list to have more than i entries.
		Phone.await(text, () -> l.size() > i && l.getString(i).contains(text));
	}

	static boolean asked(String part) {
		return Phone.service.requests().stream().anyMatch(u -> u.contains(part));
	}

	@Test
	public void a_findAddressMarksTheGazetteerName() throws Exception {
		Form f = search(0, "Find Address");
		alertOn(f);
		set(f, 0, "Sydney");
		phone.command("Search");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		listed(phone.app.businessList, 0, "Sydney");
		// Marker coordinates are kept as millionths of a degree, so a stored -33867388 divided by
		// 1e6 gives -33.867388.
		assertEquals(-33.867388, ((MapMarker) phone.app.model.pois.elementAt(0)).location.lat / 1e6, 1e-5);
	}

	@Test
	public void b_businessNearTheMapCentre() throws Exception {
		Form f = search(1, "Search Business");
		alertOn(f);
		phone.serially(() -> phone.app.businessField.setString("hotel"));
		choose(f, 1, 1, null);
		phone.command("Search");
		phone.waitFor("Business List");
		listed(phone.app.businessList, 0, "Rocks Harbour Hotel");
		assertEquals(1, phone.app.model.pois.size());
	}

	@Test
	public void c_theNearChoiceOffersItsInputAndSearchesThere() throws Exception {
		Form f = search(1, "Search Business");
		// Near entry 2 offers the address field, entry 3 the device choice and entry 4 the
		// favourite choice; each choice is checked at index 2, right after the near choice.
		choose(f, 1, 2, phone.app.nearAddressField);
		set(f, 2, "Dubai");
		phone.command("Search");
		listed(phone.app.businessList, 0, "Creek Side Hotel");
		// The returned form is not kept: f is used again, so this relies on the same Form object
		// being shown each time.
		search(1, "Search Business");
		choose(f, 1, 3, phone.app.deviceChoice);
		choose(f, 2, 1, null);
		phone.command("Search");
		listed(phone.app.businessList, 0, "City Hall Hotel");
		// The device choice's entry 1 must send that device's position as near.
		assertTrue(asked("near=40.7812,-73.9665"));
		search(1, "Search Business");
		choose(f, 1, 4, phone.app.favoritePlacesChoice);
		choose(f, 2, 2, null);
		phone.command("Search");
		listed(phone.app.businessList, 0, "Bistro de l'Hotel de Ville");
	}

	@Test
	public void d_categorySearchMarksWithTheCategoryIcon() throws Exception {
		Form f = search(2, "Placemark Search");
		assertEquals("Restaurant", ((ChoiceGroup) f.get(0)).getString(10));
		choose(f, 0, 10, null);
		choose(f, 1, 2, phone.app.nearAddressField);
		set(f, 2, "Cairo");
		phone.command("Search");
		listed(phone.app.businessList, 0, "Old Cairo Kitchen");
		// The first mark's icon must be the very object TrackerScreen.homeIcon.
		assertSame(TrackerScreen.homeIcon, ((MapMarker) phone.app.model.pois.elementAt(0)).icon);
	}

	@Test
	public void e_getDirectionsBetweenTwoAddresses() throws Exception {
		Form f = search(3, "Get Directions");
		assertEquals("To", f.get(2).getLabel());
		// The three choices are set in one event-thread run without notifying the listener, so no
		// items are inserted and the text fields stay at 1 and 3.
		phone.serially(() -> {
			((ChoiceGroup) f.get(0)).setSelectedIndex(2, true);
			((ChoiceGroup) f.get(2)).setSelectedIndex(2, true);
			((ChoiceGroup) f.get(4)).setSelectedIndex(4, true);
		});
		set(f, 1, "Times Square");
		set(f, 3, "Central Park");
		phone.command("Get Directions");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		listed(phone.app.directionsList, 3, "Arrive at Central Park");
		assertEquals(20, phone.app.model.routePoints.size());
		// Spaces in the addresses are sent as plus signs, and the choice at item 4, entry 4, gives
		// by=w.
		assertTrue(asked("from=Times+Square&to=Central+Park&by=w"));
	}

	/** Directions to/from here from a list entry, from or to the near choice's entry. */
	static void directions(List from, int entry, String command, int near, ChoiceGroup input, int i, String route) throws Exception {
		phone.serially(() -> {
			phone.display.setCurrent(from);
			from.setSelectedIndex(entry, true);
		});
		phone.waitFor(from.getTitle());
		phone.command(command);
		Form f = (Form) phone.waitFor("Get Directions");
		// Item 2 is the near choice; when it offers an input, that input is item 3 and its entry i
		// is chosen.
		choose(f, 2, near, input);
		if (input != null)
			choose(f, 3, i, null);
		phone.command("Get Directions");
		// Both are needed: the request proves the endpoints, and four entries show the reply was
		// listed.
		Phone.await(route, () -> asked(route) && phone.app.directionsList.size() == 4);
	}

	@Test
	public void f_directionsToAndFromADeviceAFavouriteAndABusiness() throws Exception {
		directions(phone.app.deviceList, 1, "Directions to Here", 4, phone.app.favoritePlacesChoice, 1,
				"from=51.499752,-0.044049&to=40.7812,-73.9665");
		directions(phone.app.favoriteList, 3, "Directions from Here", 3, phone.app.deviceChoice, 1,
				"from=40.713586,-74.005715&to=40.7812,-73.9665");
		directions(phone.app.businessList, 0, "Directions to Here", 1, null, 0, "&to=30.05,31.261&");
		// from the Van's marker on the map: its popup's sixth row
		phone.serially(() -> {
			phone.display.setCurrent(phone.app.deviceList);
			phone.app.deviceList.setSelectedIndex(1, true);
		});
		phone.waitFor("Device List");
		phone.command("Map Display");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		// Device 1's popup is taken as ten rows of 15 pixels.
		int[] popup = phone.openPopup(((Device) phone.app.model.devices.elementAt(1)).marker, 10);
		// The sixth row starts 5 * 15 = 75 pixels below the popup's top, so +8 lands inside it;
		// +40 is within the row's width.
		phone.tap(popup[0] + 40, popup[1] + 5 * 15 + 8);
		Form f = (Form) phone.waitFor("Get Directions");
		choose(f, 2, 0, null);
		phone.command("Get Directions");
		// The from part is the default gps.position that Phone.start sets when none is given.
		Phone.await("the route", () -> asked("from=40.7128,-74.006&to=40.7812,-73.9665"));
	}

	@Test
	public void g_weatherListsWindHumidityAndTheDays() throws Exception {
		phone.serially(() -> {
			phone.display.setCurrent(phone.app.favoriteList);
			phone.app.favoriteList.setSelectedIndex(3, true);
		});
		phone.waitFor("Favorite List");
		phone.command("Weather Forecast");
		List weather = phone.app.weatherList;
		// Waits for at least eight entries.
		listed(weather, 7, "");
		assertTrue(weather.getString(1).startsWith("Wind: "));
		assertTrue(weather.getString(2).startsWith("Humidity: "));
		assertTrue(weather.getString(3), weather.getString(3).matches("now: [^,]+, -?\\d{1,3} F"));
		assertTrue(weather.getString(4), weather.getString(4).matches("\\w{3}: [^,]+, -?\\d+ / -?\\d+ F"));
	}

	@Test
	public void h_trafficListsAndMarksAccidentsNearTheEntry() throws Exception {
		// No entry is selected here: favourite entry 3, chosen in the weather test, is still
		// selected, so the lat and lng below are its position.
		phone.serially(() -> phone.display.setCurrent(phone.app.favoriteList));
		phone.waitFor("Favorite List");
		phone.command("Traffic Accidents");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		Phone.await("the accidents", () -> phone.app.trafficList.size() >= 2);
		assertEquals(phone.app.trafficList.size(), phone.app.model.accidentList.size());
		assertTrue(asked("&lat=40.713586&lng=-74.005715&radius=10"));
	}
}
