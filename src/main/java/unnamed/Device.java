package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A tracked device, a friend or one event of a device's history. The position is kept in the
 * Coordinate, in millionths of a degree: screenX the longitude, screenY the latitude.
 */
public final class Device extends Coordinate {

	public String deviceId;
	public String name;
	public double speed;
	public double heading;
	public double altitude;
	public double accuracy;
	public boolean statusOk;
	public int refreshRate;
	public int distance;
	public String updated = "";
	public String latitudeText = "";
	public String longitudeText = "";
	public Address address;
	public MapMarker marker;
	public int index;
	public String status = "";
	private Image image;

	/**
	 * A friend, an invite or a phone-book contact: a name, a number, the friend's status text and
	 * sharing status (shown by the parser, not kept).
	 */
	public Device(String name, String deviceId, String status, int sharing) {
		super(0, 0);
		this.name = name;
		this.deviceId = deviceId;
		this.status = status;
		this.address = new Address("");
	}

	public Device(String deviceId, String name, double lat, double lon, double altitude, double speed, double heading,
			double accuracy, boolean statusOk, boolean gpsEnabled, boolean shared, int refreshRate, int distance, String updated) {
		super(0, 0);
		update(deviceId, name, lat, lon, altitude, speed, heading, accuracy, statusOk, gpsEnabled, shared, refreshRate, distance, updated);
	}

	/**
	 * An event of the device's history; the parser gives it its marker.
	 */
	public Device(String deviceId, String name, double lat, double lon, double altitude, double speed, double heading,
			double accuracy, boolean statusOk, String updated) {
		super(0, 0);
		setPosition(deviceId, name, lat, lon, altitude, speed, heading, accuracy, statusOk, updated);
	}

	public final void update(String deviceId, String name, double lat, double lon, double altitude, double speed, double heading,
			double accuracy, boolean statusOk, boolean gpsEnabled, boolean shared, int refreshRate, int distance, String updated) {
		setPosition(deviceId, name, lat, lon, altitude, speed, heading, accuracy, statusOk, updated);
		this.refreshRate = refreshRate;
		this.distance = distance;
		marker = new MapMarker(index, new GeoPoint(screenY, screenX), name, TrackerScreen.icons[20], 1);
	}

	private void setPosition(String deviceId, String name, double lat, double lon, double altitude, double speed, double heading,
			double accuracy, boolean statusOk, String updated) {
		this.deviceId = deviceId;
		this.name = name;
		this.screenY = (int) (lat * 1E6);
		this.screenX = (int) (lon * 1E6);
		this.altitude = altitude;
		this.speed = speed;
		this.heading = heading;
		this.accuracy = accuracy;
		this.statusOk = statusOk;
		this.updated = updated;
		this.latitudeText = String.valueOf(lat);
		this.longitudeText = String.valueOf(lon);
		this.address = new Address(lat + "," + lon, "", "", "");
	}

	/**
	 * The index is the device's place in its list, and its marker's popup acts on that entry.
	 */
	public final void setIndex(int index) {
		this.index = index;
		if (marker != null)
			marker.index = index;
	}

	public final Image getImage() {
		return image;
	}

	public final void setImage(Image img) {
		image = img;
	}

	/**
	 * The name forms the tail of the photo download request path.
	 */
	public final String getName() {
		return deviceId;
	}
}
