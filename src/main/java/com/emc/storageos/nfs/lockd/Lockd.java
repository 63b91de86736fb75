/*
 * Runs the NLM4 lock daemon as a single process-wide instance. The static start creates a
 * BlobEngineLockManager, wraps it in an RpcProgramNlm4 together with the tenant mapper, and builds
 * the daemon with ports and worker count from LockdProperties before starting it. getInstance
 * works only after a successful start, and removeLocksByHost forwards to the shared lock manager.
 */
package com.emc.storageos.nfs.lockd;

import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.daemon.BaseDaemon;
import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.nlm4.BlobEngineLockManager;
import com.emc.storageos.nfs.nlm4.LockManager;
import com.emc.storageos.nfs.nlm4.RpcProgramNlm4;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Lockd extends BaseDaemon {

    private static final Logger _log = LoggerFactory.getLogger(Lockd.class);
    /**
     * Set only after the daemon has started, and left null when configuration disables the
     * service.
     */
    private static Lockd _instance = null;
    /**
     * Static so that the same manager serves both the RPC program and removeLocksByHost.
     */
    private static LockManager _lockManager;

    private Lockd(RpcProgram rpcProgram) {
        super(rpcProgram,
                FileServiceProperties.LockdProperties.getEnableTcpPort(),
                FileServiceProperties.LockdProperties.getEnableUdpPort(),
                FileServiceProperties.LockdProperties.getTcpPort(),
                FileServiceProperties.LockdProperties.getUdpPort(),
                FileServiceProperties.LockdProperties.getWorkerThreadCount(),
                true);
    }

    @Override
    public void start() throws Exception {
        super.start();
        // Marked initialized only after super.start returns; if that throws, the flag stays unset.
        _isInitialized = true;
    }

    public void removeLocksByHost(String host, int state) {
        _lockManager.removeLocksByHost(host, state);
    }

    public static Lockd getInstance() {
        if (_instance == null) {
            throw new IllegalStateException(
                    "Lockd instance is null. Lockd.start " + "must be called before getInstance");
        }
        return _instance;
    }

    public static Lockd start(TenantUserGroupMapper tenantUserGroupMapper) throws Exception {
        // A repeated call returns the first daemon and ignores the new mapper.
        if (_instance != null) {
            return _instance;
        }
        if (!FileServiceProperties.LockdProperties.getStartService()) {
            _log.warn("Lockd service configured not to start. So " +
                    "returning right away.");
            return null;
        }

        _lockManager = new BlobEngineLockManager();
        Lockd lockd = new Lockd(new RpcProgramNlm4(tenantUserGroupMapper, _lockManager));
        lockd.start();
        _log.info("Lockd started successfully");
        _instance = lockd;
        return lockd;
    }


}
