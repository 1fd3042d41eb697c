/*
 * Unchecked exception for domain data errors, offering the four standard RuntimeException forms:
 * no arguments, message, cause, or message with cause.
 */
package jallalor.framework.dao.exception;

public class DomainDataException extends RuntimeException {

    public DomainDataException() {
        super();
    }

    public DomainDataException(String message) {
        super(message);
    }

    public DomainDataException(Throwable cause) {
        super(cause);
    }

    public DomainDataException(String message, Throwable cause) {
        super(message, cause);
    }

}
