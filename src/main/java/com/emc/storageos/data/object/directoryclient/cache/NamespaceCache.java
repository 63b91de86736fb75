/*
 * A cache of namespace information: getNamespace reads through the base AbstractResourceCache, and
 * fetchResource answers each load by asking the NamespaceClient directly. Size, expiry and a
 * scheduler refresh task type are handed to the base class when the cache is built.
 */
package com.emc.storageos.data.object.directoryclient.cache;

import com.emc.storageos.data.object.directoryclient.NamespaceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.ThreadPoolConfig.TaskType;
import com.emc.storageos.data.object.namespace.Namespace.NamespaceInfo;
import com.emc.storageos.data.object.utils.AbstractResourceCache;

import java.util.concurrent.TimeUnit;

public class NamespaceCache extends AbstractResourceCache<NamespaceInfo> {
    private static final long DEFAULT_CACHE_SIZE = 1000;
    /**
     * Two minutes, which is 120000 ms. The base class takes this in milliseconds, so a custom
     * cacheExpireTime should use the same unit.
     */
    private static final long DEFAULT_CACHE_EXPIRE_TIME = TimeUnit.MINUTES.toMillis(2);

    private final NamespaceClient namespaceClient;

    public NamespaceCache(NamespaceClient namespaceClient, TaskScheduler taskScheduler) {
        this(DEFAULT_CACHE_SIZE, DEFAULT_CACHE_EXPIRE_TIME, namespaceClient, taskScheduler);
    }

    public NamespaceCache(long cacheSize, long cacheExpireTime, NamespaceClient namespaceClient, TaskScheduler taskScheduler) {
        // Registers refreshes under NAMESPACE_CACHE_REFRESH on the shared TaskScheduler.
        super(cacheSize, cacheExpireTime, taskScheduler, TaskType.NAMESPACE_CACHE_REFRESH);
        this.namespaceClient = namespaceClient;
    }

    @Override
    protected NamespaceInfo fetchResource(String resourceId) throws ObjectControllerException {
        // Any ObjectControllerException from the client reaches whoever caused the load.
        return namespaceClient.getNamespace(resourceId);
    }

    public NamespaceInfo getNamespace(String namespace) throws ObjectControllerException {
        return getResource(namespace);
    }

}
