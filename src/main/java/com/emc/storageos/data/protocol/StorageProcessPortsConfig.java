package com.emc.storageos.data.protocol;

import org.springframework.beans.factory.annotation.Value;

/**
 * The ports the storage processes of a node listen on for directory-table requests, one per
 * process, and the two geo ports used towards other zones. Every value comes from objectProperties.
 */
public class StorageProcessPortsConfig {

    @Value("#{objectProperties['object.BlobPort']}")
    public int BlobPort;

    @Value("#{objectProperties['object.ResourcePort']}")
    public int ResourcePort;

    @Value("#{objectProperties['object.MeteringPort']}")
    public int MeteringPort;

    @Value("#{objectProperties['object.CmPort']}")
    public int CmPort;

    @Value("#{objectProperties['object.SsmPort']}")
    public int SsmPort;

    @Value("#{objectProperties['object.RmPort']}")
    public int RmPort;

    @Value("#{objectProperties['object.EventPort']}")
    public int EventPort;

    @Value("#{objectProperties['object.ProvisionPort']}")
    public int ProvisionPort;

    @Value("#{objectProperties['object.GeoDataPort']}")
    public int GeoDataPort;

    @Value("#{objectProperties['object.GeoCmdPort']}")
    public int GeoCmdPort;
}
