package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.coordinator.common.Configuration;
import com.emc.storageos.data.object.common.DirectoryScope;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;

import java.net.URI;

/**
 * Directory ids and owner addresses.
 *
 * A directory id names one directory table:
 * {@code urn:storageos:OwnershipInfo:<cos>_<type>_<number>_<level>:}, where cos is the virtual
 * pool or array (with its replication group when it is a virtual cos id), type a DirectoryType
 * name, number the table's number among the tables of that type of the cos, and level its level.
 * An owner address is {@code <ip>:<port>}.
 */
public class OwnershipUtil {
    private static final String DIRECTORY_ID_PREFIX = "urn:storageos:OwnershipInfo:";
    private static final char SEPARATOR = '_';

    /**
     * The coordinator configuration that records that the tables of a type, cos and level exist.
     */
    static final String CREATION_COMPLETION_KIND = "DirectoryTableCreation";
    static final String CREATION_COMPLETE = "complete";

    /**
     * This node's address; set from the settings when the transport is configured, before the
     * first request is sent.
     */
    public static volatile String nodeIp;

    private OwnershipUtil() {
    }

    public static URI getDirectoryId(URI cos, DirectoryType type, long number, int level) {
        return URI.create(DIRECTORY_ID_PREFIX + cos + SEPARATOR + type.name() + SEPARATOR + number + SEPARATOR + level + ":");
    }

    /**
     * The table that serves the key among numDirectories tables of its type: the key hash modulo
     * their number.
     */
    public static URI getDirectoryForKey(DirectoryKey key, int numDirectories) {
        return getDirectoryId(key.getCoS(), key.getType(), getDirectoryNumber(key.getKeyHash(), numDirectories), key.getLevel());
    }

    public static long getDirectoryNumber(long keyHash, int numDirectories) {
        return Math.floorMod(keyHash, (long) numDirectories);
    }

    public static int getLevelFromDirectoryId(String directoryId) {
        String body = body(directoryId);
        return Integer.parseInt(body.substring(body.lastIndexOf(SEPARATOR) + 1));
    }

    public static long getNumberFromDirectoryId(String directoryId) {
        String rest = withoutLevel(body(directoryId));
        return Long.parseLong(rest.substring(rest.lastIndexOf(SEPARATOR) + 1));
    }

    public static DirectoryType getDirectoryTypeFromDirectoryId(String directoryId) {
        String rest = withoutNumber(directoryId);
        for (DirectoryType type : DirectoryType.values()) {
            if (rest.endsWith(SEPARATOR + type.name())) {
                return type;
            }
        }
        throw new IllegalArgumentException("no directory type in directory id " + directoryId);
    }

    public static String getCoSFromDirectoryId(String directoryId) {
        String rest = withoutNumber(directoryId);
        DirectoryType type = getDirectoryTypeFromDirectoryId(directoryId);
        return rest.substring(0, rest.length() - type.name().length() - 1);
    }

    /**
     * The part of the id that names the cos and replication group: the cos of a virtual cos id
     * carries its replication group.
     */
    public static String getCosAndRgPartFromDirectoryId(String directoryId) {
        return getCoSFromDirectoryId(directoryId);
    }

    static String getCreationCompletionId(DirectoryType type, URI cos, int level, int epoch) {
        return type.name() + SEPARATOR + cos + SEPARATOR + level + SEPARATOR + epoch;
    }

    /**
     * True when the owner has recorded in the coordinator that it made the tables of the type of
     * the cos on the level.
     */
    public static boolean checkCreationCompletion(CoordinatorClient coordinator, DirectoryType type, URI cos, int level, int epoch) {
        Configuration config = coordinator.queryConfiguration(CREATION_COMPLETION_KIND, getCreationCompletionId(type, cos, level, epoch));
        return config != null && Boolean.parseBoolean(config.getConfig(CREATION_COMPLETE));
    }

    /**
     * Whether the tables of the type are kept per virtual array (the storage-server, resource,
     * event and metering tables) or per virtual array and replication group.
     */
    public static DirectoryScope getDirectoryScope(DirectoryType type) {
        switch (type) {
            case SS_DIRECTORY:
            case RESOURCE_DIRECTORY:
            case EVENT_DIRECTORY:
            case METERING_DIRECTORY:
            case METERING2_DIRECTORY:
                return DirectoryScope.COS;
            default:
                return DirectoryScope.COS_RG;
        }
    }

    public static String getOwnerIp(String ownerAddress) {
        return ownerAddress.substring(0, ownerAddress.lastIndexOf(':'));
    }

    public static int getOwnerPort(String ownerAddress) {
        return Integer.parseInt(ownerAddress.substring(ownerAddress.lastIndexOf(':') + 1));
    }

    public static String getOwnerAddress(String ip, int port) {
        return ip + ":" + port;
    }

    private static String body(String directoryId) {
        if (!directoryId.startsWith(DIRECTORY_ID_PREFIX) || !directoryId.endsWith(":")) {
            throw new IllegalArgumentException("not a directory id: " + directoryId);
        }
        return directoryId.substring(DIRECTORY_ID_PREFIX.length(), directoryId.length() - 1);
    }

    private static String withoutLevel(String body) {
        return body.substring(0, body.lastIndexOf(SEPARATOR));
    }

    private static String withoutNumber(String directoryId) {
        String rest = withoutLevel(body(directoryId));
        return rest.substring(0, rest.lastIndexOf(SEPARATOR));
    }
}
