/*
 * Bundles the inputs for an engine call. The credential and client API wrapper are fixed by the
 * constructor, while tenant, bucket, path and call policy are set afterwards through chaining
 * methods. Anything never set stays null.
 */
package com.emc.storageos.nfs.common.engine;

import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;

public class EngineParams {

    Credential _credential;
    ClientAPIWrapper _clientAPIWrapper;

    String _tenant;
    String _bucket;
    String _path;

    CallPolicy _callPolicy;

    public EngineParams(Credential credential, ClientAPIWrapper clientAPIWrapper) {
        _credential = credential;
        _clientAPIWrapper = clientAPIWrapper;
    }

    public Credential getCredential() {
        return _credential;
    }

    public ClientAPIWrapper getClientAPIWrapper() {
        return _clientAPIWrapper;
    }

    public String getTenant() {
        return _tenant;
    }

    public String getBucket() {
        return _bucket;
    }

    public String getPath() {
        return _path;
    }

    /**
     * Each chaining setter changes this instance and returns it, so an EngineParams shared between
     * calls sees every change made through any reference.
     */
    public EngineParams tenant(String tenant) {
        _tenant = tenant;
        return this;
    }

    public EngineParams bucket(String bucket) {
        _bucket = bucket;
        return this;
    }

    public EngineParams path(String path) {
        _path = path;
        return this;
    }

    public EngineParams callPolicy(CallPolicy callPolicy) {
        _callPolicy = callPolicy;
        return this;
    }

    public CallPolicy getCallPolicy() {
        return _callPolicy;
    }

    /**
     * No default policy is assigned here, so getCallPolicy returns null until callPolicy is
     * called.
     */
    public enum CallPolicy {
        OnlyCache,      // only check the cache
        BypassCache,    // bypass the cache, always call remote service
        Regular         // first check the cache, call remote service if not found
    }
}
