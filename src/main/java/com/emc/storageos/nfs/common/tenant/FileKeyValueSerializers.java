/*
 * Supplies protobuf serializers and deserializers for three file service record types
 * (TenantExportInfo, FileKeyValInfo and GSSContextExportInfo) for use with the key-value store.
 * Each serializer returns the message's toByteArray output, and each deserializer rebuilds the
 * message with parseFrom. Every deserializer maps null bytes to null. They differ on bytes that
 * fail to parse: the TenantExportInfo one throws, while the other two print the stack trace and
 * return null.
 */
package com.emc.storageos.nfs.common.tenant;

import com.emc.storageos.data.object.filesvc.FileSvc;
import com.emc.storageos.kv.KeyValueSerializers;
import com.google.protobuf.InvalidProtocolBufferException;

// This class has the serializer and deserializer for the file service db types

public class FileKeyValueSerializers {
    /**
     * Stateless, so one shared instance of each serves all callers.
     */
    public static TenantExportInfoSerializer TenantExportInfoSer = new TenantExportInfoSerializer();
    public static FileKeyValInfoSerializer FileKeyValInfoSer = new FileKeyValInfoSerializer();
    public static GSSContextExportInfoSerializer GSSContextExportInfoSer =
            new GSSContextExportInfoSerializer();

    /**
     * Each deserializer reverses the serializer of the same message type, since protobuf parseFrom
     * reads back what toByteArray wrote.
     */
    public static TenantExportInfoDeserializer TenantExportInfoDeser =
            new TenantExportInfoDeserializer();
    public static FileKeyValInfoDeserializer FileKeyValInfoDeser =
            new FileKeyValInfoDeserializer();
    public static GSSContextExportInfoDeserializer GSSContextExportInfoDeser =
            new GSSContextExportInfoDeserializer();

    /**
     * Absent bytes return null and bytes that fail protobuf parsing throw an IllegalStateException,
     * so callers can tell a missing value from a corrupt one.
     */
    public static class TenantExportInfoDeserializer
            implements KeyValueSerializers.Deserializer<FileSvc.TenantExportInfo> {
        @Override
        public FileSvc.TenantExportInfo deserialize(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            FileSvc.TenantExportInfo tenantExportInfoObj;
            try {
                tenantExportInfoObj = FileSvc.TenantExportInfo.parseFrom(bytes);
            } catch (InvalidProtocolBufferException e) {
                // The stack trace goes to standard error, not to a logger.
                e.printStackTrace();
                throw new IllegalStateException("Stored TenantExportInfo bytes could not be parsed", e);
            }
            return tenantExportInfoObj;
        }
    }

    /**
     * Unlike the TenantExportInfo deserializer, a parse failure here returns null, so callers get
     * the same null for missing bytes and corrupt bytes.
     */
    public static class FileKeyValInfoDeserializer
            implements KeyValueSerializers.Deserializer<FileSvc.FileKeyValInfo> {
        @Override
        public FileSvc.FileKeyValInfo deserialize(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            FileSvc.FileKeyValInfo fileKeyValInfoObj;
            try {
                fileKeyValInfoObj = FileSvc.FileKeyValInfo.parseFrom(bytes);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                // Returning null instead of throwing means a caller cannot tell a corrupt stored
                // value from an absent one.
                return null;
            }
            return fileKeyValInfoObj;
        }
    }

    /**
     * Follows the FileKeyValInfo rule: null for both absent and unparseable bytes, with the parse
     * error only printed to standard error.
     */
    public static class GSSContextExportInfoDeserializer
            implements KeyValueSerializers.Deserializer<FileSvc.GSSContextExportInfo> {
        @Override
        public FileSvc.GSSContextExportInfo deserialize(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            FileSvc.GSSContextExportInfo gSSContextExportInfoObj;
            try {
                gSSContextExportInfoObj = FileSvc.GSSContextExportInfo.parseFrom(bytes);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                return null;
            }
            return gSSContextExportInfoObj;
        }
    }

    /**
     * A null obj throws a NullPointerException; no null check is done here.
     */
    public static class TenantExportInfoSerializer
            implements KeyValueSerializers.Serializer<FileSvc.TenantExportInfo> {
        @Override
        public byte[] serialize(FileSvc.TenantExportInfo obj) {
            return obj.toByteArray();
        }
    }

    /**
     * Like the TenantExportInfo serializer, a null obj throws a NullPointerException.
     */
    public static class FileKeyValInfoSerializer
            implements KeyValueSerializers.Serializer<FileSvc.FileKeyValInfo> {
        @Override
        public byte[] serialize(FileSvc.FileKeyValInfo obj) {
            return obj.toByteArray();
        }
    }

    /**
     * An empty message still serializes, giving a zero-length array that parses back to an empty
     * message rather than being treated as null.
     */
    public static class GSSContextExportInfoSerializer
            implements KeyValueSerializers.Serializer<FileSvc.GSSContextExportInfo> {
        @Override
        public byte[] serialize(FileSvc.GSSContextExportInfo obj) {
            return obj.toByteArray();
        }
    }
}
