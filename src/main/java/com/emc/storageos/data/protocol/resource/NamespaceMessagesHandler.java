/*
 * Builds the namespace request messages as stateless static factories. Unlike the bucket
 * factories, these take a ready Credential message and set it only when it is non-null, with no
 * conversion. Create and update carry a whole NamespaceInfo, while get and delete name the
 * namespace by id. The user-namespace query sets only its non-null fields, so a call with every
 * argument null yields an empty request.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.object.namespace.Namespace.NamespaceInfo;
import com.emc.storageos.data.object.namespace.Namespace.UserMappingAttributes;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Cred.Credential;

import java.util.List;

/**
 * Builds the namespace resource requests. A null argument leaves its field unset.
 */
public final class NamespaceMessagesHandler {

    private NamespaceMessagesHandler() {
    }

    /**
     * The namespace record is always set, and the credential only when it is given.
     */
    public static NamespaceMessages.CreateRequest constructCreateRequest(NamespaceInfo namespaceInfo, Credential cred) {
        NamespaceMessages.CreateRequest.Builder builder = NamespaceMessages.CreateRequest.newBuilder()
                .setNamespaceInfo(namespaceInfo);
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * Carries only the namespace id and never a credential.
     */
    public static NamespaceMessages.GetRequest constructGetRequest(String namespaceId) {
        return NamespaceMessages.GetRequest.newBuilder().setNamespaceId(namespaceId).build();
    }

    /**
     * Asks which namespaces the user (with its groups and mapping attributes) belongs to, and
     * whether it administers them.
     */
    public static NamespaceMessages.UserNamespaceRequest constructGetUserNamespaceRequest(String username,
            List<String> groups, List<UserMappingAttributes> attributes, NamespaceInfo namespaceInfo) {
        // No field here is required. Groups and attributes are appended in list order, and a null
        // list or an empty list both leave the repeated field empty.
        NamespaceMessages.UserNamespaceRequest.Builder builder = NamespaceMessages.UserNamespaceRequest.newBuilder();
        if (username != null) {
            builder.setUsername(username);
        }
        if (groups != null) {
            builder.addAllGroups(groups);
        }
        if (attributes != null) {
            builder.addAllAttributes(attributes);
        }
        if (namespaceInfo != null) {
            builder.setNamespaceInfo(namespaceInfo);
        }
        return builder.build();
    }

    /**
     * gencount is carried as the string it arrives as and only when it is non-null. The credential
     * is likewise optional.
     */
    public static NamespaceMessages.DeleteRequest constructDeleteRequest(String namespaceId, String gencount, Credential cred) {
        NamespaceMessages.DeleteRequest.Builder builder = NamespaceMessages.DeleteRequest.newBuilder()
                .setNamespaceId(namespaceId);
        if (gencount != null) {
            builder.setGencount(gencount);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * Like create, this request sends the whole NamespaceInfo rather than individual changed
     * fields.
     */
    public static NamespaceMessages.UpdateRequest constructUpdateRequest(NamespaceInfo namespaceInfo, Credential cred) {
        NamespaceMessages.UpdateRequest.Builder builder = NamespaceMessages.UpdateRequest.newBuilder()
                .setNamespaceInfo(namespaceInfo);
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * The prefix here is a SchemaKey, not a string as in the bucket and file lists. limit is
     * always set.
     */
    public static NamespaceMessages.ListRequest constructListRequest(SchemaKey prefix, SchemaKey schemaToken, int limit) {
        NamespaceMessages.ListRequest.Builder builder = NamespaceMessages.ListRequest.newBuilder().setLimit(limit);
        if (prefix != null) {
            builder.setPrefix(prefix);
        }
        if (schemaToken != null) {
            builder.setSchemaToken(schemaToken);
        }
        return builder.build();
    }
}
