package com.emc.storageos.data.object.password;

import java.lang.reflect.InvocationTargetException;

public final class PasswordHelper {

    private PasswordHelper() {
    }

    /**
     * Rebuilds a password of the given type from the bytes it was stored as, through the type's
     * public constructor taking a byte array.
     */
    public static <P extends Password> P fromBytes(Class<P> type, byte[] bytes) throws PasswordException {
        if (type == null || bytes == null) {
            throw new PasswordException("password type and bytes are required");
        }
        try {
            return type.getConstructor(byte[].class).newInstance((Object) bytes);
        } catch (InvocationTargetException e) {
            throw new PasswordException("invalid stored password of type " + type.getSimpleName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new PasswordException("password type " + type.getName() + " has no public (byte[]) constructor", e);
        }
    }
}
