// Stand-in for the platform's system-events log, where alerts that are not sent are written. Here
// it is the slf4j logger "SystemEvents"; fatal entries go to its error level marked "FATAL".
package com.emc.storageos.services.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertsLogger {

    private static final AlertsLogger _instance = new AlertsLogger();

    private final Logger _log = LoggerFactory.getLogger("SystemEvents");

    public static AlertsLogger getAlertsLogger() {
        return _instance;
    }

    public void fatal(Object message) {
        _log.error("FATAL {}", message);
    }

    public void error(Object message) {
        _log.error("{}", message);
    }

    public void warn(Object message) {
        _log.warn("{}", message);
    }
}
