// Stand-in for the platform's system-virtual-array module (a coordinator-backed setting): the
// virtual array that holds the system's own directory tables. It is the bean property
// "systemVirtualPool" when set; otherwise the first virtual array that gets a storage device
// becomes it (updateSysVAIfNeeded). Kept in memory.
package com.emc.storageos.data.system;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemVirtualArrayModule {
    private static final Logger _log = LoggerFactory.getLogger(SystemVirtualArrayModule.class);

    private volatile URI _systemVirtualPool;

    public void setSystemVirtualPool(String systemVirtualPool) {
        this._systemVirtualPool = URI.create(systemVirtualPool);
    }

    /**
     * Null until a system virtual array is known.
     */
    public URI getSystemVirtualPool() {
        return _systemVirtualPool;
    }

    public synchronized void updateSysVAIfNeeded(URI vArray) {
        if (_systemVirtualPool == null && vArray != null) {
            _systemVirtualPool = vArray;
            _log.info("System virtual array set to {}", vArray);
        }
    }
}
