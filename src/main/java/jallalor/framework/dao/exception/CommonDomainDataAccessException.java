/*
 * Unchecked exception for data-access failures, built from a message alone or a message with its
 * cause.
 */
package jallalor.framework.dao.exception;

public class CommonDomainDataAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CommonDomainDataAccessException(String msg) {
        super(msg);
    }

    public CommonDomainDataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

}
