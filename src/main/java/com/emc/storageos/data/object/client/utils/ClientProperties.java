package com.emc.storageos.data.object.client.utils;

import org.springframework.beans.factory.annotation.Value;

/**
 * Settings of the data client: how large one write to storage may be, how large a single request
 * may make an object, and how large an object record may grow before the rest of it spills over
 * into the repository.
 */
public class ClientProperties {

    /**
     * 1 MiB per write by default.
     */
    @Value("#{objectProperties['object.MaxSizePerWrite'] ?: 1048576}")
    private int maxSizePerWrite = 1048576;

    /**
     * 5 GiB by default.
     */
    @Value("#{objectProperties['object.MaxObjectSizeFromSingleRequest'] ?: 5368709120L}")
    private long maxObjectSizeFromSingleRequest = 5L * 1024 * 1024 * 1024;

    /**
     * 32 KiB by default.
     */
    @Value("#{objectProperties['object.ObjectRecordMaxSizeForSpillover'] ?: 32768}")
    private int objectRecordMaxSizeForSpillover = 32768;

    public int getMaxSizePerWrite() {
        return maxSizePerWrite;
    }

    public long getMaxObjectSizeFromSingleRequest() {
        return maxObjectSizeFromSingleRequest;
    }

    public int getObjectRecordMaxSizeForSpillover() {
        return objectRecordMaxSizeForSpillover;
    }
}
