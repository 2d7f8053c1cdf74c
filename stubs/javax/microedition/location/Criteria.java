/*
 * Stand-in for the phone's Location API, JSR-179 (javax.microedition.location): the criteria a provider is asked for.
 * The stand-in has one provider, the phone's fixed position, which meets any criteria.
 */
package javax.microedition.location;

public class Criteria {
    public void setCostAllowed(boolean costAllowed) {
    }

    public void setHorizontalAccuracy(int accuracy) {
    }
}
