package com.emc.storageos.nfs.nfs3.handler.listdir.listdirfactory;

import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.CookieVerfCollection;

/**
 * The <code>ListDirFactory</code> Interface Defines method which can be used to create an instance of either
 * <code>CookieVerfCollection</code> or <code>CookieList</code>
 */
public interface ListDirFactory {

    /**
     * Create implementation specific <code>CookieVerfCollection</code> object
     */
    CookieVerfCollection createCookieVerfCollection();

    /**
     * Create implementation specific <code>CookieList</code> object
     */
    CookieList createCookieList();
}
