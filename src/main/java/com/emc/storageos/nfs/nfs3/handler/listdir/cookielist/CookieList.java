package com.emc.storageos.nfs.nfs3.handler.listdir.cookielist;

import com.emc.storageos.nfs.nfs3.handler.listdir.Cookie;

/**
 * Interface to contain continuation tokens sent previously.
 */
public interface CookieList {
    /**
     * Keeps the state for each cookie handed to a client so a later request can resume the
     * listing.
     */
    void addContinuationToken(long cookie, Cookie cookieToken);

    Cookie getContinuationToken(long cookie);
}
