package com.emc.storageos.data.object.user;

import com.emc.storageos.data.object.password.Password;
import com.google.protobuf.ByteString;

/**
 * Builds and edits the protobuf user records.
 */
public final class UserGPBHandler {

    private UserGPBHandler() {
    }

    public static User.Password constructPassword(Password password) {
        return User.Password.newBuilder()
                .setType(password.getType())
                .setPasswd(ByteString.copyFrom(password.toBytes()))
                .build();
    }

    /**
     * A copy of the user with the password of the same type (compared ignoring case) replaced,
     * or added, and the given etag.
     */
    public static User.UserInfo setPasswordTo(User.UserInfo userInfo, User.Password password, String etag) {
        User.UserInfo.Builder builder = withoutPassword(userInfo, password.getType());
        builder.addPasswords(password);
        return withEtag(builder, etag).build();
    }

    /**
     * A copy of the user without the password of the given type (compared ignoring case), with the
     * given etag.
     */
    public static User.UserInfo deletePasswordFrom(User.UserInfo userInfo, String type, String etag) {
        return withEtag(withoutPassword(userInfo, type), etag).build();
    }

    private static User.UserInfo.Builder withoutPassword(User.UserInfo userInfo, String type) {
        User.UserInfo.Builder builder = userInfo.toBuilder().clearPasswords();
        for (User.Password existing : userInfo.getPasswordsList()) {
            if (!existing.getType().equalsIgnoreCase(type)) {
                builder.addPasswords(existing);
            }
        }
        return builder;
    }

    private static User.UserInfo.Builder withEtag(User.UserInfo.Builder builder, String etag) {
        return etag == null ? builder.clearEtag() : builder.setEtag(etag);
    }
}
