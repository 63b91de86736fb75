// Stand-in for the platform's thread factory that names its threads "<name>-<n>".
package com.emc.storageos.services.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final String _name;
    private final AtomicInteger _count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        _name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, _name + "-" + _count.incrementAndGet());
    }
}
