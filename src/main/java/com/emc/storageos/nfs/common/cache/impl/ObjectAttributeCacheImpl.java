/*
 * Caches NFS file attributes by object id in one Guava cache shared by every instance, bounded by
 * a configured size and expiring a configured time after each write. Lookups by handle go through
 * the cache and load misses with AttributeByHandleCallable. Lookups by parent handle and name, or
 * by path, always call the backend through their callables and then seed the cache under the
 * returned object id. Each public lookup turns failures into a Result carrying null and an error
 * code instead of throwing. Directory attributes stay cached only when directory attribute caching
 * is enabled.
 */
package com.emc.storageos.nfs.common.cache.impl;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.cache.ObjectAttributeCache;
import com.emc.storageos.nfs.common.engine.EngineException;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.EngineParams.CallPolicy;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.util.FileServicePerfCounters;
import com.emc.storageos.nfs.nfs3.handler.FileHelper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException.Error;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter.StartTime;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectAttributeCacheImpl implements ObjectAttributeCache {

	private static final Logger _log = LoggerFactory.getLogger(ObjectAttributeCacheImpl.class);

	/**
	 * Static, so all instances and threads read and write the same entries; the size bound and
	 * timeout are read once when the class loads, so later property changes do not resize or
	 * re-time it.
	 */
	private static Cache<String, FileObjectAttributes> _oIdAttrCache = CacheBuilder.newBuilder().
		        maximumSize(FileServiceProperties.getAttributeCacheMaxSize()).expireAfterWrite(
						FileServiceProperties.getCacheTimeoutMillis(), 
						TimeUnit.MILLISECONDS).build();

	@Override
	public Result<FileObjectAttributes> getAttributes(String objectId, final EngineParams engineParams) {
		StartTime startTime = new StartTime();
		// A null engineParams is handled like OnlyCache, and returning here also keeps the code
		// below from dereferencing it. A miss gives a Result with null attributes and
		// ERROR_INTERNAL, and the backend is never contacted.
		if (engineParams == null || engineParams.getCallPolicy() == CallPolicy.OnlyCache) {			
			//use only cache
			FileObjectAttributes attr = _oIdAttrCache.getIfPresent(objectId);
			if (attr == null) {
				return new Result<FileObjectAttributes>(attr, Error.ERROR_INTERNAL);
			}
			return new Result<FileObjectAttributes>(attr, Error.ERROR_OK);
		}
		// The loader only runs when get() finds no entry for the id.
		AttributeByHandleCallable ac = new AttributeByHandleCallable(objectId, engineParams);
		try {
			// Removing the entry first forces get() below to run the loader, so BypassCache always
			// fetches fresh attributes and then stores them again.
			if (engineParams.getCallPolicy() == CallPolicy.BypassCache) {
				_oIdAttrCache.invalidate(objectId);
			}
			FileObjectAttributes attr = _oIdAttrCache.get(objectId, ac);
			// get() has already stored a loaded directory, so with directory caching off it is
			// removed again. For example, two calls for the same directory both reach the backend,
			// while a file is served from the cache on the second call.
			if (attr.isDirectory() && (!FileServiceProperties.getEnableDirectoryAttributeCaching())) {
				_oIdAttrCache.invalidate(objectId);
			}
			if (_log.isDebugEnabled()) {
				_log.debug("oid:{} attr:{}", objectId, attr);
			}
			return new Result<FileObjectAttributes>(attr, Error.ERROR_OK);
		} catch (Exception e) {
			// Guava's cache wraps whatever the loader throws, so the engine error code is read
			// from the cause; any other failure maps to ERROR_INTERNAL.
			Throwable cause = e.getCause();
			if (cause instanceof EngineException) {
				_log.error("{} fetching attributes for {}",
						((EngineException)cause).getEngineError(), objectId);
				return new Result<FileObjectAttributes>(null, ((EngineException)cause).getEngineError());				
			}
			_log.error("{} fetching attributes for {}", e, objectId);
			return new Result<FileObjectAttributes>(null, Error.ERROR_INTERNAL);
		} finally {
			// Counted on every outcome, whether hit, miss or failure, while the miss counter is
			// only bumped inside the loader callables.
			CacheFactory.getInstance().getCacheStats()
				.getObjattr_total().increment();
			FileServicePerfCounters.getAttributes.count(startTime);
		}
	}

	
	@Override
	public Result<FileObjectAttributes> getAttributesByParent(String parentHandle,
			String fileName, final EngineParams engineParams) {
		StartTime startTime = new StartTime();
		AttributeByParentHandleCallable ac = new AttributeByParentHandleCallable(parentHandle, fileName, engineParams);
		try {
			// Called directly rather than through the cache, so a lookup by parent and name always
			// reaches the backend. The result is then cached under its own object id so later
			// getAttributes calls for that id can hit.
			FileObjectAttributes attr = ac.call();
            if (!attr.isDirectory() || FileServiceProperties.getEnableDirectoryAttributeCaching()) {
                _oIdAttrCache.put(attr.getOId(), attr);
            }
			if (_log.isDebugEnabled()) {
				_log.debug("oid:{} attr:{}", attr.getOId(), attr);
			}
			return new Result<FileObjectAttributes>(attr, Error.ERROR_OK);
		} catch (Exception e) {
			// There is no cache wrapping on this path, so an EngineException from call() is caught
			// as itself rather than as a cause.
			if (e instanceof EngineException) {
				_log.error("{} fetching attributes for {}/{}",
						((EngineException)e).getEngineError(), parentHandle, fileName);
				return new Result<FileObjectAttributes>(null, ((EngineException)e).getEngineError());
			}
			_log.error("{} fetching attributes for {}/{}", e, parentHandle, fileName);
			return new Result<FileObjectAttributes>(null, Error.ERROR_INTERNAL);							
		} finally {
			CacheFactory.getInstance().getCacheStats()
				.getObjattr_total().increment();
			FileServicePerfCounters.getAttributesByParent.count(startTime);
		}
	}

	@Override
	public Result<FileObjectAttributes> getAttributesByPath(String path, final EngineParams engineParams) {
		StartTime startTime = new StartTime();
		AttributeCallable ac = new AttributeCallable(path, engineParams);
		try {
			// Like the by-parent lookup this always calls the backend, but its finally block does
			// not bump the total-lookups counter.
			FileObjectAttributes attr = ac.call();
            if (!attr.isDirectory() || FileServiceProperties.getEnableDirectoryAttributeCaching()) {
                _oIdAttrCache.put(attr.getOId(), attr);
            }
			if (_log.isDebugEnabled()) {
				_log.debug("path:{} oid:{}", path, attr.getOId());
			}
			return new Result<FileObjectAttributes>(attr, Error.ERROR_OK);
		} catch (EngineException ee) {
			_log.error("{} fetching attributes for {}",
					ee.getEngineError(), path);
			return new Result<FileObjectAttributes>(null, ee.getEngineError());
		}
		catch (Exception e) {
			_log.error("{} fetching attributes for {}", e, path);
			return new Result<FileObjectAttributes>(null, Error.ERROR_INTERNAL);							
		} finally {
			FileServicePerfCounters.getAttributesByPath.count(startTime);
		}
	}

	@Override
	public void putAttributes(String objectId,
			FileObjectAttributes fileObjectAttributes) {
		// Overwrites any entry for the id and restarts its expiry, without the directory check
		// that the lookups apply.
		_oIdAttrCache.put(objectId, fileObjectAttributes);
	}

	@Override
	public void invalidateCache(String objectId) {
		_oIdAttrCache.invalidate(objectId);
        _log.debug("Invalidated attributes for {}", objectId);
	}
	
    /**
     * Cache loader for getAttributes: counts a miss, reads system metadata by handle using the
     * tenant and bucket from the params, and converts it to attributes.
     */
    public class AttributeByHandleCallable implements Callable<FileObjectAttributes> {

        String _blobHandle;
        EngineParams _engineParams;

        public AttributeByHandleCallable(String blobHandle,
                final EngineParams engineParams) {
            this._blobHandle = blobHandle;
            this._engineParams = engineParams;
        }

        @Override
        public FileObjectAttributes call() throws Exception {
        	StartTime startTime = new StartTime();
            //call not present in cache, get from DT
        	CacheFactory.getInstance().getCacheStats()
				.getObjattr_misses().increment();

            FileObjectAttributes fileObjectAttributes = null;

            Result<Map<String, String>> metadataResult = FileHelper.getSystemMetadataByHandle(
                    _engineParams.getClientAPIWrapper(), _engineParams.getTenant(), _engineParams.getBucket(),
                    _blobHandle, _engineParams.getCredential());
            // A conversion failure is only logged, so call() can return null after ERROR_OK. A
            // metadata error instead throws an EngineException carrying that code, which
            // getAttributes unwraps from the cache's exception.
            if (metadataResult.error() == Error.ERROR_OK) {
            	 try {
                     fileObjectAttributes = Nfs3Utils.convertToFileObjectAttributes(metadataResult.result());
                 } catch (Exception e) {
                     _log.error("Nfs3Utils.convertToFileObjectAttributes for oid {} :{}", _blobHandle, e);
                 }
                 // The timing counter is only recorded on the success branch.
                 FileServicePerfCounters.AttributeByHandleCallable_call.count(startTime);
                 return fileObjectAttributes;
            } else {
                _log.error("{} fetching attributes for oid:{}", metadataResult.error(), _blobHandle);
                throw new EngineException(metadataResult.error());
            }

        }
    }
	
	/**
	 * Loads attributes for the named entry under a parent handle; it counts a miss and handles
	 * errors the same way as AttributeByHandleCallable.
	 */
	public class AttributeByParentHandleCallable implements Callable<FileObjectAttributes> {
		String _parentHandle;
		String _fileName;
		EngineParams _engineParams;
		
		public AttributeByParentHandleCallable(String parentHandle, String fileName, final EngineParams engineParams) {
			this._parentHandle = parentHandle;
			this._fileName = fileName;
			this._engineParams = engineParams;
		}
		
		@Override
		public FileObjectAttributes call() throws Exception {
			StartTime startTime = new StartTime();
            //call not present in cache, get from DT
        	CacheFactory.getInstance().getCacheStats()
				.getObjattr_misses().increment();

            FileObjectAttributes fileObjectAttributes = null;
            Result<Map<String, String>> metadataResult = FileHelper.getSystemMetadataByParent(
                    _engineParams.getClientAPIWrapper(), _engineParams.getTenant(), _engineParams.getBucket(),
                    _parentHandle, _fileName, _engineParams.getCredential());
            if (metadataResult.error() == Error.ERROR_OK) {
                try {
                    fileObjectAttributes = Nfs3Utils.convertToFileObjectAttributes(metadataResult.result());
                } catch (Exception e) {
                    _log.error("Nfs3Utils.convertToFileObjectAttributes for oid {}/{} :{}", _parentHandle, _fileName, e);                    
                }
                FileServicePerfCounters.AttributeByParentHandleCallable_call.count(startTime);
                return fileObjectAttributes;
            } else {
                _log.error("{} fetching attributes for oid:{}/{}", metadataResult.error(), _parentHandle, _fileName);
                throw new EngineException(metadataResult.error());
            }

			
		}
	}
	
	/**
	 * Resolves a full NFS path: NfsPath splits it into namespace, bucket and object path, so the
	 * tenant and bucket in engineParams go unused. Unlike the other two callables it counts no
	 * miss and lets conversion exceptions propagate to getAttributesByPath.
	 */
	public class AttributeCallable implements Callable<FileObjectAttributes> {
		String path;
		EngineParams _engineParams;
		
		public AttributeCallable(String path, EngineParams engineParams) {
			this.path = path;
			this._engineParams = engineParams;
		}
		
		@Override
		public FileObjectAttributes call() throws Exception {
			StartTime startTime = new StartTime();
			//get attributes from DT
			NfsPath nfsPath = new NfsPath(path);

            Result<Map<String, String>> metadataResult = FileHelper.getSystemMetadata(
                    _engineParams.getClientAPIWrapper(), nfsPath.getNamespace(), nfsPath.getBucket(),
                    nfsPath.getPath(), _engineParams.getCredential());
            if (metadataResult.error() == Error.ERROR_OK) {
            	FileObjectAttributes fileObjectAttributes = Nfs3Utils.convertToFileObjectAttributes(metadataResult.result());
            	FileServicePerfCounters.AttributeCallable_call.count(startTime);
                return fileObjectAttributes;
            } else {
                _log.error("{} fetching attributes for {}", metadataResult.error(), path);
                throw new EngineException(metadataResult.error());
            }
		}
	}

}
