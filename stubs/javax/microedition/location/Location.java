/*
 * Stand-in for the phone's GPS (JSR-179 location API): one fix. Built by LocationProvider
 * from the system property "gps.position" = "lat,lon[,altitude[,speedMps[,courseDeg]]]".
 * A fix taken while the property is missing or unreadable is invalid: isValid() is false,
 * getQualifiedCoordinates() is null and speed/course are NaN; the timestamp is always set.
 */
package javax.microedition.location;

public class Location {

    private final QualifiedCoordinates coordinates; // null when invalid
    private final float speed;
    private final float course;
    private final long timestamp;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    /** The position, or null when this fix is not valid. */
    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Ground speed in metres per second, or Float.NaN when unknown. */
    public float getSpeed() {
        return speed;
    }

    /** Course over ground in degrees clockwise from true north [0, 360), or Float.NaN when unknown. */
    public float getCourse() {
        return course;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    /** Time of the fix, in milliseconds since the epoch (System.currentTimeMillis()). */
    public long getTimestamp() {
        return timestamp;
    }
}
