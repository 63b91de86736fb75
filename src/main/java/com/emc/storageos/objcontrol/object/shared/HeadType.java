package com.emc.storageos.objcontrol.object.shared;

/**
 * The head (access protocol) a request comes through.
 */
public enum HeadType {
    S3,
    SWIFT,
    CAS,
    HDFS,
    NFS,
    INTERNAL;

    /**
     * The object API whose rules a bucket created through the head follows: the file heads (NFS,
     * HDFS) create S3 buckets, every other head its own kind.
     */
    public static HeadType getDefaultObjectApiForHead(HeadType head) {
        if (head == NFS || head == HDFS) {
            return S3;
        }
        return head;
    }
}
