/*
 * Supplies object IDs by passing each new LocalUniqueId value through KeyHash.hashSHA256, and
 * getInstance returns one shared instance created when the class loads.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.objcontrol.object.shared.KeyHash;

/**
 * A concurrent version of AtmosObjectID factory wrapping <code>LocalUniqueId</code> class.
 */


public class ConcurrentAtmosObjectIDFactory implements ObjectUUIDFactory {

    private static ObjectUUIDFactory _instance= new ConcurrentAtmosObjectIDFactory();

    public static ObjectUUIDFactory getInstance(){
        return _instance;
    }

    @Override
    public String allocateNewObjectID() {
        // No fields are kept here, so each result depends only on the id that getNewId returns.
        return KeyHash.hashSHA256(LocalUniqueId.getNewId());
    }
}
