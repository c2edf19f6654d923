/*
 * Checks the friend screens through the midlet's friend list and through what reaches the service
 * or the SMS outbox file. Setup points system properties at a temporary outbox, a contacts file
 * and a photos folder holding one image, then starts an activated phone. The tests run in name
 * order and build on each other: the accepted invite gives two friends and removing one leaves
 * one, and each test starts on the screen the previous one left. The requests and requested
 * helpers count service URLs and are used by DevicesTest too.
 */
package com.soltavex.j2me;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapCanvas;

/**
 * Jobs 26 to 29: friends (Alice a friend, Bob's invite waiting), invites by number or phone book,
 * the status text and the photo upload.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

	static Phone phone;
	static List friends;
	static File outbox;

	@BeforeClass
	public static void start() throws Exception {
		outbox = File.createTempFile("sms", ".txt");
		System.setProperty("sms.outbox", outbox.getPath());
		System.setProperty("pim.contacts", "stubs/contacts.txt");
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("fileconn.dir.photos", "file:///photos/");
		phone = Phone.startActivated();
		friends = phone.app.friendList;
		// The emulator's filesystem folder for photos; the copied image is the one the Image List
		// shows in test e.
		Path photos = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/photos");
		Files.createDirectories(photos);
		Files.copy(Paths.get("stubs/photos/me.png"), photos.resolve("me.png"));
	}

	/**
	 * Opens the Friend List and waits until it holds count rows.
	 */
	static void manageFriends(int count) throws Exception {
		phone.command("Manage Friends");
		phone.waitFor("Friend List");
		Phone.await(count + " friends", () -> friends.size() == count);
	}

	/**
	 * Runs label on friend index; each of these commands returns to the map.
	 */
	static void friendCommand(int index, String label) throws Exception {
		phone.select(index);
		phone.command(label);
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
	}

	/**
	 * Reads the alert that command raised, then shows form again and waits for its title, so the
	 * next command acts on the form.
	 */
	static String alertAfter(String command, Form form) throws Exception {
		phone.command(command);
		String text = ((Alert) phone.current()).getString();
		phone.serially(() -> phone.display.setCurrent(form));
		phone.waitFor(form.getTitle());
		return text;
	}

	/**
	 * Counts every logged request URL that contains part, old ones included, so callers compare
	 * against a count taken earlier.
	 */
	static long requests(String part) {
		return Phone.service.requests().stream().filter(u -> u.contains(part)).count();
	}

	static boolean requested(String part) {
		return requests(part) > 0;
	}

	@Test
	public void a_theWaitingInviteOpensOverTheFriendListAndAcceptMakesAFriend() throws Exception {
		phone.command("Manage Friends");
		Form invite = (Form) phone.waitFor("An Invite");
		// The waiting invite is shown ahead of the list and names the inviter with its number; the
		// list behind it already holds the one friend and its status.
		assertTrue(((StringItem) invite.get(0)).getText().startsWith("Bob [15551230004]"));
		assertEquals(" Alice - 15551230003\nAt the office", friends.getString(0));
		phone.command("Accept");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		// Accepting adds the inviter as row 1.
		manageFriends(2);
		assertTrue(friends.getString(1).startsWith(" Bob - 15551230004"));
	}

	@Test
	public void b_hideShareAndRemoveActOnTheChosenFriend() throws Exception {
		// the list asked for twice before the first reply is read: the second finds both listed
		long asked = requests("friends=true"), photos;
		// Holding the model's monitor keeps both replies unread while the two requests are sent.
		synchronized (phone.app.model) {
			for (int i = 0; i < 2; i++) {
				phone.command("Back");
				phone.command("Manage Friends");
			}
			// the last list's photo requests went before the first of these
			Phone.await("the first request", () -> requests("friends=true") > asked);
			// Counted inside the lock, so the wait below ends only on a photo request from a reply
			// read after it.
			photos = requests("photo.15551230003");
		}
		Phone.await("the second reply read", () -> requests("photo.15551230003") > photos);
		// Still two rows: the second reply did not list the friends twice.
		assertEquals(2, friends.size());
		friendCommand(0, "Hide My Location");
		// Hide and Share send the same command for this friend and differ only in the status
		// value.
		Phone.await("hide", () -> requested("cmd=status&account=123456789012&coco=1&deviceID=15551230001&friend=15551230003&status=2"));
		manageFriends(2);
		friendCommand(0, "Share My Location");
		Phone.await("share", () -> requested("friend=15551230003&status=1"));
		manageFriends(2);
		friendCommand(0, "Remove Friend");
		// Removing friend 0 leaves only the accepted inviter.
		manageFriends(1);
		assertTrue(friends.getString(0).startsWith(" Bob - 15551230004"));
	}

	@Test
	public void c_anInviteNeedsANumberAndGoesToTheServiceAndBySms() throws Exception {
		phone.command("Back");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		phone.command("Invite Friend");
		Form form = (Form) phone.waitFor("Invite a Friend");
		// An empty number is refused with an alert.
		assertTrue(alertAfter("Send Invite", form).contains("invalid"));
		phone.command("Browse Phone Book");
		List contacts = (List) phone.waitFor("Contact List");
		// The contacts file gives three entries, each row showing name then number.
		Phone.await("the phone book", () -> contacts.size() == 3);
		assertEquals("Carol 15551230005", contacts.getString(2));
		phone.select(2);
		phone.command("Choose Contact");
		phone.waitFor("Invite a Friend");
		// Choosing a contact fills item 1 of the form with its number.
		assertEquals("15551230005", ((TextField) form.get(1)).getString());
		phone.command("Send Invite");
		Phone.await("the invite", () -> requested("cmd=invite&account=123456789012&coco=1&deviceID=15551230001&friend=15551230005"));
		// the SMS tells the sender's own invite, not the one received before
		String sms = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
		// The SMS text is passed as the message, so a failure shows it.
		assertTrue(sms, sms.startsWith("sms://15551230005\tMine is inviting you to become a friend"));
		assertTrue(sms, sms.endsWith("sharing your location with Mine\n"));
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
	}

	@Test
	public void d_theStatusNeedsTextAndReachesTheServiceWithTheNextRequest() throws Exception {
		phone.command("Update My Status");
		Form form = (Form) phone.waitFor("Update My Status");
		// An empty status is refused with an alert.
		assertTrue(alertAfter("Update Status", form).contains("Invalid input"));
		phone.serially(() -> ((TextField) form.get(1)).setString("Out walking"));
		phone.command("Update Status");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		phone.command("Devices");
		// The status is not sent by itself; it reaches the service with the Devices request.
		Phone.await("the status at the service", () -> "Out walking".equals(Phone.service.statusOf("15551230001")));
	}

	@Test
	public void e_theChosenPhotoIsUploadedAndShownWithThisDevice() throws Exception {
		// Waits for the list from the previous test's Devices request before leaving it.
		Phone.await("the device list", () -> phone.app.deviceList.size() == 2);
		phone.command("Back");
		Phone.await("the map", () -> phone.current() instanceof MapCanvas);
		phone.command("Upload My Photo");
		List images = (List) phone.waitFor("Image List");
		Phone.await("the photos folder", () -> images.size() == 1);
		assertEquals("me.png", images.getString(0));
		phone.select(0);
		phone.command("Choose Image");
		// The service keeps the photo under a key ending in this phone's number, and the device
		// list then shows it on row 0.
		Phone.await("the upload", () -> Phone.service.hasPhoto("Devices.photo.15551230001"));
		phone.command("Devices");
		Phone.await("this device's photo", () -> phone.app.deviceList.size() == 2 && phone.app.deviceList.getImage(0) != null);
	}
}
