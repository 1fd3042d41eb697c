package jallalor.framework.dao.exception;

/**
 * Unchecked exception for SQL failures, so data access methods need not declare SQLException.
 */
public class SqlRuntimeException extends RuntimeException {

    public SqlRuntimeException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, as RuntimeException(Throwable) does.
     */
    public SqlRuntimeException(Throwable cause) {
        super(cause);
    }

    public SqlRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
