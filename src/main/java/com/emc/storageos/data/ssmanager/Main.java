/*
 * Starts the service: it sets up logging, registers a JVM shutdown hook that stops logging, and
 * builds a Spring context from the XML file paths passed as arguments. It then starts the
 * SSManager bean named by SERVICE_BEAN; any startup exception logs the cause and exits with status
 * -1.
 */
package com.emc.storageos.data.ssmanager;

import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.netflix.blitz4j.LoggingConfiguration;

import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Main {

    public static final String SERVICE_BEAN = "storageServerManager";
    private static final ViprLogger log = ViprLoggerFactory.getLogger(Main.class);
    private static final long LOGGER_SHUTDOWN_WAIT_TIME = 10000;

    public static void main(String[] args) throws Exception {
        // 1. Configure the logging environment
        LoggingConfiguration logConfig = LoggingConfiguration.getInstance();
        logConfig.configure();
        // Registered before the context is built, so that System.exit(-1) on a failed start still
        // runs the hook.
        addShutdownHook();

        try {
            FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext(args);
            SSManager ssm = (SSManager) ctx.getBean(SERVICE_BEAN);
            ssm.start();
            log.info("Service successfully started {}", SERVICE_BEAN);
        } catch (Exception e) {
            log.error("Service {} failed to start, exit", SERVICE_BEAN, e);
            System.exit(-1);
        }
    }

    private static void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {

            public void run() {
                log.info("Shutting down logging {}", SERVICE_BEAN);
                LoggingConfiguration.getInstance().stop();
                try {
                    // Holds JVM exit for 10000 ms after logging stops; an interrupt ends the wait
                    // early.
                    Thread.sleep(LOGGER_SHUTDOWN_WAIT_TIME);
                } catch (InterruptedException e) {
                }
            }
        });
    }
}
