/*
 * Unchecked exception with a message and cause, needing no throws clause.
 */
package exceptions;

public class ServiceException extends RuntimeException {

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
