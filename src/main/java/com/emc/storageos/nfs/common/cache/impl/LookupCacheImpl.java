/*
 * Caches NFS name resolution on top of the attribute cache. One Guava cache maps "parentOid,name"
 * to a child oId and another maps an oId to its FileObject; both are sized and expired from
 * FileServiceProperties. On a miss, getChildInParent and getObject run a Callable that asks
 * ObjectAttributeCache for attributes and wraps them in a FileObject, while getPath calls the
 * client API on every call. Failures come back as Result values: an EngineException's error is
 * passed through and anything else becomes ERROR_INTERNAL. Every call counts toward lookup totals,
 * and each callable run counts as a miss.
 */
package com.emc.storageos.nfs.common.cache.impl;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.cache.LookupCache;
import com.emc.storageos.nfs.common.engine.EngineException;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObject;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.util.FileServicePerfCounters;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupCacheImpl implements LookupCache {

    private static final Logger _log = LoggerFactory.getLogger(LookupCacheImpl.class);

    /**
     * Keys join parent oId and child name with a comma, so parent "p1" and name "a.txt" give
     * "p1,a.txt". Because entries expire after write, they are dropped a fixed time after
     * insertion even while they are still being read.
     */
    private Cache<String, String> _oIdCache = CacheBuilder.newBuilder()
            .maximumSize(FileServiceProperties.getAttributeCacheMaxSize())
            .expireAfterWrite(FileServiceProperties.getCacheTimeoutMillis(), TimeUnit.MILLISECONDS).build();
    /**
     * Filled from two places: LookupCallable on a getObject miss, and ChildLookupCallable directly
     * during a child lookup.
     */
    private Cache<String, FileObject> _fileObjectCache = CacheBuilder.newBuilder()
            .maximumSize(FileServiceProperties.getAttributeCacheMaxSize())
            .expireAfterWrite(FileServiceProperties.getCacheTimeoutMillis(), TimeUnit.MILLISECONDS).build();
    private Cache<String, String> _oIdPathCache = CacheBuilder.newBuilder()
            .maximumSize(FileServiceProperties.getAttributeCacheMaxSize())
            .expireAfterWrite(FileServiceProperties.getCacheTimeoutMillis(), TimeUnit.MILLISECONDS).build();

    /**
     * Gets the file object of the child with the given name under the parent oId
     */
    @Override
    public Result<FileObject> getChildInParent(String parentId, String name, EngineParams engineParams) {
        String lookupOId;
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        Callable<String> lookupCallable = new ChildLookupCallable(parentId, name, engineParams);

        try {
            // Guava's get(key, loader) runs the callable only when the key is absent and stores
            // the returned oId. A loader exception comes back wrapped in ExecutionException, and
            // nothing is cached for that key.
            lookupOId = _oIdCache.get(parentId + "," + name, lookupCallable);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An EngineException carries the attribute layer's error, which is returned to the
            // caller unchanged; any other cause is reported as ERROR_INTERNAL.
            if (cause instanceof EngineException) {
                _log.error("{} fetching Oid for ({},{})", ((EngineException) cause).getEngineError(), parentId, name);
                return new Result<FileObject>(null, ((EngineException) cause).getEngineError());
            }
            _log.error("{} fetching Oid for ({},{})", e, parentId, name);
            return new Result<FileObject>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        } finally {
            // This runs on hit, miss and failure alike. Trace of a cold child lookup: the total is
            // bumped here and again in getObject, which makes 2. Misses reach only 1, because
            // ChildLookupCallable already seeded the object cache, so getObject hits.
            CacheFactory.getInstance().getCacheStats().getLookup_total().increment();
            FileServicePerfCounters.getChildInParent.count(startTime);
        }

        _log.debug("Found ({},{}) -> {}", parentId, name, lookupOId);
        // The second step resolves the oId through the object cache, so a child lookup returns the
        // same Result shape as a direct getObject.
        return getObject(lookupOId, engineParams);
    }

    /**
     * get the file object given the file handle.
     */
    @Override
    public Result<FileObject> getObject(final String id, EngineParams engineParams) {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        Callable<FileObject> lookupCallable = new LookupCallable(id, engineParams);

        try {
            _log.debug("lookup oid:{} ", id);
            // On a miss, LookupCallable loads the object, and Guava stores it under id.
            return new Result<>(_fileObjectCache.get(id, lookupCallable), ObjectAccessException.Error.ERROR_OK);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof EngineException) {
                _log.error("{} fetching Oid for ({})", ((EngineException) cause).getEngineError(), id);
                return new Result<FileObject>(null, ((EngineException) cause).getEngineError());
            }
            _log.error("{} fetching Oid for ({},)", e, id);
            return new Result<FileObject>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        } finally {
            CacheFactory.getInstance().getCacheStats().getLookup_total().increment();
            FileServicePerfCounters.getObject.count(startTime);
        }
    }

    /**
     * get the whole name/path of the object, relative to the namespace, including namespace
     */
    @Override
    public Result<String> getPath(String objectId, EngineParams engineParams) {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        PathByHandleCallable pathByHandleCallable = new PathByHandleCallable(objectId, engineParams);

        try {
            // The callable is invoked directly rather than through a cache, so every getPath goes
            // to the client API and counts as a miss. Only EngineException is caught here; other
            // exceptions propagate to the caller.
            String path = pathByHandleCallable.call();
            _log.debug("Lookup getPath oid:{} path:{}", objectId, path);
            return new Result<String>(path, ObjectAccessException.Error.ERROR_OK);
        } catch (EngineException e) {
            _log.error("{} fetching path for ({})", e.getEngineError(), objectId);
            return new Result<String>(null, e.getEngineError());
        } finally {
            CacheFactory.getInstance().getCacheStats().getLookup_total().increment();
            FileServicePerfCounters.getPath.count(startTime);
        }
    }

    /**
     * Add the specified oId to the cache
     */
    @Override
    public boolean addHandle(String parentOid, String childName, String childOid, EngineParams engineParams) {
        // This overwrites any existing mapping for the key, does not touch the object cache and
        // always returns true.
        _oIdCache.put(parentOid + "," + childName, childOid);

        _log.debug("Added oId for ({},{}) -> {}", parentOid, childName, childOid);
        return true;
    }

    @Override
    public boolean removeHandle(String parentOId, String childName, String childOId, Credential crd) {
        // The name mapping is dropped only when a non-empty parent is given, while the object
        // entry is always invalidated. For example, removeHandle("", "x", "c1", crd) only removes
        // "c1" from the object cache.
        if ((parentOId != null) && !parentOId.isEmpty()) {
            _oIdCache.invalidate(parentOId + "," + childName);
        }
          _fileObjectCache.invalidate(childOId);
          return true;
    }

    /**
     * Loader for getObject: fetches attributes by oId and wraps them. On failure it throws an
     * EngineException, which Guava wraps in an ExecutionException, so a failed key is not cached.
     */
    public class LookupCallable implements Callable<FileObject> {

        String _blobHandle;
        EngineParams _engineParams;

        public LookupCallable(String blobHandle, EngineParams engineParams) {
            _blobHandle = blobHandle;
            _engineParams = engineParams;
        }

        @Override
        public FileObject call() throws Exception {

            FileObject fObj = null;

            PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

            // This is counted as a miss because the callable runs only when the object cache lacks
            // the key.
            CacheFactory.getInstance().getCacheStats().getLookup_misses().increment();
            Result<FileObjectAttributes> fileObjAttrResult = CacheFactory.getInstance().getObjectAttributeCache()
                    .getAttributes(_blobHandle, _engineParams);
            if (fileObjAttrResult.isSuccess()) {
                fObj = new FileObject(fileObjAttrResult.result());
            }
            else {
                throw new EngineException(fileObjAttrResult.error());
            }

            FileServicePerfCounters.lookupCallable_call.count(startTime);
            return fObj;
        }
    }

    /**
     * Loader for getChildInParent: fetches attributes by parent and name and returns the child's
     * oId. It also seeds the object cache, so the getObject call that follows normally hits.
     */
    public class ChildLookupCallable implements Callable<String> {

        String _parentOId;
        String _name;
        EngineParams _engineParams;

        public ChildLookupCallable(String parentOId, String name, EngineParams engineParams) {
            _parentOId = parentOId;
            _name = name;
            _engineParams = engineParams;
        }

        @Override
        public String call() throws Exception {

            PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
            FileObject fObj;
            Result<FileObjectAttributes> attrResult;

            CacheFactory.getInstance().getCacheStats().getLookup_misses().increment();
            attrResult = CacheFactory.getInstance().getObjectAttributeCache().getAttributesByParent(_parentOId, _name, _engineParams);
            if (!attrResult.isSuccess()) {
                _log.error("Error LookUp for {}/{}", _parentOId, _name);
                // The attribute layer's error travels inside the exception and is turned back into
                // a Result by getChildInParent.
                throw new EngineException(attrResult.error());
            }
            fObj = new FileObject(attrResult.result());

            // Adding in the fileobject cache as well as the key-value oid cache
            _fileObjectCache.put(fObj.getId(), fObj);
            _oIdCache.put(_parentOId + "," + _name, fObj.getId());

            FileServicePerfCounters.childLookupCallable_call.count(startTime);

            return fObj.getId();
        }
    }

    public class PathByHandleCallable implements Callable<String> {

        String _blobHandle;
        EngineParams _engineParams;

        public PathByHandleCallable(String blobHandle, EngineParams engineParams) {
            _blobHandle = blobHandle;
            _engineParams = engineParams;
        }

        @Override
        public String call() throws EngineException {

            PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
            // path will be <tenant>/<bucket><full path from root to file/directory>
            String path;
            Result<String> result;

            CacheFactory.getInstance().getCacheStats().getLookup_misses().increment();
            result = _engineParams.getClientAPIWrapper().GetPathByHandle(_engineParams.getTenant(), _engineParams.getBucket(),
                    _blobHandle, _engineParams.getCredential());
            if (result.error() == ObjectAccessException.Error.ERROR_OK) {
                // the root comes back as "/"; it maps to just <tenant>/<bucket>
                if (result.result().equals("/")) {
                    path = _engineParams.getTenant() + "/" + _engineParams.getBucket();
                } else {
                    // For example, tenant "t1", bucket "b1" and a returned path "/dir/f" give
                    // "t1/b1/dir/f".
                    path = _engineParams.getTenant() + "/" + _engineParams.getBucket() + result.result();
                }
                _log.debug("Path for oid:{} is {}", _blobHandle, path);
            } else {
                // A non-OK error becomes an EngineException, which getPath returns as the Result's
                // error. The perf counter below is then skipped.
                throw new EngineException(result.error());
            }
            FileServicePerfCounters.pathByHandleCallable_call.count(startTime);

            return path;
        }
    }
}
