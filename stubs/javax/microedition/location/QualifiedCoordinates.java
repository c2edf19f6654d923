/*
 * Stand-in for the phone's GPS (JSR-179 location API): coordinates plus the receiver's
 * horizontal accuracy. Values come from the system property "gps.position"
 * (see LocationProvider).
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    private final float horizontalAccuracy;

    QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy) {
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
    }

    /** Radius in metres of the 1-sigma circle around the reported point. */
    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
