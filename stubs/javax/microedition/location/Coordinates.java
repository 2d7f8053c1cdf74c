/*
 * Stand-in for the phone's Location API, JSR-179 (javax.microedition.location): a point on the earth.
 */
package javax.microedition.location;

public class Coordinates {
    private static final double EARTH_RADIUS = 6371000.0;

    private double latitude;
    private double longitude;

    /**
     * Altitude is dropped and nothing is range-checked; the Location API keeps altitude and
     * rejects out-of-range latitude or longitude.
     */
    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /* Great-circle distance in metres */
    public float distance(Coordinates to) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(to.latitude);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(to.longitude - longitude) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.sqrt(a)));
    }
}
