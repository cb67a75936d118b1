/*
 * Unchecked exception that carries the error message of a reply with result 255.
 */
package nl.peldevel.servicetoolapp.protocol.util;

public class StlException extends RuntimeException {
    public StlException(String message) {
        super(message);
    }
}
