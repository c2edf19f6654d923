/*
 * Drives the application on a simulated phone through account activation, the privacy policy and
 * position reports. The tests run in name order against one shared phone, so each starts on the
 * screen the previous one left: failed checks put back the app's current screen, b_ walks from the
 * refusal through the policy and map back to Settings, and c_ to e_ carry one activation on to the
 * map and tracking.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapCanvas;

/**
 * Jobs 2 to 4: activation on the account form, the privacy policy, tracking reports.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		// The phone is started once for the class and the first test begins on the My Account
		// screen.
		phone = Phone.start();
		phone.waitFor("My Account");
	}

	static void fill(String account, String user, String code, String number, String name) throws Exception {
		phone.saveAccount(account, user, code, number, name);
	}

	static String alertAfter(String account, String user, String code, String number, String name) throws Exception {
		fill(account, user, code, number, name);
		assertTrue(phone.current() instanceof Alert);
		String text = ((Alert) phone.current()).getString();
		// Setting the app's current screen back, on the phone's UI thread, lets the next fill
		// start from it.
		phone.serially(() -> phone.display.setCurrent(phone.app.currentScreen));
		return text;
	}

	static void awaitActivationMessage(String part) throws Exception {
		Form form = (Form) phone.waitFor("gTraker Activation");
		// The second item of the activation form holds the service's answer, which arrives later,
		// so it is polled.
		Phone.await("the service's answer", () -> ((StringItem) form.get(1)).getText().contains(part));
	}

	@Test
	public void a_eachBadFieldGivesItsAlert() throws Exception {
		// Each row breaks one field of the valid set that c_ uses: a ten-digit account, a number
		// with a dash, country code 0, a user name without @, an empty phone name.
		assertTrue(alertAfter("1234567890", "demo@tracker.example", "1", "15551230001", "Mine").contains("Account is invalid"));
		assertTrue(alertAfter("123456789012", "demo@tracker.example", "1", "555-1", "Mine").contains("phone number is invalid"));
		assertTrue(alertAfter("123456789012", "demo@tracker.example", "0", "15551230001", "Mine").contains("Country code is invalid"));
		assertTrue(alertAfter("123456789012", "demo", "1", "15551230001", "Mine").contains("User name is invalid"));
		assertTrue(alertAfter("123456789012", "demo@tracker.example", "1", "15551230001", "").contains("Phone name is invalid"));
	}

	@Test
	public void ab_registerRequestsTheRegistrationPage() throws Exception {
		phone.awaitPlatformRequest("Register", "http://www.tracker.example/content/register/registeration.jsp");
	}

	@Test
	public void ac_anErrorStatusFromTheServiceIsNoActivation() throws Exception {
		// the check reaches a service that answers 503
		ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A one-shot server on a free loopback port reads the request and answers 503, so the
		// check sees an error status.
		new Thread(() -> {
			try (Socket s = down.accept()) {
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write("HTTP/1.0 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
			} catch (IOException e) {
			}
		}).start();
		String port = System.getProperty("http.proxyPort");
		// Pointing the HTTP proxy port at that server routes the check to it; the old value is put
		// back in finally.
		System.setProperty("http.proxyPort", String.valueOf(down.getLocalPort()));
		try {
			fill("123456789012", "demo@tracker.example", "1", "15551230001", "Mine");
			awaitActivationMessage("could not be reached");
		} finally {
			System.setProperty("http.proxyPort", port);
			down.close();
		}
		assertFalse(phone.app.model.activated);
		phone.serially(() -> phone.display.setCurrent(phone.app.currentScreen));
	}

	@Test
	public void b_anUnknownAccountIsRefused() throws Exception {
		fill("999999999999", "demo@tracker.example", "1", "15551230001", "Mine");
		awaitActivationMessage("is not registered");
		assertFalse(phone.app.model.activated);
		// A refused account still passes through Continue and the policy; Disagree leads to the
		// map.
		phone.command("Continue");
		phone.waitFor("Confirm");
		phone.command("Disagree");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		phone.command("Settings");
		phone.waitFor("Settings");
		phone.select(0);
	}

	@Test
	public void c_aKnownAccountIsActivatedAndContinueShowsThePolicy() throws Exception {
		fill("123456789012", "demo@tracker.example", "1", "15551230001", "Mine");
		awaitActivationMessage("Welcome");
		assertTrue(phone.app.model.activated);
		phone.command("Continue");
		Form policy = (Form) phone.waitFor("Confirm");
		assertEquals("Privacy Policy\n", policy.get(0).getLabel());
	}

	@Test
	public void d_agreeShowsTheMapAndRequestsTheDevices() throws Exception {
		phone.command("Agree");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		// Agreeing starts the device list request, recognised by its path and ver parameter.
		Phone.await("the device list request", () -> Phone.service.requests().stream().anyMatch(u -> u.contains("/api/datamgr?ver=")));
	}

	@Test
	public void e_thePhoneReportsItsPositionAtTheSetFrequency() throws Exception {
		// A one-second frequency makes the tracking thread report about every second, so two
		// events arrive quickly.
		phone.app.model.frequency = 1;
		Phone.await("a position report", () -> Phone.service.eventCount("15551230001") >= 2);
		assertEquals(-74.006, Phone.service.positionOf("15551230001")[1], 1e-9);
	}
}
