/*
 * Copies a credential's uid, mapped uid and groups into the protobuf message.
 */
package com.emc.storageos.data.object.utils;

/**
 * Converts a Credential to the message form that travels in requests.
 */
public class CredHelper {

    public static Cred.Credential toGPB(Credential credential) {
        // A null credential gives the empty message.
        if (credential == null) {
            return Cred.Credential.getDefaultInstance();
        }
        Cred.Credential.Builder builder = Cred.Credential.newBuilder();
        // Null fields are left unset because protobuf setters reject null.
        if (credential.getUid() != null) {
            builder.setUid(credential.getUid());
        }
        if (credential.getMappedUid() != null) {
            builder.setMappedUid(credential.getMappedUid());
        }
        // Groups are never null here, since Credential replaces a null set with an empty one.
        builder.addAllGroups(credential.getGroups());
        return builder.build();
    }
}
