/*
 * Maps cookie values to Cookie objects in a Guava cache holding at most maxCookies entries,
 * evicting others once full.
 */
package com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.impl;

import com.emc.storageos.nfs.nfs3.handler.listdir.Cookie;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Google guava caching based implementation of {@link com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList}
 */
public class GCacheCookieList implements CookieList {
    Cache<Long, Cookie> cookies;

    public GCacheCookieList(int maxCookies) {
        cookies = CacheBuilder.newBuilder().maximumSize(maxCookies).build();
    }

    @Override
    public void addContinuationToken(long cookie, Cookie token) {
        // A second put with the same cookie replaces the earlier Cookie.
        cookies.put(cookie, token);
    }

    @Override
    public Cookie getContinuationToken(long cookie) {
        // Returns null for cookies never added or already evicted; nothing is loaded on a miss.
        return cookies.getIfPresent(cookie);
    }
}
