package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.ThreadPoolConfig.TaskType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A bounded cache of resources by id. A resource is fetched on its first use; once it is older
 * than the expire time the next use still gets the cached copy while a task of the given type
 * fetches it again. A resource that does not exist (fetched as null) is not cached, and one that
 * no longer exists is dropped.
 */
public abstract class AbstractResourceCache<T> {

    private final LoadingCache<String, T> cache;

    protected AbstractResourceCache(long cacheSize, long cacheExpireTimeMillis, final TaskScheduler taskScheduler,
            final TaskType refreshTaskType) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .refreshAfterWrite(cacheExpireTimeMillis, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<String, T>() {
                    @Override
                    public T load(String resourceId) throws ObjectControllerException {
                        return fetchResource(resourceId);
                    }

                    @Override
                    public ListenableFuture<T> reload(final String resourceId, T oldValue) {
                        final ListenableFutureTask<T> task = ListenableFutureTask.create(new Callable<T>() {
                            @Override
                            public T call() throws ObjectControllerException {
                                T resource = fetchResource(resourceId);
                                if (resource == null) {
                                    // gone since it was cached: drop it rather than keep the old copy
                                    cache.invalidate(resourceId);
                                }
                                return resource;
                            }
                        });
                        taskScheduler.submitParallelTask(refreshTaskType, new Callable<Void>() {
                            @Override
                            public Void call() {
                                task.run();
                                return null;
                            }
                        });
                        return task;
                    }
                });
    }

    /**
     * Reads the resource from where it is kept; null when it does not exist.
     */
    protected abstract T fetchResource(String resourceId) throws ObjectControllerException;

    /**
     * The cached resource, fetched when absent; null when it does not exist.
     */
    protected T getResource(String resourceId) throws ObjectControllerException {
        try {
            return cache.get(resourceId);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            return null;
        } catch (ExecutionException | UncheckedExecutionException e) {
            if (e.getCause() instanceof ObjectControllerException) {
                throw (ObjectControllerException) e.getCause();
            }
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e.getCause(),
                    "failed to fetch resource %s", resourceId);
        }
    }
}
