package com.emc.storageos.data.object.impl.file.directoryTable;

/**
 * Keys of the file-system entries of the directory tables.
 */
public class DirectoryTableKey {

    private DirectoryTableKey() {
    }

    /**
     * The kinds of entry a file-system listing walks: the directories of a directory, its files,
     * and the locks of a file. The name is what a listing token starts with.
     */
    public enum KeyType {
        FSNS_DIR_ENTRY, FSNS_FILE_ENTRY, LOCK_LIST_ENTRY;

        /**
         * The type of the name, or null for a name of no type.
         */
        public static KeyType getTypeFromString(String name) {
            for (KeyType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
