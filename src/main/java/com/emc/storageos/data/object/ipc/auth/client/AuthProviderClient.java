/*
 * Declares the operations on authentication provider records, keyed by provider id. The writes
 * (create, update, remove) take the acting user's credential and the reads take none; every method
 * declares ObjectControllerException.
 */
package com.emc.storageos.data.object.ipc.auth.client;

import com.emc.storageos.data.object.auth.AuthProvider.AuthProviderInfo;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.utils.Cred.Credential;

import java.util.List;

/**
 * Stores and reads authentication providers by id.
 */
public interface AuthProviderClient {

    AuthProviderInfo create(String providerId, AuthProviderInfo authProviderInfo, Credential user)
            throws ObjectControllerException;

    AuthProviderInfo get(String providerId) throws ObjectControllerException;

    void remove(String providerId, Credential user) throws ObjectControllerException;

    AuthProviderInfo update(AuthProviderInfo authProviderInfo, Credential user) throws ObjectControllerException;

    List<AuthProviderInfo> list() throws ObjectControllerException;

    /**
     * Gives the DirectoryKey (cos, table type, key hash and level) for a provider id.
     */
    DirectoryKey buildDirectoryKey(String providerId) throws ObjectControllerException;
}
