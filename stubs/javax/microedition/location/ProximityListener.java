/*
 * Stand-in for the phone's Location API, JSR-179 (javax.microedition.location): who is told when the phone comes near a registered point.
 */
package javax.microedition.location;

public interface ProximityListener {
    public void proximityEvent(Coordinates coordinates, Location location);

    public void monitoringStateChanged(boolean isMonitoringActive);
}
