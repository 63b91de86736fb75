/*
 * Runs the status monitor daemon as a single shared instance, serving RpcProgramNsm1 on the TCP
 * and UDP servers it is given. start creates and starts it once, and getInstance fails until that
 * has succeeded.
 */
package com.emc.storageos.nfs.statd;

import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.daemon.BaseDaemon;
import com.emc.storageos.nfs.common.oncrpc.SimpleServer;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Statd extends BaseDaemon {

	private final static Logger _log = LoggerFactory.getLogger(Statd.class);
	private static Statd _instance;

	private Statd(TenantUserGroupMapper tenantUserGroupMapper, SimpleServer tcpServer, SimpleServer udpServer) {
		super(new RpcProgramNsm1(tenantUserGroupMapper), true, false, tcpServer, udpServer, true);
	}

	@Override
	public void start() throws Exception {
		super.start();
		// Marked initialized only after the base start returns without throwing.
		_isInitialized = true;
	}

	public static Statd getInstance() {
		if (_instance == null) {
			throw new IllegalStateException(
					"Statd instance is null. Statd.start must be called before getInstance");
		}
		return _instance;
	}

	public static Statd start(TenantUserGroupMapper tenantUserGroupMapper, SimpleServer tcpServer, SimpleServer udpServer)
			throws Exception {
		// A later call returns the first instance and ignores the new mapper and servers.
		if (_instance != null) {
			return _instance;
		}

		if (!FileServiceProperties.LockdProperties.getStartService()) {
			_log.warn("Lockd service configured not to start. So returning right away.");
			// Callers get null here, and _instance stays unset, so getInstance keeps throwing.
			return null;
		}
		
		Statd statd = new Statd(tenantUserGroupMapper, tcpServer, udpServer);
		statd.start();
		_log.info("Statd started successfully");
		// Stored only after a successful start, so a start that throws leaves no instance and can
		// be tried again.
		_instance = statd;
		return statd;
	}
}
