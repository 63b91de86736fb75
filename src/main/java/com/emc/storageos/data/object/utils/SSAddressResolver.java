package com.emc.storageos.data.object.utils;

import java.util.Collections;
import java.util.Map;

/**
 * Finds the network address of a storage server by its id: the address set for that server, or
 * else the address of the node the servers run on. Both come from the settings.
 */
public class SSAddressResolver {
    private final String _nodeAddress;
    private final Map<String, String> _serverAddresses;

    public SSAddressResolver(String nodeAddress) {
        this(nodeAddress, Collections.<String, String>emptyMap());
    }

    public SSAddressResolver(String nodeAddress, Map<String, String> serverAddresses) {
        _nodeAddress = nodeAddress;
        _serverAddresses = serverAddresses;
    }

    public String getIpAddress(String ssId) {
        String address = _serverAddresses.get(ssId);
        return address != null ? address : _nodeAddress;
    }
}
