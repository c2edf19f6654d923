/*
 * Drives the running midlet through its device screens and checks what the Device List, the forms,
 * the map and the service end up holding. All tests share one phone and run in name order. Each
 * test starts on the screen the previous one left, so reordering or dropping a test strands the
 * next one on the wrong screen. Helpers open the Device List, read map centres given in
 * microdegrees and find form items by label. FriendsTest's request counters show what reached the
 * service.
 */
package com.soltavex.j2me;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Device;
import unnamed.LonLat;
import unnamed.MapCanvas;
import unnamed.MapManager;
import unnamed.MapMarker;
import unnamed.TrackerScreen;

/**
 * Jobs 11 to 17: the account's devices, their details, history, tracking, zones, SMS, calls and
 * Map Display, on the stand-in's seed (Van 15551230002: history on 2026-08-01, two zones, a photo).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevicesTest {

	static Phone phone;
	/**
	 * The midlet's own Device List, read directly for its rows and images; every test expects two
	 * rows, this phone's at 0 and the Van at 1.
	 */
	static List devices;

	/**
	 * Starts one activated phone for every test, with its GPS position set first: test c's route
	 * starts from that point and test g centres on it. Setup ends only once the first device list
	 * holds both devices.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// the phone heads south-west
		System.setProperty("gps.position", "40.7128,-74.006,10,0,225");
		phone = Phone.startActivated();
		devices = phone.app.deviceList;
		// Agree requests the list
		Phone.await("the first device list", () -> devices.size() == 2);
	}

	/**
	 * Opens the Device List from whatever screen is current, and selects row select only once both
	 * the list and the device ChoiceGroup hold two entries, so the selection never lands on a
	 * half-filled list.
	 */
	static void showDevices(int select) throws Exception {
		phone.command("Devices");
		phone.waitFor("Device List");
		Phone.await("two devices", () -> devices.size() == 2 && phone.app.deviceChoice.size() == 2);
		phone.select(select);
	}

	/**
	 * The map centre is kept in microdegrees, so a lat field of 40747000 reads as 40.747; both
	 * axes must match to within 0.01 degree.
	 */
	static void assertCentre(double lat, double lon) {
		LonLat c = phone.app.mapCanvas.map.getCenterCoords();
		assertEquals(lat, c.lat / 1e6, 0.01);
		assertEquals(lon, c.lon / 1e6, 0.01);
	}

	/**
	 * Returns the text of the first item with this label, which must be a StringItem or the cast
	 * throws; a form without such a label fails the test.
	 */
	static String text(Form form, String label) {
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return ((StringItem) form.get(i)).getText();
		throw new AssertionError("no item " + label);
	}

	@Test
	public void a_devicesAreListedWithTheUploadedPhotoAndTheMapFitsThem() throws Exception {
		showDevices(1);
		// Row 1 is the Van: name and number on the first line, then speed and report time, then
		// its coordinates.
		assertTrue(devices.getString(1).startsWith(" Van - 15551230002\n0.0 mph 2026-08-01 10:30:00\n40.7812,-73.9665"));
		assertTrue(phone.app.deviceChoice.getString(1).startsWith(" Van - 15551230002"));
		Phone.await("the Van's photo", () -> devices.getImage(1) != null);
		// Only the Van has an uploaded photo, so row 0 keeps no image.
		assertNull(devices.getImage(0));
		// Midway between the Van at 40.7812,-73.9665 and 40.7128,-74.006 lies 40.747,-73.986, so
		// the map has been fitted to both devices.
		assertCentre(40.747, -73.986);
	}

	@Test
	public void b_detailsShowTheHeadingAsACompassDirectionAndNextPreviousWrap() throws Exception {
		// Details open on the selected Van; ID values begin with a newline, and the heading is a
		// compass letter after a space.
		phone.command("Details");
		Form form = (Form) phone.waitFor("Device Details");
		assertEquals("\n15551230002", text(form, "ID"));
		assertEquals(" N", text(form, "Heading"));
		// With two devices, Next from the Van wraps round to the first device and Previous wraps
		// back.
		phone.command("Next");
		assertEquals("\n15551230001", text(form, "ID"));
		phone.command("Previous");
		assertEquals("\n15551230002", text(form, "ID"));
	}

	@Test
	public void c_historyNeedsADateThenListsThatDaysEventsJoinedOnTheMap() throws Exception {
		phone.command("Back");
		phone.waitFor("Device List");
		phone.command("Device History");
		Form form = (Form) phone.waitFor("Device History");
		// With no date entered, Get History shows an alert instead of sending a request.
		phone.command("Get History");
		assertTrue(((Alert) phone.current()).getString().contains("Date is not valid"));
		Calendar day = Calendar.getInstance();
		// clear() resets every field, so the date set below falls at midnight of that day.
		day.clear();
		day.set(2026, Calendar.AUGUST, 1);
		// The date is set on the UI thread, and the form is shown again because the alert has
		// replaced it.
		phone.serially(() -> {
			((DateField) form.get(1)).setDate(day.getTime());
			phone.display.setCurrent(form);
		});
		phone.waitFor("Device History");
		phone.command("Get History");
		List events = (List) phone.waitFor("History Events");
		Phone.await("the day's ten events", () -> events.size() == 10);
		// Waits for the reply to be read through, so the request type and the map centre checked
		// next belong to this history reply.
		phone.awaitReplyRead();
		assertEquals("15551230002 - Van, 18mph, 28kph, 2026-08-01 09:20:00", events.getString(2));
		assertEquals(2, phone.app.model.requestType);
		assertCentre(40.742, -73.992);
		// Row 2 has heading NE; Next moves to row 3 at 21 mph, and two Previous steps land on row
		// 1 at 14 mph, which Map Display then centres on.
		phone.select(2);
		phone.command("Details");
		Form details = (Form) phone.waitFor("Event Details");
		assertEquals(" NE", text(details, "Heading"));
		phone.command("Next");
		assertEquals("21.0", text(details, "Speed (MPH)"));
		phone.command("Previous");
		phone.command("Previous");
		assertEquals("14.0", text(details, "Speed (MPH)"));
		phone.command("Map Display");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		assertCentre(40.7075, -74.0113);
		// the event's marker opens its popup, whose fifth row gives directions to it
		int[] popup = phone.openPopup(((Device) phone.app.model.events.elementAt(1)).marker, 8);
		// Popup rows are 15 pixels high, so 4 * 15 + 8 hits the middle of row index 4, 40 pixels
		// in from the popup's left edge.
		phone.tap(popup[0] + 40, popup[1] + 4 * 15 + 8);
		Form directions = (Form) phone.waitFor("Get Directions");
		// Option 0 of the ChoiceGroup at item 2 is picked; the route request must then run from
		// the GPS position to this event's place.
		phone.serially(() -> ((ChoiceGroup) directions.get(2)).setSelectedIndex(0, true));
		phone.command("Get Directions");
		Phone.await("the route", () -> FriendsTest.requested("from=40.7128,-74.006&to=40.7075,-74.0113"));
		// Puts the map back so the next test opens the Device List from it.
		phone.serially(() -> phone.display.setCurrent(phone.app.mapCanvas));
	}

	@Test
	public void d_zonesAreListedAndMapDisplayCentresOnTheChosenOne() throws Exception {
		showDevices(1);
		phone.command("Device Zones");
		List zones = (List) phone.waitFor("Device Zones");
		Phone.await("two zones", () -> zones.size() == 2);
		// Once the reply has been read, the list rows and the model's zone Vector both hold the
		// two zones.
		phone.awaitReplyRead();
		assertEquals("Bridge approach - R", zones.getString(1));
		assertEquals(2, phone.app.model.deviceZones.size());
		phone.select(1);
		phone.command("Map Display");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		assertCentre(40.7061, -73.9969);
		// its circle has the zone's radius, 300 m, at the map's scale
		MapMarker zone = (MapMarker) phone.app.model.deviceZones.elementAt(1);
		MapCanvas map = phone.app.mapCanvas;
		// Draws only the zone, at its own tile point, onto a blank image of the canvas's size, so
		// the widest run of red pixels in any row is the circle's diameter.
		Image image = Image.createImage(map.getWidth(), map.getHeight());
		phone.serially(() -> zone.draw(map, image.getGraphics(), LonLat.fromLonLat(zone.location, MapManager.zoom)));
		int[] row = new int[image.getWidth()];
		int widest = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			image.getRGB(row, 0, row.length, 0, y, row.length, 1);
			int filled = 0;
			// The alpha byte is masked off, so only pure red pixels count.
			for (int rgb : row)
				if ((rgb & 0xFFFFFF) == 0xFF0000)
					filled++;
			widest = Math.max(widest, filled);
		}
		// Minus binds tighter than shift, so this is 1 << (25 - zoom); the equator's 40075016 m
		// times cos(lat), over that many pixels, gives metres per pixel. With 25 - zoom = 20 that
		// is about 29 m per pixel, so the 600 m diameter spans about 21 pixels, allowed 3 either
		// way.
		double metresPerPixel = 40075016 * Math.cos(Math.toRadians(40.7061)) / (1 << 25 - MapManager.zoom);
		assertEquals(600 / metresPerPixel, widest, 3);
	}

	@Test
	public void e_sendSmsSendsTheTextToTheDevicesNumber() throws Exception {
		// The midlet writes each sent message to this file as address, tab, text and newline,
		// which the assertion below reads back whole.
		File outbox = File.createTempFile("sms", ".txt");
		System.setProperty("sms.outbox", outbox.getPath());
		showDevices(1);
		phone.command("Send SMS");
		Form form = (Form) phone.waitFor("Send SMS");
		phone.serially(() -> ((TextField) form.get(1)).setString("Back at five"));
		phone.command("Send SMS");
		phone.waitFor("Device List");
		assertEquals("sms://15551230002\tBack at five\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
		// a message the phone fails to send leaves its form showing
		System.clearProperty("sms.outbox");
		phone.command("Send SMS");
		phone.waitFor("Send SMS");
		phone.command("Send SMS");
		// The empty task returns once the UI thread has handled the failed send, so the title
		// check sees its outcome.
		phone.serially(() -> { });
		assertEquals("Send SMS", phone.current().getTitle());
		phone.command("Back");
		phone.waitFor("Device List");
	}

	@Test
	public void f_placeCallRequestsTheDevicesNumber() throws Exception {
		// Place Call, with the Van still selected, must ask the platform for a tel: URI of its
		// number.
		phone.awaitPlatformRequest("Place Call", "tel:15551230002");
	}

	@Test
	public void g_trackDeviceCentresOnItAndPollsItsNewPositionReports() throws Exception {
		// Back from the Device List the previous test left open.
		phone.command("Back");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		showDevices(0);
		phone.command("Track Device");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		assertCentre(40.7128, -74.006);
		// Set to 1 before the wait, and this phone's event count at the service is read first, so
		// only a report sent after tracking began ends the wait.
		phone.app.model.frequency = 1;
		int reports = Phone.service.eventCount("15551230001");
		Phone.await("a position report", () -> Phone.service.eventCount("15551230001") > reports);
		// tracking again must wake the started poller, which then polls at once
		showDevices(0);
		phone.command("Track Device");
		// The new report must join the ten history events already in the model as their last
		// element and carry this phone's id.
		Phone.await("the report in the events", () -> phone.app.model.events.size() > 10
				&& "15551230001".equals(((Device) phone.app.model.events.lastElement()).deviceId));
		assertSame(TrackerScreen.icons[17], ((Device) phone.app.model.events.lastElement()).marker.icon);
	}

	@Test
	public void h_askedAgainBeforeThePhotosAreInEachDeviceIsListedOnceInPlace() throws Exception {
		// the photo requests wait on the network until the list has been asked for again
		CountDownLatch photos = new CountDownLatch(1);
		// Kept so every URI the replacement does not hold up is still answered by the previous
		// selector.
		ProxySelector net = ProxySelector.getDefault();
		// URL connections consult the default ProxySelector when they open, so blocking here
		// stalls each request to the photo host until the latch opens.
		ProxySelector.setDefault(new ProxySelector() {
			public java.util.List<Proxy> select(URI uri) {
				if (uri.getHost().equals("images.example"))
					try {
						photos.await();
					} catch (InterruptedException e) {
					}
				return net.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// The model's device Vector, read below element by element and compared with the list
		// rows.
		java.util.Vector model = phone.app.model.devices;
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		phone.command("Devices");
		// The first reply fills the model while its photo requests still hang.
		Phone.await("the reply", () -> model.size() == 2);
		phone.command("Back");
		phone.command("Devices");
		// Released only after the second request has been made, so the photos arrive once the list
		// has been asked for again.
		photos.countDown();
		Phone.await("the new reply's photo", () -> model.size() == 2 && ((Device) model.elementAt(1)).getImage() != null);
		Phone.await("the Van's photo on its row", () -> devices.getImage(1) != null);
		assertEquals(2, devices.size());
		// Each row must still match the model element at the same index: neither reply added rows
		// or changed their order.
		for (int i = 0; i < 2; i++) {
			Device d = (Device) model.elementAt(i);
			assertTrue(devices.getString(i).startsWith(" " + d.name + " - " + d.deviceId + "\n"));
		}
	}

	@Test
	public void i_aDeviceListedAgainShowsItsReportSinceTheFirstReply() throws Exception {
		phone.command("Back");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		// Counts the device-list requests made so far, so the wait below needs a new one.
		long asked = FriendsTest.requests("datamgr?ver=");
		// the first reply waits to be read while the list is asked for again and the Van reports
		synchronized (phone.app.model) {
			phone.command("Devices");
			phone.waitFor("Device List");
			phone.command("Back");
			phone.command("Devices");
			// While this thread holds the model's monitor, the sender thread blocks on it when it
			// comes to read the reply; its BLOCKED state shows it got that far.
			Phone.await("the first reply", () -> FriendsTest.requests("datamgr?ver=") > asked
					&& phone.app.model.sender.getState() == Thread.State.BLOCKED);
			// This report reaches the service while the first reply is still unread; once the
			// monitor is released, the Van's row must show 30 mph.
			new URL("http://www.service.example/gTraker/gps?dev=15551230002&account=123456789012&lat=40.79&lng=-73.96&speed=30").openStream().close();
		}
		Phone.await("the Van at 30 mph", () -> devices.size() == 2 && devices.getString(1).startsWith(" Van - 15551230002\n30.0 mph"));
	}
}
