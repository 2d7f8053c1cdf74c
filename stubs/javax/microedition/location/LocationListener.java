/*
 * Stand-in for the phone's Location API, JSR-179 (javax.microedition.location): who receives the provider's positions.
 */
package javax.microedition.location;

public interface LocationListener {
    public void locationUpdated(LocationProvider provider, Location location);

    public void providerStateChanged(LocationProvider provider, int newState);
}
