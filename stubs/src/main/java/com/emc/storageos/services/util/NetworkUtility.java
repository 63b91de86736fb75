// Stand-in for the platform's network helper. queryIpFromNetworkInterface gives the IPv4 address of
// the interface named by the system property "storageos.network.interface" or, when it is not
// set, of the first interface that is up and not loopback; the loopback address when there is
// none. Null when the named interface has no IPv4 address or the interfaces cannot be read.
package com.emc.storageos.services.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtility {

    public static final String INTERFACE_PROPERTY = "storageos.network.interface";

    public static byte[] queryIpFromNetworkInterface() {
        try {
            String name = System.getProperty(INTERFACE_PROPERTY);
            if (name != null) {
                NetworkInterface ni = NetworkInterface.getByName(name);
                return ni == null ? null : ipv4Of(ni);
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    byte[] ip = ipv4Of(ni);
                    if (ip != null) {
                        return ip;
                    }
                }
            }
            return InetAddress.getLoopbackAddress().getAddress();
        } catch (SocketException e) {
            return null;
        }
    }

    private static byte[] ipv4Of(NetworkInterface ni) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address) {
                return address.getAddress();
            }
        }
        return null;
    }
}
