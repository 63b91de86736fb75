package com.emc.storageos.data.ssmanager.ssconfiguration;

import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.ssmanager.DeviceCreationHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The only purpose of this component is to provide single access point of
 * important components like DirectoryOwner for components involved in
 * re-allocation, historical configuration, etc.
 * 
 */
public class GlobalContext {

    /**
     * Both fields are injected by Spring, so the getters return null on an instance created
     * outside a Spring context.
     */
    @Autowired
    private DirectoryOwner _directoryOwner;

    @Autowired
    private DeviceCreationHelper _deviceCreationHelper;

    public DirectoryOwner getDirectoryOwner() {
        return _directoryOwner;
    }

    public DeviceCreationHelper getDeviceCreationHelper() {
        return _deviceCreationHelper;
    }

}
