/*
 * Registers the tracker's location listener from its own thread, using the settings frequency as
 * interval, and logs any failure.
 */
package unnamed;

final class LocationTask extends Thread {

	private GpsManager tracker;

	LocationTask(GpsManager tracker) {
		this.tracker = tracker;

	}

	@Override
	public final void run() {
		try {
			tracker.locationProvider.setLocationListener(tracker.tracker,tracker.settings.frequency, -1, -1);
		} catch (Exception e) {
			Log.warn("GPSManager", "startLocTracking - error: " + e);
		}
	}

}
