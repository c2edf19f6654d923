/*
 * Stand-in for the phone's GPS (JSR-179 location API): the checked exception the location
 * calls declare. The simulated receiver is configured by the system property "gps.position"
 * (see LocationProvider).
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
