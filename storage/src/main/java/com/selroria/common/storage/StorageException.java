/*
 * Unchecked exception for storage failures, with the four usual RuntimeException constructors for
 * a message, a cause or both.
 */
package com.selroria.common.storage;

public class StorageException extends RuntimeException {

    private static final long serialVersionUID = 4351875293813068386L;

    public StorageException() {
        super();

    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);

    }

    public StorageException(String message) {
        super(message);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }

}
