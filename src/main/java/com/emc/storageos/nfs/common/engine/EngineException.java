/*
 * Checked exception the engine throws to carry an ObjectAccessException.Error, which callers read
 * back through getEngineError; it sets no message or cause.
 */
package com.emc.storageos.nfs.common.engine;

import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

/**
 * Exception that's thrown by the Engine.
 */
public class EngineException extends Exception {
    private final ObjectAccessException.Error _error;

    public EngineException(ObjectAccessException.Error error) {
        _error = error;
    }

    public ObjectAccessException.Error getEngineError() { return _error; };
}
