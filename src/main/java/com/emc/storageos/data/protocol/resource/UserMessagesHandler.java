/*
 * Builds the object user request messages as stateless static factories. Every factory except the
 * list request sets the user name unconditionally. Namespace, etag, metadata, passwords and
 * credential are added only where a method takes them and they are non-null. Metadata and password
 * lists are appended in list order. The list and get-metadata requests carry no credential.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.user.User;
import com.emc.storageos.data.object.utils.Cred.Credential;

import java.util.List;

/**
 * Builds the object user resource requests. A user is named by its name and, when user names are
 * unique per namespace, its namespace. A null argument leaves its field unset.
 */
public final class UserMessagesHandler {

    private UserMessagesHandler() {
    }

    /**
     * A null metadata list or password list leaves that repeated field empty. A null namespace
     * leaves the user named by name alone.
     */
    public static UserMessages.CreateRequest constructCreateRequest(String userName, String namespace,
            List<User.Metadata> metadata, List<User.Password> passwords, Credential cred) {
        UserMessages.CreateRequest.Builder builder = UserMessages.CreateRequest.newBuilder().setUserName(userName);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (metadata != null) {
            builder.addAllMetadata(metadata);
        }
        if (passwords != null) {
            builder.addAllPasswords(passwords);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * Carries the name, plus the namespace and credential when they are given.
     */
    public static UserMessages.GetRequest constructGetRequest(String userName, String namespace, Credential cred) {
        UserMessages.GetRequest.Builder builder = UserMessages.GetRequest.newBuilder().setUserName(userName);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * The etag is optional. When it is null, the request carries no etag at all.
     */
    public static UserMessages.DeleteRequest constructDeleteRequest(String userName, String namespace, String etag,
            Credential cred) {
        UserMessages.DeleteRequest.Builder builder = UserMessages.DeleteRequest.newBuilder().setUserName(userName);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (etag != null) {
            builder.setEtag(etag);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * The password record is set unconditionally, so it must be non-null. The namespace, etag and
     * credential are optional.
     */
    public static UserMessages.SetPasswordRequest constructSetPasswordRequest(String userName, String namespace,
            String etag, User.Password password, Credential cred) {
        UserMessages.SetPasswordRequest.Builder builder = UserMessages.SetPasswordRequest.newBuilder()
                .setUserName(userName)
                .setPassword(password);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (etag != null) {
            builder.setEtag(etag);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * type is set unconditionally alongside the user name, so it must be non-null.
     */
    public static UserMessages.DeletePasswordRequest constructDeletePasswordRequest(String userName, String namespace,
            String etag, String type, Credential cred) {
        UserMessages.DeletePasswordRequest.Builder builder = UserMessages.DeletePasswordRequest.newBuilder()
                .setUserName(userName)
                .setType(type);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (etag != null) {
            builder.setEtag(etag);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * Unlike the other list requests, this one has no limit field. Only the namespace and token
     * are set, each when non-null.
     */
    public static UserMessages.ListRequest constructListRequest(String namespace, SchemaKey schemaToken) {
        UserMessages.ListRequest.Builder builder = UserMessages.ListRequest.newBuilder();
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (schemaToken != null) {
            builder.setSchemaToken(schemaToken);
        }
        return builder.build();
    }

    /**
     * Takes no credential, and the namespace is optional.
     */
    public static UserMessages.GetMetadataRequest constructGetMetadataRequest(String userName, String namespace) {
        UserMessages.GetMetadataRequest.Builder builder = UserMessages.GetMetadataRequest.newBuilder().setUserName(userName);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        return builder.build();
    }

    /**
     * The metadata list is appended in order. When it is null, the request carries no metadata
     * entries.
     */
    public static UserMessages.SetMetadataRequest constructSetMetadataRequest(String userName, String namespace,
            String etag, List<User.Metadata> metadata, Credential cred) {
        UserMessages.SetMetadataRequest.Builder builder = UserMessages.SetMetadataRequest.newBuilder().setUserName(userName);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (etag != null) {
            builder.setEtag(etag);
        }
        if (metadata != null) {
            builder.addAllMetadata(metadata);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * isLocked is boxed, so a null value leaves the lock field unset instead of sending false.
     */
    public static UserMessages.SetUserLockRequest constructSetUserLockRequest(String userName, String namespace,
            Boolean isLocked, Credential cred) {
        UserMessages.SetUserLockRequest.Builder builder = UserMessages.SetUserLockRequest.newBuilder().setUserName(userName);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (isLocked != null) {
            builder.setIsLocked(isLocked);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }
}
