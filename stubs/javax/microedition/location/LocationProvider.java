/*
 * Stand-in for the phone's GPS (JSR-179 location API): a simulated receiver. Every fix reads
 * the system property "gps.position" = "lat,lon[,altitude[,speedMps[,courseDeg]]]" (degrees,
 * metres, metres per second, degrees clockwise from north) afresh, so a test moves the phone
 * by changing the property. With the property unset, empty or unreadable, fixes are still
 * delivered but their isValid() is false.
 *
 * setLocationListener starts a daemon thread that delivers a fix at once and then every
 * `interval` seconds (interval <= 0 means every second). Replacing the listener replaces the
 * thread; a null listener stops it. The thread also reports providerStateChanged when fixes
 * turn invalid (TEMPORARILY_UNAVAILABLE) or valid again (AVAILABLE).
 */
package javax.microedition.location;

public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    /** The system property holding the simulated position. */
    static final String POSITION_PROPERTY = "gps.position";

    /** Accuracy the simulated receiver claims for every valid fix, in metres. */
    static final float REPORTED_ACCURACY = 10.0f;

    /** Last property value reported as unreadable, so a bad value is warned about only once. */
    private static String lastBadValue;

    private final Object lock = new Object();
    private Delivery delivery; // the running listener thread's state, or null

    LocationProvider() {
    }

    /**
     * Returns a provider for the simulated receiver. The criteria are accepted whatever they ask
     * for: there is only one receiver.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    /**
     * Takes a fix now. The simulated receiver answers at once, so the timeout (seconds, -1 for
     * the default) is only checked for validity.
     */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        if (timeout == 0 || timeout < -1) {
            throw new IllegalArgumentException("timeout must be -1 or positive: " + timeout);
        }
        if (Thread.interrupted()) {
            throw new InterruptedException("getLocation interrupted");
        }
        return currentFix();
    }

    /**
     * Installs the listener (replacing any earlier one and its thread) and starts delivering
     * fixes: one at once, then every `interval` seconds. A null listener just stops delivery.
     * timeout and maxAge do not matter here since fixes are always immediate and fresh.
     */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        synchronized (lock) {
            if (delivery != null) {
                delivery.cancel();
                delivery = null;
            }
            if (listener == null) {
                return;
            }
            long periodMillis = interval <= 0 ? 1000L : interval * 1000L;
            delivery = new Delivery(this, listener, periodMillis);
            Thread thread = new Thread(delivery, "gps-stand-in");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Builds a fix from the current value of the position property. */
    static Location currentFix() {
        long now = System.currentTimeMillis();
        String value = System.getProperty(POSITION_PROPERTY);
        if (value == null || value.trim().length() == 0) {
            return invalid(now);
        }
        String[] parts = value.split(",", -1);
        try {
            if (parts.length < 2 || parts.length > 5) {
                throw new NumberFormatException("expected 2 to 5 comma-separated numbers");
            }
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            if (!(lat >= -90.0 && lat <= 90.0) || !(lon >= -180.0 && lon <= 180.0)) {
                throw new NumberFormatException("latitude/longitude out of range");
            }
            if (lon == 180.0) {
                lon = -180.0;
            }
            float altitude = optional(parts, 2);
            float speed = optional(parts, 3);
            if (speed < 0) {
                throw new NumberFormatException("negative speed");
            }
            float course = optional(parts, 4);
            if (!Float.isNaN(course)) {
                course = course % 360.0f;
                if (course < 0) {
                    course += 360.0f;
                }
            }
            QualifiedCoordinates where = new QualifiedCoordinates(lat, lon, altitude, REPORTED_ACCURACY);
            return new Location(where, speed, course, now);
        } catch (NumberFormatException e) {
            warnBadValue(value, e.getMessage());
            return invalid(now);
        }
    }

    private static float optional(String[] parts, int index) {
        if (index >= parts.length || parts[index].trim().length() == 0) {
            return Float.NaN;
        }
        float v = Float.parseFloat(parts[index].trim());
        if (Float.isInfinite(v)) {
            throw new NumberFormatException("infinite value");
        }
        return v;
    }

    private static Location invalid(long now) {
        return new Location(null, Float.NaN, Float.NaN, now);
    }

    private static synchronized void warnBadValue(String value, String why) {
        if (!value.equals(lastBadValue)) {
            lastBadValue = value;
            System.err.println("[gps stand-in] ignoring " + POSITION_PROPERTY + "=\"" + value + "\": " + why);
        }
    }

    /** The state of one listener thread; cancel() ends it without interrupting the listener. */
    private static final class Delivery implements Runnable {

        private final LocationProvider provider;
        private final LocationListener listener;
        private final long periodMillis;
        private boolean cancelled;

        Delivery(LocationProvider provider, LocationListener listener, long periodMillis) {
            this.provider = provider;
            this.listener = listener;
            this.periodMillis = periodMillis;
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        private synchronized boolean isCancelled() {
            return cancelled;
        }

        public void run() {
            int state = AVAILABLE;
            while (!isCancelled()) {
                Location fix = currentFix();
                int newState = fix.isValid() ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
                try {
                    if (newState != state) {
                        state = newState;
                        if (isCancelled()) {
                            break;
                        }
                        listener.providerStateChanged(provider, newState);
                    }
                    if (isCancelled()) {
                        break;
                    }
                    listener.locationUpdated(provider, fix);
                } catch (RuntimeException e) {
                    // A real receiver keeps going when the application's callback fails.
                    System.err.println("[gps stand-in] listener threw " + e);
                }
                synchronized (this) {
                    long wakeAt = System.currentTimeMillis() + periodMillis;
                    long left;
                    while (!cancelled && (left = wakeAt - System.currentTimeMillis()) > 0) {
                        try {
                            wait(left);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
