/*
 * Unchecked exception that carries a message and, if given, the underlying cause.
 */
package ch.schiller.services.thermal;

public class ThermalException extends RuntimeException {
    
    public ThermalException(String message) {
        super(message);
    }
    
    public ThermalException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
