package com.emc.storageos.nfs.common.jmx;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates an RMI JMX connector server so that the MBeans that have
 * been registered in the MBeanServer for this JVM can be accessed remotely from
 * a JMX client such as Jconsole. The connector asks for no password, so the RMI
 * registry and the connector server listen on the configured hostname's address
 * alone (127.0.0.1 by default).
 * 
 */
public class JmxAgent {
    private static final Logger _log = LoggerFactory.getLogger(JmxAgent.class);

    private static final int DEFAULT_RMI_REGISTRY_PORT = 20000;
    private static final int DEFAULT_RMI_SERVER_PORT = 20001;

    private int _rmiRegistryPort;
    private int _rmiServerPort;
    private String _hostname;
    private boolean _startJmx = false;
    private static JmxAgent _instance;

    /**
     * private constructor to ensure it can't be instantiated from client code.
     * 
     */
    private JmxAgent() {
        _rmiRegistryPort = Integer.parseInt(System.getProperty("com.emc.storageos.management.jmxremote.port", Integer.toString(DEFAULT_RMI_REGISTRY_PORT)));
        _rmiServerPort = Integer.parseInt(System.getProperty("com.emc.storageos.management.jmxremote.serverport", Integer.toString(DEFAULT_RMI_SERVER_PORT)));
        _hostname = System.getProperty("com.emc.storageos.management.jmxremote.hostname", "127.0.0.1");
        _startJmx = Boolean.parseBoolean(System.getProperty("com.emc.storageos.management.jmxremote.startjmx", "false"));
    }

    /**
     * Creates an RMI JMX connector server so that the MBeans that have been
     * registered in the MBeanServer for this JVM can be accessed from JConsole
     * on a machine that reaches the configured hostname.
     */
    public static void start() throws Exception {

        if (null != _instance) {
            _log.info("JmxAgent already started");
            return;
        }

        _instance = new JmxAgent();

        if (!_instance._startJmx) {
            _log.info("JMX not configured to start, returning...");
            return;
        }

        // Ensure cryptographically strong random number generator used to choose
        // the object number
        // - see java.rmi.server.ObjID
        System.setProperty("java.rmi.server.randomIDs", "true");
        // The stubs handed to clients name the address the sockets below listen on
        System.setProperty("java.rmi.server.hostname", _instance._hostname);
        InetAddress address = InetAddress.getByName(_instance._hostname);
        RMIServerSocketFactory ssf = port -> new ServerSocket(port, 0, address);

        // Start an RMI registry on the configured hostname and registry port
        _log.info("Create RMI registry on port: {}", _instance._rmiRegistryPort);
        LocateRegistry.createRegistry(_instance._rmiRegistryPort, null, ssf);

        // Retrieve the platform's MBean server
        _log.info("Get the platform's MBean server");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // Initialize the environment map
        // - the connector server listens on the configured hostname alone
        _log.info("Initialize the environment map");
        HashMap<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);

        // Create an RMI connector server on the configured hostname and server port
        _log.info("Create an RMI connector server");
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://"
                + _instance._hostname + ":" + _instance._rmiServerPort + "/jndi/rmi://" + _instance._hostname + ":"
                + _instance._rmiRegistryPort + "/jmxrmi");

        _log.info("JMX service url is: {}", url.toString());
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);

        // Start the RMI connector server
        _log.info("Start the RMI connector server");
        cs.start();

    }
}
