/*
 * Unchecked exception that carries only a message and no cause.
 */
package nl.peldevel.servicetoolapp.ui.documentation;

public class FaultTreeException extends RuntimeException {
    public FaultTreeException(String message) {
        super(message);
    }
}
