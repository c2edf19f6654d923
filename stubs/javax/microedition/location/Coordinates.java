/*
 * Stand-in for the phone's GPS (JSR-179 location API): a point on the WGS84 ellipsoid, in
 * degrees, with an altitude in metres (NaN when unknown). Values come from the system
 * property "gps.position" (see LocationProvider).
 */
package javax.microedition.location;

public class Coordinates {

    private final double latitude;
    private final double longitude;
    private final float altitude;

    Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Metres above the ellipsoid, or Float.NaN when the property gave no altitude. */
    public float getAltitude() {
        return altitude;
    }
}
