package com.emc.storageos.objcontrol.object.shared;

import com.emc.storageos.data.object.utils.LocalUniqueId;

/**
 * The id of the request the current thread serves, so that every message sent on its behalf
 * carries the same id.
 */
public class RequestIdHelper {
    private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<>();

    /**
     * Starts a new request on this thread, with a new id.
     */
    public static void setRequestId() {
        REQUEST_ID.set(LocalUniqueId.getNewId());
    }

    /**
     * @return the id of the current request, or null when the thread serves none
     */
    public static String getRequestId() {
        return REQUEST_ID.get();
    }
}
