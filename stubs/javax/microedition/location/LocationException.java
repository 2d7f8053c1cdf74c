/*
 * Stand-in for the phone's Location API, JSR-179 (javax.microedition.location): a failure of the provider.
 */
package javax.microedition.location;

public class LocationException extends Exception {
}
