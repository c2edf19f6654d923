package unnamed;

import javax.microedition.location.Location;

/**
 * Reports the phone's own GPS position to the service every frequency seconds while GPS
 * tracking is on. The reply is not parsed: parsing ends by refitting the map.
 */
public final class TrackingThread extends Thread {

	private Settings settings;

	public TrackingThread(Settings settings) {
		this.settings = settings;
	}

	public final void run() {
		long last = 0;
		while (true) {
			if (System.currentTimeMillis() - last >= settings.frequency * 1000L) {
				last = System.currentTimeMillis();
				report();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	private void report() {
		Point point = settings.getCurrentLocation();
		Location fix = settings.locator.location;
		if (!settings.enableGps || point == null)
			return;
		settings.sendRequest(settings.serviceUrl + "&lat=" + point.latitude / 1E6 + "&lng=" + point.longitude / 1E6
				+ "&alt=" + fix.getQualifiedCoordinates().getAltitude() + "&speed=" + fix.getSpeed() * 2.236936
				+ "&heading=" + fix.getCourse() + "&acc=" + fix.getQualifiedCoordinates().getHorizontalAccuracy(), "", false, false, false);
	}
}
