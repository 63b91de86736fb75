package com.emc.storageos.data.object.password;

/**
 * A typed user password. It is stored in the user record under the simple name of its class,
 * as the bytes of toBytes(). A subclass has a public constructor taking those bytes back, which
 * PasswordHelper.fromBytes uses.
 */
public abstract class Password {

    public abstract byte[] toBytes();

    public String getType() {
        return getClass().getSimpleName();
    }
}
