package com.emc.storageos.file.service;

/**
 * FileService API abstraction to model a file interface.
 */
public interface FileService {
    /**
     * Both lifecycle calls may throw any checked exception, so callers must catch or propagate
     * Exception.
     */
    public void start() throws java.lang.Exception;
    public void stop() throws java.lang.Exception;
}
