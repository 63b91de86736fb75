package com.emc.storageos.nfs.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide handler of uncaught exceptions: it logs them. It does not stop the process,
 * since RPC errors of single requests are handed to it too.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger _log = LoggerFactory.getLogger(ExceptionHandler.class);

    private static final ExceptionHandler _instance = new ExceptionHandler();

    private ExceptionHandler() {
    }

    public static ExceptionHandler getInstance() {
        return _instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        _log.error("Uncaught exception in thread " + thread.getName(), e);
    }
}
