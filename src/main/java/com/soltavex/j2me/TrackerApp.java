package com.soltavex.j2me;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the tracker once, starts its session, sender threads and GPS, and hands
 * the lifecycle on.
 */
public final class TrackerApp extends MIDlet {

	private TrackerMidlet tracker;

	protected void startApp() {
		if (tracker == null) {
			tracker = new TrackerMidlet(this);
			tracker.model.startSession();
			tracker.model.startLocationTracking();
		}
		tracker.startApp();
	}

	protected void pauseApp() {
		tracker.pauseApp();
	}

	protected void destroyApp(boolean unconditional) {
	}
}
