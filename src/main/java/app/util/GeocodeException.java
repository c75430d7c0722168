/*
 * Checked exception that carries only a message string.
 */
package app.util;

public class GeocodeException extends Exception {
    public GeocodeException(String str) {
        super(str);
    }
}
