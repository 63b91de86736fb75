/*
 * Holds process-wide PerformanceCounter instances as public static final fields. Each is
 * constructed from a "Class.method"-style label string and is shared by every piece of code that
 * references the field. A separate map, keyed by NFSPROC3 procedure, holds one counter per listed
 * NFS version 3 procedure and is filled once during class initialization. The fields are grouped
 * by label prefix: RPC dispatch and stream reading, lookup and attribute caches with their
 * callables, the asynchronous write path and its batcher, and the ClientAPIWrapper calls for
 * buckets, blobs, directories, symlinks, metadata and ACLs.
 */
package com.emc.storageos.nfs.common.util;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant.NFSPROC3;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so each counter is created when the class is first initialized. Renaming
 * a field changes what callers must reference, while changing a label string changes only the text
 * the counter is constructed with.
 */
public class FileServicePerfCounters {

    public static final PerformanceCounter channelRead = new PerformanceCounter("RpcDispatcher.channelRead");
    /**
     * The field name and the label differ here: the field is _getByteArrayFromStreamingOutput, but
     * the counter is built with the StreamHelper label. Searching the code for one will not find
     * the other.
     */
    public static final PerformanceCounter _getByteArrayFromStreamingOutput = new PerformanceCounter("StreamHelper.ClientApi_ReadBlobStream");
    
    /**
     * Three counters labelled with LookupCacheImpl methods, followed by three labelled with the
     * matching callables' call methods.
     */
    public static final PerformanceCounter getChildInParent = new PerformanceCounter("LookupCacheImpl.getChildInParent");
    public static final PerformanceCounter getObject = new PerformanceCounter("LookupCacheImpl.getObject");
    public static final PerformanceCounter getPath = new PerformanceCounter("LookupCacheImpl.getPath");
    
    public static final PerformanceCounter lookupCallable_call = new PerformanceCounter("LookupCallable.call");
    public static final PerformanceCounter childLookupCallable_call = new PerformanceCounter("ChildLookupCallable.call");
    public static final PerformanceCounter pathByHandleCallable_call = new PerformanceCounter("PathByHandleCallable.call");
    
    /**
     * The three AttributeCallable fields below start with a capital letter, unlike most fields in
     * this class, so references must use that exact spelling.
     */
    public static final PerformanceCounter getAttributes = new PerformanceCounter("ObjectAttributeCacheImpl.getAttributes");
    public static final PerformanceCounter getAttributesByParent = new PerformanceCounter("ObjectAttributeCacheImpl.getAttributesByParent");
    public static final PerformanceCounter getAttributesByPath = new PerformanceCounter("ObjectAttributeCacheImpl.getAttributesByPath");
    
    public static final PerformanceCounter AttributeCallable_call = new PerformanceCounter("AttributeCallable.call");
    public static final PerformanceCounter AttributeByHandleCallable_call = new PerformanceCounter("AttributeByHandleCallable.call");
    public static final PerformanceCounter AttributeByParentHandleCallable_call = new PerformanceCounter("AttributeByParentHandleCallable.call");

    /**
     * The field named run is the counter labelled AsyncWriteManager.run; its short field name
     * carries no class prefix of its own.
     */
    public static final PerformanceCounter run = new PerformanceCounter("AsyncWriteManager.run");
    public static final PerformanceCounter writeQueueWaitTime = new PerformanceCounter("AsyncWriteManager.writeQueueWaitTime");
    /**
     * Unlike the single-argument counters, this one and the next are constructed with a
     * one-element String array as a second argument, holding queueSize and byteSize respectively.
     */
    public static final PerformanceCounter writeQueueLength = new PerformanceCounter("AsyncWriteManager.writeQueueLength", new String[] { "queueSize" });
    public static final PerformanceCounter pendingWriteTasksTotalByteSize = new PerformanceCounter("AsyncWriteManager.pendingWriteTasksTotalByteSize", new String[] { "byteSize" });
    public static final PerformanceCounter write = new PerformanceCounter("AsyncWriteManager.write");

    /**
     * Built with two extra labels in the order batchSize, then writeSize. Reordering this array
     * changes which position each name occupies when the counter is constructed.
     */
    public static final PerformanceCounter writeBatcher = new PerformanceCounter("FileWriteTasksBatcher.scheduleBatchedWriteTasks", new String[] { "batchSize", "writeSize" });
    public static final PerformanceCounter writeBatcherRejectedExecutionException = new PerformanceCounter("FileWriteTasksBatcher.rejectedExecution");

    /**
     * Label casing is not uniform across this class (CreateBucket here, createBlob below), so a
     * label must be copied exactly rather than derived from its field name.
     */
    public static final PerformanceCounter createBucket = new PerformanceCounter("ClientAPIWrapper.CreateBucket");
    public static final PerformanceCounter getBucket = new PerformanceCounter("ClientAPIWrapper.GetBucket");
    public static final PerformanceCounter deleteBucket = new PerformanceCounter("ClientAPIWrapper.DeleteBucket");
    public static final PerformanceCounter listBuckets = new PerformanceCounter("ClientAPIWrapper.ListBuckets");

    /**
     * Blob counters come in path and ByHandle pairs, for example createBlob and
     * createBlobByHandle. Each member of a pair is a separate counter with its own label.
     */
    public static final PerformanceCounter createBlob = new PerformanceCounter("ClientAPIWrapper.createBlob");
    public static final PerformanceCounter createBlobByHandle = new PerformanceCounter("ClientAPIWrapper.createBlobByHandle");
    public static final PerformanceCounter writeBlob = new PerformanceCounter("ClientAPIWrapper.writeBlob");
    public static final PerformanceCounter writeBlobByHandle = new PerformanceCounter("ClientAPIWrapper.writeBlobByHandle");
    public static final PerformanceCounter truncateBlob = new PerformanceCounter("ClientAPIWrapper.truncateBlob");
    public static final PerformanceCounter readBlobByHandle = new PerformanceCounter("ClientAPIWrapper.readBlobByHandle");
    public static final PerformanceCounter getBlobHandle = new PerformanceCounter("ClientAPIWrapper.GetBlobHandle");
    public static final PerformanceCounter readBlob = new PerformanceCounter("ClientAPIWrapper.readBlob");
    public static final PerformanceCounter getPathByHandle = new PerformanceCounter("ClientAPIWrapper.GetPathByHandle");
    public static final PerformanceCounter deleteBlob = new PerformanceCounter("ClientAPIWrapper.DeleteBlob");
    public static final PerformanceCounter getBlobLocation = new PerformanceCounter("ClientAPIWrapper.getBlobLocation");
    public static final PerformanceCounter rename = new PerformanceCounter("ClientAPIWrapper.Rename");
    
    /**
     * listDirectory and listDirectoryPlus are distinct counters with distinct labels.
     */
    public static final PerformanceCounter createDirectory = new PerformanceCounter("ClientAPIWrapper.CreateDirectory");
    public static final PerformanceCounter deleteDirectory = new PerformanceCounter("ClientAPIWrapper.DeleteDirectory");
    public static final PerformanceCounter listDirectory = new PerformanceCounter("ClientAPIWrapper.ListDirectory");
    public static final PerformanceCounter listDirectoryPlus = new PerformanceCounter("ClientAPIWrapper.ListDirectoryPlus");
    
    public static final PerformanceCounter createSymlink = new PerformanceCounter("ClientAPIWrapper.CreateSymlink");
    public static final PerformanceCounter deleteSymlink = new PerformanceCounter("ClientAPIWrapper.DeleteSymlink");
    
    /**
     * Metadata counters cover user, bucket head, namespace head, system and stat metadata. The
     * ByHandle and ByParent forms of system metadata each have a counter separate from the plain
     * form.
     */
    public static final PerformanceCounter getUserMetadata = new PerformanceCounter("ClientAPIWrapper.GetUserMetadata");
    public static final PerformanceCounter getBucketHeadMetadata = new PerformanceCounter("ClientAPIWrapper.GetBucketHeadMetadata");
    public static final PerformanceCounter setBucketHeadMetadata = new PerformanceCounter("ClientAPIWrapper.SetBucketHeadMetadata");
    public static final PerformanceCounter getNamespaceHeadMetadata = new PerformanceCounter("ClientAPIWrapper.GetNamespaceHeadMetadata");
    public static final PerformanceCounter setNamespaceHeadMetadata = new PerformanceCounter("ClientAPIWrapper.SetNamespaceHeadMetadata");
    public static final PerformanceCounter getAllUserMetadata = new PerformanceCounter("ClientAPIWrapper.GetAllUserMetadata");
    public static final PerformanceCounter setUserMetadata = new PerformanceCounter("ClientAPIWrapper.SetUserMetadata");
    public static final PerformanceCounter getSystemMetadata = new PerformanceCounter("ClientAPIWrapper.GetSystemMetadata");
    public static final PerformanceCounter getSystemMetadataWithFakeSMD = new PerformanceCounter("ClientAPIWrapper.GetSystemMetadataWithFakeSMD");
    public static final PerformanceCounter getSystemMetadataByHandle = new PerformanceCounter("ClientAPIWrapper.GetSystemMetadataByHandle");
    public static final PerformanceCounter getSystemMetadataByParent = new PerformanceCounter("ClientAPIWrapper.GetSystemMetadataByParent");
    public static final PerformanceCounter setSystemMetadata = new PerformanceCounter("ClientAPIWrapper.SetSystemMetadata");
    public static final PerformanceCounter deleteUserMetadata = new PerformanceCounter("ClientAPIWrapper.DeleteUserMetadata");;
    public static final PerformanceCounter getStatMetadata = new PerformanceCounter("ClientAPIWrapper.GetStatMetadata");
    public static final PerformanceCounter getLinkStat = new PerformanceCounter("ClientAPIWrapper.GetLinkStat");
    public static final PerformanceCounter getLinkStatByHandle = new PerformanceCounter("ClientAPIWrapper.GetLinkStatByHandle");
    /**
     * ACL get and set each have a path form and a ByHandle form, giving four counters in all.
     */
    public static final PerformanceCounter getAcl = new PerformanceCounter("ClientAPIWrapper.GetAcl");
    public static final PerformanceCounter getAclByHandle = new PerformanceCounter("ClientAPIWrapper.GetAclByHandle");
    public static final PerformanceCounter setAcl = new PerformanceCounter("ClientAPIWrapper.SetAcl");
    public static final PerformanceCounter setAclByHandle = new PerformanceCounter("ClientAPIWrapper.SetAclByHandle");
 
    // HEAD
    public static final PerformanceCounter GetHeadSystemMetadata = new PerformanceCounter("ClientAPIWrapper.GetHeadSystemMetadata");
    /**
     * In the HEAD group, the first field, GetHeadSystemMetadata, starts with a capital letter,
     * while this field and the two after it start lowercase.
     */
    public static final PerformanceCounter getAllHeadSystemMetadata = new PerformanceCounter("ClientAPIWrapper.GetAllHeadSystemMetadata");
    public static final PerformanceCounter setHeadSystemMetadata = new PerformanceCounter("ClientAPIWrapper.SetHeadSystemMetadata");
    public static final PerformanceCounter deleteHeadSystemMetadata = new PerformanceCounter("ClientAPIWrapper.DeleteHeadSystemMetadata");


    /**
     * Declared before the static block so that it already holds an empty HashMap when the block's
     * puts run, because static initializers execute in textual order. A procedure with no entry
     * gives null from get, so a lookup by procedure can return null.
     */
    public static final Map<NFSPROC3, PerformanceCounter> _perfCountersMap = new HashMap<NFSPROC3, PerformanceCounter>();

    static {
        // There are twenty-one entries, one per distinct procedure, and each gets a new counter
        // labelled with its handler name. Putting the same procedure twice would replace the
        // earlier counter, since HashMap.put overwrites an existing value.
        _perfCountersMap.put(NFSPROC3.ACCESS, new PerformanceCounter("ACCESS3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.FSINFO, new PerformanceCounter("FSINFO3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.GETATTR, new PerformanceCounter("GETATTR3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.LOOKUP, new PerformanceCounter("LOOKUP3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.NULL, new PerformanceCounter("NULL3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.PATHCONF, new PerformanceCounter("PATHCONF3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.READ, new PerformanceCounter("READ3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.READDIR, new PerformanceCounter("READDIR3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.READDIRPLUS, new PerformanceCounter("READDIRPLUS3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.WRITE, new PerformanceCounter("WRITE3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.CREATE, new PerformanceCounter("CREATE3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.MKDIR, new PerformanceCounter("MKDIR3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.RMDIR, new PerformanceCounter("RMDIR3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.REMOVE, new PerformanceCounter("REMOVE3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.RENAME, new PerformanceCounter("RENAME3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.SETATTR, new PerformanceCounter("SETATTR3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.FSSTAT, new PerformanceCounter("FSSTAT3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.COMMIT, new PerformanceCounter("COMMIT3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.SYMLINK, new PerformanceCounter("SYMLINK3Handler.handle"));
        _perfCountersMap.put(NFSPROC3.READLINK, new PerformanceCounter("READLINK3Handler.handle"));
        // MKNOD is the last entry; nothing here clears or refills the map after class
        // initialization.
        _perfCountersMap.put(NFSPROC3.MKNOD, new PerformanceCounter("MKNOD3Handler.handle"));
    }
}
