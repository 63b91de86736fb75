package com.emc.storageos.data.object.utils;

import java.util.UUID;

/**
 * Ids for requests and new objects that no other call will get.
 */
public class LocalUniqueId {

    public static String getNewId() {
        return UUID.randomUUID().toString();
    }
}
