package com.emc.storageos.nfs.common.cache;

import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Replay cache keyed by the client's address and the RPC xid. A retransmitted request is answered
 * with the stored reply instead of being executed again.
 */
public class Nfs3RequestCache {
     /**
      * Entries expire after sitting idle for the configured timeout. Size and timeout are read
      * from FileServiceProperties when the instance is built.
      */
     Cache<Pair<SocketAddress, Integer>, Pair<RpcInfo, XDR>> _cache = CacheBuilder.newBuilder()
            .expireAfterAccess(FileServiceProperties.getIdempotencyCacheTimeoutMillis(), TimeUnit.MILLISECONDS)
            .maximumSize(FileServiceProperties.getIdempotencyCacheMaxSize())
            .build();

    ConcurrentHashMap<Pair<SocketAddress, Integer>, Integer> _inProgress = new ConcurrentHashMap<>();

    private static Pair<SocketAddress, Integer> key(RpcInfo info) {
        return new Pair<>(info.remoteAddress(), info.getXid());
    }

    /**
     * Returns false only to the one caller that first marks the client's xid. putIfAbsent settles
     * races so that exactly one caller proceeds.
     */
    public boolean inProgress(RpcInfo info) {
        Pair<SocketAddress, Integer> key = key(info);
        Integer req = _inProgress.get(key);
        if (req == null) {
            return _inProgress.putIfAbsent(key, info.getXid()) != null;
        }
        return true;
    }

    public XDR prehandle(RpcInfo info) {

        Pair<RpcInfo, XDR> pair = _cache.getIfPresent(key(info));
        if (pair == null) {
            return null;
        }

        return pair.getRight();
    }

    public void posthandle(RpcInfo info, XDR xdr) {
        // Only client xids marked by inProgress are cached. The reply is stored before the mark is
        // removed, so an overlapping retry finds one or the other.
        Pair<SocketAddress, Integer> key = key(info);
        if (_inProgress.get(key) == null) {
            return;
        }
        _cache.put(key, new Pair<RpcInfo, XDR>(info, xdr));
        _inProgress.remove(key);
    }
}
