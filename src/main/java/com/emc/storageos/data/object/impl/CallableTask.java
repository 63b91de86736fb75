package com.emc.storageos.data.object.impl;

import java.util.concurrent.Callable;

/**
 * A task for TaskScheduler that names itself: the key tells which entry it works on, the
 * timeout (0 for none) how long its result may be waited for, and the outer class whose state it
 * works on.
 */
public interface CallableTask<V> extends Callable<V> {

    String getTaskKey();

    long getTaskTimeout();

    Object getOuterClass();
}
