package com.emc.storageos.data.object.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory whose threads are named after the class that owns the pool: "Owner-1",
 * "Owner-2" ...
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String _prefix;
    private final AtomicInteger _count = new AtomicInteger();

    private NamedThreadFactory(String prefix) {
        _prefix = prefix;
    }

    public static NamedThreadFactory create(Class<?> owner) {
        return new NamedThreadFactory(owner.getSimpleName());
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, _prefix + "-" + _count.incrementAndGet());
    }
}
