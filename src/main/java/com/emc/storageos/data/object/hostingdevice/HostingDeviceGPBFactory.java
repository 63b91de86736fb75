/*
 * Assembles a HostingDeviceInfo message from loose device attributes in one call. Numeric, boolean
 * and enum values are always set; each string is set only when it is non-null, so callers may pass
 * null for any string attribute they do not know.
 */
package com.emc.storageos.data.object.hostingdevice;

import com.emc.storageos.data.object.hostingdevice.HostingDevice.DeviceState;
import com.emc.storageos.data.object.hostingdevice.HostingDevice.DeviceType;
import com.emc.storageos.data.object.hostingdevice.HostingDevice.HostingDeviceInfo;

/**
 * Builds the wire description of a hosting device (data store). A null string leaves its field
 * unset.
 */
public final class HostingDeviceGPBFactory {

    /**
     * No instances; the class is used only through its static method.
     */
    private HostingDeviceGPBFactory() {
    }

    public static HostingDeviceInfo constructHostingDeviceInfo(String deviceId, String vArray, String name,
            String description, DeviceType type, String fileShareId, String exportPoint, String exportUserMapping,
            String hostName, int lastInitializedDtLevel, DeviceState state, boolean readOnly, String fileVirtualPool,
            long creationTime, long size, long freeSpace, long usedSpace) {
        // These are set unconditionally, so a zero or false is written as an explicit value rather
        // than skipped.
        HostingDeviceInfo.Builder builder = HostingDeviceInfo.newBuilder()
                .setType(type)
                .setLastInitializedDtLevel(lastInitializedDtLevel)
                .setState(state)
                .setReadOnly(readOnly)
                .setCreationTime(creationTime)
                .setSize(size)
                .setFreeSpace(freeSpace)
                .setUsedSpace(usedSpace);
        // Null strings are skipped rather than passed to the setter, leaving the field at the
        // message's default.
        if (deviceId != null) {
            builder.setDeviceId(deviceId);
        }
        if (vArray != null) {
            builder.setVArray(vArray);
        }
        if (name != null) {
            builder.setName(name);
        }
        if (description != null) {
            builder.setDescription(description);
        }
        if (fileShareId != null) {
            builder.setFileShareId(fileShareId);
        }
        if (exportPoint != null) {
            builder.setExportPoint(exportPoint);
        }
        if (exportUserMapping != null) {
            builder.setExportUserMapping(exportUserMapping);
        }
        if (hostName != null) {
            builder.setHostName(hostName);
        }
        if (fileVirtualPool != null) {
            builder.setFileVirtualPool(fileVirtualPool);
        }
        // build() returns the message; the builder is local to this call.
        return builder.build();
    }
}
