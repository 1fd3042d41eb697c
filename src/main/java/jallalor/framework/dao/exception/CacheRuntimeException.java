/*
 * Carries a message and, optionally, the cause; CacheTest expects it when no cache manager is set
 * or the Redis master can't be reached.
 */
package jallalor.framework.dao.exception;

/**
 * Unchecked exception for cache failures.
 */
public class CacheRuntimeException extends RuntimeException {

    public CacheRuntimeException(String message) {
        super(message);
    }

    public CacheRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
