package com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection;

import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;

/**
 * Interface to maintain a collection of {@link com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList}
 * referenced by a cookie verifier.
 */
public interface CookieVerfCollection {
    /**
     * Each cookie verifier names one listing and has its own CookieList of resumable cookies.
     */
    void addCookieList(long cookieVerf, CookieList cl);

    void removeCookieList(long cookieVerf);

    CookieList getCookieList(long cookieVerf);
}
