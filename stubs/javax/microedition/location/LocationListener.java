/*
 * Stand-in for the phone's GPS (JSR-179 location API): the callback interface fed by
 * LocationProvider.setLocationListener. The positions it receives come from the system
 * property "gps.position" (see LocationProvider).
 */
package javax.microedition.location;

public interface LocationListener {

    /** Called on the provider's delivery thread with every new fix (valid or not). */
    void locationUpdated(LocationProvider provider, Location location);

    /** Called on the provider's delivery thread when the provider state changes. */
    void providerStateChanged(LocationProvider provider, int newState);
}
