/*
 * Builds the protobuf requests to create, fetch, update, delete and list authentication providers.
 * Create and update carry the full provider info and delete only its id; each of these may attach
 * a credential, and delete may also add an etag. List requests select providers by key prefix, a
 * schema token and a limit.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.object.auth.AuthProvider.AuthProviderInfo;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Cred.Credential;

/**
 * Builds the authentication provider resource requests. A null credential, etag or key leaves its
 * field unset.
 */
public final class AuthProviderMessagesHandler {

    private AuthProviderMessagesHandler() {
    }

    public static AuthProviderMessages.CreateRequest constructCreateRequest(AuthProviderInfo providerInfo, Credential cred) {
        // providerInfo is required; a null here throws NullPointerException from the generated
        // setter, as it does in the update request.
        AuthProviderMessages.CreateRequest.Builder builder = AuthProviderMessages.CreateRequest.newBuilder()
                .setProviderInfo(providerInfo);
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    public static AuthProviderMessages.GetRequest constructGetRequest(String providerId) {
        return AuthProviderMessages.GetRequest.newBuilder().setProviderId(providerId).build();
    }

    public static AuthProviderMessages.DeleteRequest constructDeleteRequest(String providerId, String etag, Credential cred) {
        // Only the provider id is required; the etag and the credential are each added
        // independently of the other.
        AuthProviderMessages.DeleteRequest.Builder builder = AuthProviderMessages.DeleteRequest.newBuilder()
                .setProviderId(providerId);
        if (etag != null) {
            builder.setEtag(etag);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    public static AuthProviderMessages.UpdateRequest constructUpdateRequest(AuthProviderInfo providerInfo, Credential cred) {
        AuthProviderMessages.UpdateRequest.Builder builder = AuthProviderMessages.UpdateRequest.newBuilder()
                .setProviderInfo(providerInfo);
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    public static AuthProviderMessages.ListRequest constructListRequest(SchemaKey prefix, SchemaKey schemaToken, int limit) {
        // limit is a primitive and always written; prefix and token are message fields, set only
        // when given.
        AuthProviderMessages.ListRequest.Builder builder = AuthProviderMessages.ListRequest.newBuilder().setLimit(limit);
        if (prefix != null) {
            builder.setPrefix(prefix);
        }
        if (schemaToken != null) {
            builder.setSchemaToken(schemaToken);
        }
        return builder.build();
    }
}
