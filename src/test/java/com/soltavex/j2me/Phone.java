package com.soltavex.j2me;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import standin.ServiceStandIn;

/**
 * Test driver: the MIDlet under MicroEmulator headless in this JVM, its service stand-in on a free
 * loopback port, and the user's commands, keys and taps.
 */
public final class Phone {

	public static ServiceStandIn service;
	public final TrackerMidlet app;
	public final Display display;
	private final DisplayAccess access;

	private Phone(MIDlet midlet) throws Exception {
		Field f = TrackerApp.class.getDeclaredField("tracker");
		f.setAccessible(true);
		app = (TrackerMidlet) f.get(midlet);
		display = Display.getDisplay(midlet);
		access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Starts the stand-in and the phone; one phone a JVM (surefire forks one a test class).
	 */
	public static Phone start() throws Exception {
		service = ServiceStandIn.start(0, "stubs/standin/service-data.txt");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		System.setProperty("microedition.locale", "en");
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
		if (System.getProperty("gps.position") == null)
			System.setProperty("gps.position", "40.7128,-74.006,10,0,0");
		return launch(null);
	}

	/**
	 * Starts the phone and activates it on the stand-in's account, as a user does on the first run:
	 * account form, Save, Continue, Agree; gives it showing the map.
	 */
	public static Phone startActivated() throws Exception {
		Phone phone = start();
		phone.saveAccount("123456789012", "demo@tracker.example", "1", "15551230001", "Mine");
		await("activation", () -> phone.app.model.activated);
		phone.waitFor("gTraker Activation");
		phone.command("Continue");
		phone.waitFor("Confirm");
		phone.command("Agree");
		await("the map", () -> phone.current() instanceof unnamed.MapCanvas);
		return phone;
	}

	/**
	 * Fills the account form's five fields and saves it.
	 */
	public void saveAccount(String... values) throws Exception {
		final javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) waitFor("My Account");
		serially(() -> {
			for (int i = 0, f = 0; i < form.size(); i++)
				if (form.get(i) instanceof javax.microedition.lcdui.TextField)
					((javax.microedition.lcdui.TextField) form.get(i)).setString(values[f++]);
		});
		command("Save");
	}

	/**
	 * Runs the command and waits for the platform request (a page or a call) it makes.
	 */
	public void awaitPlatformRequest(String command, String url) throws Exception {
		StringBuffer requests = new StringBuffer();
		org.microemu.app.ui.Message.addListener((level, title, text, error) -> requests.append(text));
		command(command);
		await(url, () -> requests.toString().endsWith(url));
	}

	/**
	 * Starts the phone again after Exit, with the record stores as they were left.
	 */
	public Phone restart() throws Exception {
		return launch(MIDletBridge.getCurrentMIDlet());
	}

	private static Phone launch(MIDlet previous) throws Exception {
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device", "phone/device.xml", "--rms", "file", TrackerApp.class.getName() });
		for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous); i++)
			Thread.sleep(50);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	public Displayable current() {
		return display.getCurrent();
	}

	/**
	 * Waits up to ten seconds for a screen with this title and gives it.
	 */
	public Displayable waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = display.getCurrent();
			if (d != null && title.equals(d.getTitle()))
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen '" + title + "', showing '" + (current() == null ? null : current().getTitle()) + "'");
	}

	/**
	 * Runs the command with this label on the current screen, on the event thread; waits up to ten
	 * seconds for the screen to offer it.
	 */
	public void command(String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (int tries = 0; tries < 200; tries++) {
			final Displayable d = current();
			Vector commands = (Vector) m.invoke(d);
			for (int i = 0; i < commands.size(); i++) {
				final Command c = (Command) commands.elementAt(i);
				if (c.getLabel().equals(label)) {
					serially(() -> access.commandAction(c, d));
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no command '" + label + "' on '" + current().getTitle() + "'");
	}

	/**
	 * Chooses entry index of the current list, as a tap on it does.
	 */
	public void select(final int index) throws Exception {
		final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		serially(() -> {
			list.setSelectedIndex(index, true);
			access.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
		});
	}

	public void key(final int keyCode) throws Exception {
		serially(new Runnable() {
			public void run() {
				access.keyPressed(keyCode);
				access.keyReleased(keyCode);
			}
		});
	}

	public void tap(final int x, final int y) throws Exception {
		serially(new Runnable() {
			public void run() {
				access.pointerPressed(x, y);
				access.pointerReleased(x, y);
			}
		});
	}

	/**
	 * Taps the map marker where it is drawn and gives the top left corner of the popup it opens,
	 * rows 15 pixels high, kept inside the canvas as PopupMenu draws it.
	 */
	public int[] openPopup(unnamed.MapMarker marker, int rows) throws Exception {
		unnamed.MapCanvas map = app.mapCanvas;
		unnamed.LonLat at = marker.locate(map, map.map.getPixelCenter());
		await("the marker drawn", () -> marker.hitTest(at.lon, at.lat));
		tap(at.lon, at.lat);
		int top = at.lat + 10 + rows * 15 + 2 > map.getHeight() ? map.getHeight() - rows * 15 - 4 : at.lat + 10;
		return new int[] { Math.min(at.lon + 10, map.getWidth() - 94), top };
	}

	/**
	 * Waits for the reply being read to be read to its end (the model reads one at a time).
	 */
	public void awaitReplyRead() {
		synchronized (app.model) {
		}
	}

	/**
	 * Runs r on the event thread and waits up to ten seconds for it.
	 */
	public void serially(Runnable r) throws InterruptedException {
		final Object done = new Object();
		final boolean[] ran = { false };
		display.callSerially(() -> {
			r.run();
			synchronized (done) {
				ran[0] = true;
				done.notifyAll();
			}
		});
		long end = System.currentTimeMillis() + 10000;
		synchronized (done) {
			while (!ran[0] && System.currentTimeMillis() < end)
				done.wait(100);
		}
		if (!ran[0])
			throw new AssertionError("the event thread did not run it in ten seconds");
	}

	/**
	 * Waits up to ten seconds for the condition.
	 */
	public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
