/*
 * Stand-in for the phone's Location API, JSR-179 (javax.microedition.location): the phone's GPS, a device.
 * Its position is the setting location.position ("latitude,longitude") given at start;
 * with none, no provider meets the criteria.
 */
package javax.microedition.location;

import java.util.Vector;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    private static final int DEFAULT_INTERVAL = 1;

    /* Registered proximity listeners, each dropped once it has been notified */
    private static Vector registrations = new Vector();

    private Location location;

    private LocationProvider(Location location) {
        this.location = location;
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String position = System.getProperty("location.position");
        if (position == null)
            return null;
        int comma = position.indexOf(',');
        double latitude = Double.parseDouble(position.substring(0, comma).trim());
        double longitude = Double.parseDouble(position.substring(comma + 1).trim());
        return new LocationProvider(new Location(new QualifiedCoordinates(latitude, longitude, 0f)));
    }

    /* Delivers the position at once, then every interval seconds, from a thread of the provider's own */
    public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        // Timeout and maxAge are ignored, and interval 0 still sends a position every second. Each
        // call starts another thread instead of replacing the earlier listener. In the Location
        // API, 0 sends only state changes, and a new listener replaces the old one.
        final long period = 1000L * (interval > 0 ? interval : DEFAULT_INTERVAL);
        new Thread() {
            public void run() {
                while (true) {
                    listener.locationUpdated(LocationProvider.this, location);
                    notifyProximity(location);
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    public static void addProximityListener(ProximityListener listener, Coordinates coordinates, float proximityRadius)
            throws LocationException {
        // The radius is not checked, unlike the Location API, which rejects zero, negative or NaN
        // radii. Proximity is tested only when a location listener's thread delivers a position.
        registrations.addElement(new Registration(listener, coordinates, proximityRadius));
    }

    public static void removeProximityListener(ProximityListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (((Registration) registrations.elementAt(i)).listener == listener)
                registrations.removeElementAt(i);
        }
    }

    private static void notifyProximity(Location location) {
        Object[] current;
        synchronized (registrations) {
            current = new Object[registrations.size()];
            registrations.copyInto(current);
        }
        for (int i = 0; i < current.length; i++) {
            Registration r = (Registration) current[i];
            if (location.getQualifiedCoordinates().distance(r.coordinates) <= r.radius && registrations.removeElement(r))
                r.listener.proximityEvent(r.coordinates, location);
        }
    }

    public String toString() {
        Coordinates c = location.getQualifiedCoordinates();
        return "Location API stand-in, fixed position " + c.getLatitude() + ", " + c.getLongitude();
    }

    private static class Registration {
        ProximityListener listener;
        Coordinates coordinates;
        float radius;

        Registration(ProximityListener listener, Coordinates coordinates, float radius) {
            this.listener = listener;
            this.coordinates = coordinates;
            this.radius = radius;
        }
    }
}
