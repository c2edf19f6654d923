package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Keeps the phone's last GPS fix and shows it in the owner's labels. LocationTask registers it
 * with the provider at the settings' frequency.
 */
public final class GpsManager implements LocationListener {

	LocationProvider locationProvider;
	LocationListener tracker;
	Settings settings;
	private Settings owner;
	Location location;

	public final void init(Settings settings, Settings owner) {
		this.settings = settings;
		this.owner = owner;
		this.tracker = this;
	}

	public final void start() {
		try {
			locationProvider = LocationProvider.getInstance(new Criteria());
			new LocationTask(this).start();
		} catch (Exception e) {
			Log.warn("GPSManager", "start - no location provider: " + e);
		}
	}

	/**
	 * The last fix in millionths of a degree, or null before the first one.
	 */
	public final Point getCurrentLocation() {
		Location last = location;
		if (last == null)
			return null;
		QualifiedCoordinates c = last.getQualifiedCoordinates();
		return new Point((int) (c.getLatitude() * 1E6), (int) (c.getLongitude() * 1E6));
	}

	public final void locationUpdated(LocationProvider provider, Location l) {
		if (l == null || !l.isValid())
			return;
		location = l;
		QualifiedCoordinates c = l.getQualifiedCoordinates();
		owner.latitudeText = String.valueOf(c.getLatitude());
		owner.longitudeText = String.valueOf(c.getLongitude());
		owner.speedText = String.valueOf((int) (l.getSpeed() * 2.236936));
		owner.accuracyText = String.valueOf(c.getHorizontalAccuracy());
		owner.headingText = GeoUtil.compassDirection(l.getCourse());
	}

	public final void providerStateChanged(LocationProvider provider, int state) {
		Log.info("GPSManager", "provider state: " + state);
	}
}
