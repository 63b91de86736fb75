/*
 * Starts and stops the storage-side Spring context used by the file-service tests, and hands its
 * beans to the static hooks of the NFS code. start builds the context from a test XML, brings its
 * services up in a fixed order and returns it. stop shuts the services down and closes the
 * context. wireNfs is called in between when the NFS programs are needed. The data directory and
 * the ports reach the XML as system properties, so they are set before the context is built.
 */
package com.emc.storageos.file.service;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.object.blob.client.BlobAPI;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.db.client.DbClient;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.nfs.common.rpcsec_gss.GSSStoreRTImpl;
import com.emc.storageos.nfs.common.rpcsec_gss.RPCGSSContextFactory;
import com.emc.storageos.nfs.common.tenant.DbBackedUserGroupMapLoader;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.nfs3.handler.ListDirectoryHelper;

/**
 * The file service's wiring (conf/fileservice.xml with the cluster's stand-ins) with its transport on a free port,
 * started as FileServiceImpl.start starts its storage side, without the NFS programs. For the tests of the libraries
 * that the file service joins.
 */
public final class FileServiceWiring {
    private FileServiceWiring() {
    }

    /**
     * The wiring on an empty data directory of its own.
     */
    public static FileSystemXmlApplicationContext start() throws Exception {
        // A new temporary directory on every call, so nothing from an earlier run is seen.
        return start(Files.createTempDirectory("fileservice-db"));
    }

    /**
     * The wiring on the data directory given (system property storageos.db.dir), with what an earlier start kept there.
     */
    public static FileSystemXmlApplicationContext start(Path dataDir) throws Exception {
        // Set before the context is built, which is when it is read; starting again with the same
        // directory reopens its data.
        System.setProperty("storageos.db.dir", dataDir.toString());
        // Binding port 0 gets two free ports from the system. The sockets close at the end of the
        // block so that the context can bind those ports, which are known to be free only at that
        // moment.
        try (ServerSocket free = new ServerSocket(0); ServerSocket geo = new ServerSocket(0)) {
            System.setProperty("blobapi.test.port", String.valueOf(free.getLocalPort()));
            System.setProperty("blobapi.test.geoport", String.valueOf(geo.getLocalPort()));
        }
        FileSystemXmlApplicationContext ctx =
                new FileSystemXmlApplicationContext("classpath:com/emc/storageos/data/object/blob/client/blobapi-test.xml");
        // The port the transport actually listens on is handed to the statistics client and the
        // directory owner below.
        int port = ctx.getBean(CommunicationManager.class).startServer();
        ctx.getBean(DbClient.class).start();
        // The starts and waits run in this fixed order, and start returns only after both waits
        // have finished.
        ctx.getBean(ZoneUUIDManager.class).waitInitialized();
        ctx.getBean(StatisticClient.class).start(port);
        ctx.getBean(DirectoryOwner.class).start(port);
        ctx.getBean(ZoneScanner.class).waitInitialized();
        ctx.getBean(RepGroupObserver.class).start();
        return ctx;
    }

    /**
     * What FileServiceImpl.start hands the NFS programs, without binding their ports.
     */
    public static void wireNfs(FileSystemXmlApplicationContext ctx) {
        // Every setter below is static, so the NFS code uses the context most recently passed
        // here.
        KeyValueStore keyValueStore = ctx.getBean(KeyValueStore.class);
        StatisticClient statisticClient = ctx.getBean(StatisticClient.class);
        TenantUserGroupMapper.setUgMapLoader(DbBackedUserGroupMapLoader.create(keyValueStore));
        GSSStoreRTImpl.setKeyValueStore(keyValueStore);
        ExportsService.setKeyValueStore(keyValueStore);
        ListDirectoryHelper.setKeyValueStore(keyValueStore);
        CacheFactory.getInstance().initializeStats(statisticClient);
        ClientAPIWrapper.initializeBlobApi(ctx.getBean(BlobAPI.class));
        new ClientAPIWrapper().initializeStats(statisticClient);
        // The GSS store is taken from GSSStoreRTImpl after its key-value store has been set just
        // above.
        RPCGSSContextFactory.getInstance().setGSSStore(GSSStoreRTImpl.getInstance());
    }

    public static void stop(FileSystemXmlApplicationContext ctx) {
        // Null is allowed so callers can stop a context that failed to start or was already
        // cleared.
        if (ctx != null) {
            // Services are stopped roughly in reverse of their start, with the database client
            // last before the context is closed.
            ctx.getBean(RepGroupObserver.class).stop();
            ctx.getBean(ZoneScanner.class).stop();
            ctx.getBean(ZoneUUIDManager.class).shutdown();
            ctx.getBean(StatisticClient.class).stop();
            ctx.getBean(DbClient.class).stop();
            ctx.close();
        }
    }
}
