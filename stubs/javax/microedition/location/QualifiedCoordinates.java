/*
 * Stand-in for the phone's Location API, JSR-179 (javax.microedition.location): coordinates as the provider measured them.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    /**
     * This constructor takes no accuracies, unlike JSR-179, whose constructor also takes the
     * horizontal and vertical accuracy.
     */
    public QualifiedCoordinates(double latitude, double longitude, float altitude) {
        super(latitude, longitude, altitude);
    }
}
