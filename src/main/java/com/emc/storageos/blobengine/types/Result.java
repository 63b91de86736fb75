package com.emc.storageos.blobengine.types;

import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

/**
 * Result holding a payload and an error code
 *
 * @param <T> Payload class
 */

public final class Result<T> {
    private final T _result;

    private final ObjectAccessException.Error _error;

    public Result(T result, ObjectAccessException.Error error) {
        _result = result;
        _error = error;
    }

    public final T result() {
        return _result;
    }

    public final ObjectAccessException.Error error() {
        return _error;
    }

    /**
     * Shortcut check for success. Equivalent to checking if
     * <code>error() == Error.ERROR_OK</code>.
     *
     * @return True if error code is ERROR_OK
     */
    public boolean isSuccess() {
        return _error == ObjectAccessException.Error.ERROR_OK;
    }
}
