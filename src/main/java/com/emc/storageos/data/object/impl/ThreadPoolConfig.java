package com.emc.storageos.data.object.impl;

/**
 * The kinds of background task of the object layer. TaskScheduler runs each kind on a pool of
 * its own, so that a flood of one kind does not hold up the others.
 */
public class ThreadPoolConfig {

    public enum TaskType {
        DIRECTORY_OPERATION_TASK,
        NAMESPACE_CACHE_REFRESH,
        DELETE_CHUNK,
        READ
    }
}
