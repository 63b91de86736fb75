/*
 * Lifecycle contract for daemons: start, stop, restart, status and an initialized flag.
 */
package com.emc.storageos.nfs.common.daemon;

public interface DaemonInterface {
	public void start() throws Exception;
	public void stop() throws Exception;
	public void restart() throws Exception;
	public void status() throws Exception;
	public boolean isInitialized();
}
