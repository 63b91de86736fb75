/*
 * Answers the NFSv3 NULL ping with one shared OK response, without reading the request, checking
 * access, touching any cache or recording statistics.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NULL3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;

import java.net.InetAddress;

public class NULL3Handler extends PROC3Handler {

    /**
     * A single response instance is built once and returned to every caller unchanged.
     */
    private static NULL3Response RESPONSE= new NULL3Response(Nfs3Status.NFS3_OK);

    /**
     * The statistics client is accepted but never used, so no hs counters are set up for this
     * handler.
     */
    public NULL3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory, ugMapper);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest,
                               SecurityHandler securityHandler,
                               InetAddress client) {

        return RESPONSE;
    }
}
