/*
 * Stand-in for the phone's GPS (JSR-179 location API): the selection criteria handed to
 * LocationProvider.getInstance. The stand-in has a single simulated receiver, so the criteria
 * are only recorded; the fixes themselves come from the system property "gps.position"
 * (see LocationProvider).
 */
package javax.microedition.location;

public class Criteria {

    /** Requested horizontal accuracy in metres; 0 means "no requirement". */
    int horizontalAccuracy;

    public Criteria() {
    }

    public void setHorizontalAccuracy(int accuracy) {
        this.horizontalAccuracy = accuracy;
    }
}
