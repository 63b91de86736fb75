/*
 * Starts and stops the NFS file service. start brings up the communication server first and passes
 * its port to the statistics client and the directory owner. It then waits for zone state and
 * hands the key-value store, statistics client and blob API to static holders in the NFS layer.
 * Only after that does it start the portmapper, nfsd and lockd, in that order. stop shuts down the
 * database client, replication group observer, zone scanner, zone UUID manager and statistics
 * client.
 */
package com.emc.storageos.file.service.impl;

import com.emc.storageos.blobengine.util.BlobApiTester;
import com.emc.storageos.data.object.blob.client.BlobAPI;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryclient.FileKeyValueClient;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.db.client.DbClient;
import com.emc.storageos.file.service.FileService;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.nfs.common.rpcsec_gss.GSSStoreRTImpl;
import com.emc.storageos.nfs.common.rpcsec_gss.RPCGSSContextFactory;
import com.emc.storageos.nfs.common.tenant.DbBackedUserGroupMapLoader;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.lockd.Lockd;
import com.emc.storageos.nfs.nfs3.handler.ListDirectoryHelper;
import com.emc.storageos.nfs.nfsd.Nfsd;
import com.emc.storageos.nfs.portmap.Portmap;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FileServiceImpl implements FileService {
    private static final Logger _log = LoggerFactory.getLogger(FileServiceImpl.class);

    private Nfsd _nfsdServer;

    private Lockd _lockd;

    @Autowired
    private FileServiceProperties _fileServiceProperties;

    @Autowired
    private FileKeyValueClient _fileKeyValueClient;

    @Autowired
    private DbClient _dbClient;

    @Autowired
    private DirectoryOwner directoryOwner;

    @Autowired
    private CommunicationManager communicationManager;

    @Autowired
    private RepGroupObserver repGroupObserver;

    @Autowired
    private ZoneScanner zoneScanner;

    @Autowired
    private ZoneUUIDManager _zoneUUIDManager;

    @Autowired
    private StatisticClient statisticClient;

    @Autowired
    private KeyValueStore keyValueStore;

    @Autowired
    private BlobAPI blobApi;

    /**
     * Besides setting the instance field, this copies the properties into the static
     * FileServiceProperties holder. LookupCacheImpl and Nfs3RequestCache read their sizes and
     * timeouts from its static getters when their fields are built, so this must run before those
     * caches are created.
     */
    public void setFileServiceProperties(final FileServiceProperties props)
            throws IOException {
        _fileServiceProperties = props;
        FileServiceProperties.setFileServiceProperties(props);
    }

    @Override
    public void start() throws Exception {
        // The port returned here goes to both the statistics client and the directory owner, so
        // the server has to start before either of them.
        int port = communicationManager.startServer();
        _dbClient.start();
        _zoneUUIDManager.waitInitialized();
        statisticClient.start(port);
        directoryOwner.start(port);
        zoneScanner.waitInitialized();
        repGroupObserver.start();
        TenantUserGroupMapper.setUgMapLoader(DbBackedUserGroupMapLoader.create(keyValueStore));
        GSSStoreRTImpl.setKeyValueStore(keyValueStore);
        ExportsService.setKeyValueStore(keyValueStore);
        ListDirectoryHelper.setKeyValueStore(keyValueStore);
        // LookupCacheImpl increments counters through CacheFactory.getCacheStats, which returns
        // null until this call, so the stats are installed before the NFS servers start.
        CacheFactory.getInstance().initializeStats(statisticClient);
        ClientAPIWrapper wrapper = new ClientAPIWrapper();
        // The blob API is set statically on ClientAPIWrapper, but the stats go on this one
        // instance, which is also the instance handed to the tester.
        ClientAPIWrapper.initializeBlobApi(blobApi);
        wrapper.initializeStats(statisticClient);
        // The command-file tester of the client API runs on its own thread when its file is there.
        if (new File(BlobApiTester.COMMAND_FILE).exists()) {
            Thread tester = new Thread(new BlobApiTester(wrapper)::startTest, "BlobApiTester");
            // As a daemon thread, the tester does not keep the JVM running once the other threads
            // end.
            tester.setDaemon(true);
            tester.start();
        }
        // The programs register with the portmapper as they start.
        Portmap.start();
        _nfsdServer = Nfsd.start(statisticClient);
        RPCGSSContextFactory.getInstance().setGSSStore(GSSStoreRTImpl.getInstance());
        // Lockd gets the same TenantUserGroupMapper whose loader was installed from the key-value
        // store above.
        _lockd = Lockd.start(TenantUserGroupMapper.getInstance());
        _log.info("All Nfs Service Beans started.");
    }

    @Override
    public void stop() throws Exception {
        _dbClient.stop();
        repGroupObserver.stop();
        zoneScanner.stop();
        _zoneUUIDManager.shutdown();
        statisticClient.stop();
    }
}
