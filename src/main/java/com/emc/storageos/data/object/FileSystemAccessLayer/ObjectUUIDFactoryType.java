/*
 * Maps each id scheme to the singleton factory that allocates its object ids.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

public enum ObjectUUIDFactoryType {
    ATMOS, CONCURRENT_ATMOS, DEFAULT_FACTORY;

    public static ObjectUUIDFactory getUUIDFactory(ObjectUUIDFactoryType uuidType) {
        // DEFAULT_FACTORY and any unmatched value both get the default file access factory; a null
        // uuidType throws at the switch.
        switch (uuidType) {
            case ATMOS:
                return AtmosObjectIDFactory.getInstance();
            case CONCURRENT_ATMOS:
                return ConcurrentAtmosObjectIDFactory.getInstance();
            case DEFAULT_FACTORY:
                return DefaultFileAccessIDFactory.getInstance();
            default:
                return DefaultFileAccessIDFactory.getInstance();
        }
    }

}
