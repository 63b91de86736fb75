package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.ipc.objectvarray.client.ObjectVarrayClient;
import com.emc.storageos.data.object.objectvarray.ObjectVarray.ObjectVirtualArray;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Settings of the directory tables: how many tables of each type a cos has, and how long an
 * owner may stay silent before it counts as gone.
 */
public class DirectoryOwnershipConfigHelper {

    @Value("#{objectProperties['object.NumDirectoriesPerCoS'] ?: 4}")
    private int numDirectoriesPerCoS = 4;

    @Value("#{objectProperties['object.LivenessMonitorTimeoutSecs'] ?: 60}")
    private long livenessMonitorTimeoutSecs = 60;

    @Autowired(required = false)
    private ObjectVarrayClient objectVarrayClient;

    public int getNumDirectoriesPerCoS(URI cos, DirectoryType type) {
        return numDirectoriesPerCoS;
    }

    /**
     * The ids of the virtual arrays provisioned in the system, or null when this process has no
     * view of them.
     */
    public List<String> getAllVirtualCoSIds() {
        if (objectVarrayClient == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (ObjectVirtualArray vArray : objectVarrayClient.list()) {
            ids.add(vArray.getId());
        }
        return ids;
    }

    public long getLivenessMonitorTimeoutNanos() {
        return TimeUnit.SECONDS.toNanos(livenessMonitorTimeoutSecs);
    }

}
