/*
 * Stand-in for the phone's Location API, JSR-179 (javax.microedition.location): a position the provider delivers.
 */
package javax.microedition.location;

public class Location {
    private QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
