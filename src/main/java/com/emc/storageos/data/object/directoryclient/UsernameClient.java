/*
 * Resource client that adds nothing of its own; it only forwards the routing client, system varray
 * module and ownership map to ResourceClient.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.system.SystemVirtualArrayModule;

public class UsernameClient extends ResourceClient {
    public UsernameClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule,
                          DirectoryOwnershipRecordMap dtCache) {
        super(routingClient, sysVAModule, dtCache);
    }
}
