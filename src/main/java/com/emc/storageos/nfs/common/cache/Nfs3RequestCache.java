package com.emc.storageos.nfs.common.cache;

import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Replay cache keyed by RPC xid. A retransmitted request is answered with the stored reply instead
 * of being executed again.
 */
public class Nfs3RequestCache {
     /**
      * Entries expire after sitting idle for the configured timeout. Size and timeout are read
      * from FileServiceProperties when the instance is built.
      */
     Cache<Integer, Pair<RpcInfo, XDR>> _cache = CacheBuilder.newBuilder()
            .expireAfterAccess(FileServiceProperties.getIdempotencyCacheTimeoutMillis(), TimeUnit.MILLISECONDS)
            .maximumSize(FileServiceProperties.getIdempotencyCacheMaxSize())
            .build();

    ConcurrentHashMap<Integer, Integer> _inProgress = new ConcurrentHashMap<>();

    /**
     * Returns false only to the one caller that first marks the xid. putIfAbsent settles races so
     * that exactly one caller proceeds.
     */
    public boolean inProgress(RpcInfo info) {
        Integer req = _inProgress.get(info.getXid());
        if (req == null) {
            return _inProgress.putIfAbsent(info.getXid(), info.getXid()) != null;
        }
        return true;
    }

    public XDR prehandle(RpcInfo info) {

        Pair<RpcInfo, XDR> pair = _cache.getIfPresent(info.getXid());
        if (pair == null) {
            return null;
        }

        return pair.getRight();
    }

    public void posthandle(RpcInfo info, XDR xdr) {
        // Only xids marked by inProgress are cached. The reply is stored before the mark is
        // removed, so an overlapping retry finds one or the other.
        if (_inProgress.get(info.getXid()) == null) {
            return;
        }
        _cache.put(info.getXid(), new Pair<RpcInfo, XDR>(info, xdr));
        _inProgress.remove(info.getXid());
    }
}
