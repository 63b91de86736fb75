package com.emc.storageos.api.service.impl.resource;

/**
 * Checks of method arguments. A failed check is a programming error of the caller and is thrown
 * as IllegalArgumentException.
 */
public class ArgValidator {

    /**
     * @param message what is wrong, or the name of the argument; a format when args are given
     */
    public static void checkArgument(boolean valid, String message, Object... args) {
        if (!valid) {
            throw new IllegalArgumentException("invalid argument: "
                    + (args != null && args.length > 0 ? String.format(message, args) : message));
        }
    }
}
