package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;

import java.net.URI;
import java.util.concurrent.TimeUnit;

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

    public int getNumDirectoriesPerCoS(URI cos, DirectoryType type) {
        return numDirectoriesPerCoS;
    }

    public long getLivenessMonitorTimeoutNanos() {
        return TimeUnit.SECONDS.toNanos(livenessMonitorTimeoutSecs);
    }

}
