/*
 * Keeps the object id copied from a FileObjectAttributes at construction and returns it from
 * getId.
 */
package com.emc.storageos.nfs.common.engine;

public class FileObject {
    String oId;
    String tenant;

    public FileObject(FileObjectAttributes fileObjectAttributes) {
        this.oId = fileObjectAttributes.getOId();
    }

    public String getId() {
        return oId;
    }
}
