/*
 * Process entry point. It installs a default uncaught-exception handler, starts the JMX agent,
 * builds a Spring context from the XML file paths in args and starts the "fileService" bean. If
 * any exception is thrown on the way, the context is closed, the handler is given a
 * RuntimeException for the main thread and the JVM exits with status 1.
 */
package com.emc.storageos.file.service.impl;

import com.emc.storageos.file.service.FileService;
import com.emc.storageos.nfs.common.jmx.JmxAgent;
import com.emc.storageos.nfs.common.util.ExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Main {
    public static final Logger _log = LoggerFactory
            .getLogger(Main.class);

    private static final String SERVICE_BEAN = "fileService";

    public static void main(final String[] args) throws Exception {

        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.getInstance());

        JmxAgent.start();

        boolean isInitComplete = false;
        FileSystemXmlApplicationContext ctx = null;
        try {
            ctx = new FileSystemXmlApplicationContext(
                    args);
            ctx.setConfigLocations(args);
            FileService fileService = (FileService) ctx.getBean(SERVICE_BEAN);
            fileService.start();
            isInitComplete = true;
        } catch (Exception e) {
            _log.error("Error Starting File Service : ", e);
            // The return does not skip the finally block, which still closes the context and
            // exits.
            return;
        } finally {
            if (!isInitComplete) {
                if (ctx != null) {
                    ctx.close();
                }
                ExceptionHandler.getInstance().uncaughtException(
                        Thread.currentThread(), new RuntimeException());
                System.exit(1);
            }
        }
    }
}
