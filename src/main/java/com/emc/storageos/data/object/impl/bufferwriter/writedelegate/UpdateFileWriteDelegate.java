/*
 * Streams one object update as a payload of inline data bytes read from an input stream, followed
 * by the serialized bytes of an overflow metadata record, into buffer entries, while keeping two
 * metadata records in step with what was written. Initialization validates the inputs and fills
 * the system metadata map with user metadata size, times, etag, data range and version info. It
 * then resolves an encryption key and, unless the data length is only known at end of stream,
 * builds the records. A directory record is filled group by group (system, head system, data
 * indices, user, lock) up to a serialized-size cap, and whatever does not fit spills into a repos
 * record, with has-more flags set. handleWrite copies stream bytes while updating the MD5, and
 * then the repos record bytes. Barrier and location calls later swap in the real data indices and
 * the locations of the repos record bytes.
 */
package com.emc.storageos.data.object.impl.bufferwriter.writedelegate;

import com.emc.storageos.data.object.ObjEncryptionHelperUtils;
import com.emc.storageos.data.object.buffer.BufferEntry;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.common.SegmentLocationRecord.RangeInfo;
import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;
import com.emc.storageos.data.object.common.SegmentLocationRecordHandler;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.ObjectRecords.DataIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.HeadSystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.LockIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.SystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.UpdateMetadataRecord;
import com.emc.storageos.data.object.impl.ObjectRecords.UserMetadata;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.utils.ByteBufferUtils;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.ObjectSystemMetadata;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.SystemMdMap;
import com.emc.storageos.data.object.utils.Timer;
import com.emc.storageos.data.object.utils.Timestamp;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.security.dare.DareException;
import com.emc.storageos.data.security.dare.ObjEncryptionHelper;
import com.emc.storageos.data.security.dare.ObjectEncryptType;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.perf4j.aop.Profiled;

/**
 * This class is used to implement the object update operation, consolidate the
 * different methods and properties related to object update operation inside
 * this class.
 */
public class UpdateFileWriteDelegate extends ObjectWriteDelegate {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(UpdateFileWriteDelegate.class);
    /**
     * Upper bound on bytes requested per read from the input stream in writeInputStream's loop
     * (512 KiB); a larger slice is filled in several reads.
     */
    private static final int READ_SIZE = 524288;
    /**
     * Subtracted from the base class's per-write maximum to give _adjustedMaxSizePerWrite, which
     * both caps the size of one write and sets the large-write threshold.
     */
    private static final int DATA_SEGMENT_ENCRYPT_PADDING = 20;

    private InputStream _inputStream;
    /**
     * Null when the data arrives as pre-built indices or there is no data; an object length of -1
     * means the length is learned only at end of stream.
     */
    private ObjectRecords.DataRange _dataRange = null;
    /**
     * Data indices placed in the update records; built from _dataRange when its length is known,
     * taken as given otherwise, and may stay null when there is no data.
     */
    private List<ObjectRecords.DataIndex> _dataIndices;
    private ObjectMD5 _etag;
    /**
     * Shared system metadata map; it is the caller's map when one is passed, so every put here is
     * visible to the caller and to an EndOfFileHandler through getSysMdMap.
     */
    private Map<String, String> _sysMdMap;
    private List<ObjectRecords.HeadSystemMetadata> _headSysMdList;
    private List<ObjectRecords.UserMetadata> _umdRecords;
    private ObjectRecords.VersionInfo _versionInfo;
    private List<ObjectRecords.LockIndex> _lockIndices;
    /**
     * First record, rebuilt by constructUpdateMetadataRecords; holds as much metadata as fits
     * under objectRecordMaxSizeForSpillover and later gains the repos record locations.
     */
    private ObjectRecords.UpdateMetadataRecord _directoryUpdateRecord = null;
    /**
     * Stays true until updateGetDirectoryUpdateRecord has appended locations once; a second such
     * call is rejected.
     */
    private boolean _isFirst = true;
    /**
     * Overflow record, set only when the directory record hits its size cap; its serialized bytes
     * follow the inline data in the payload.
     */
    private ObjectRecords.UpdateMetadataRecord _reposUpdateRecord = null;
    private int _adjustedMaxSizePerWrite;
    /**
     * Number of inline data bytes that precede the repos record bytes in the payload;
     * Long.MAX_VALUE while waiting for end of stream, then set to the real byte count.
     */
    private long _numInlineUpdateBytes = 0;
    /**
     * Makes handleETag run its check and patch at most once, whether it is reached from
     * writeInputStream or from the EOF path in handleWrite.
     */
    private boolean _hasEtagHandled = false;
    private boolean _waitEofInputstream = false;
    /**
     * Serialized-size cap applied when filling the directory record and when re-filling data
     * indices at a barrier.
     */
    private final int objectRecordMaxSizeForSpillover;
    /**
     * Offsets at or beyond this value make handleWrite fail the request instead of writing.
     */
    private final long maxObjectSizeFromSingleRequest;
    private final EndOfFileHandler endOfFileHandler;
    private ObjEncryptionHelper objEncryptionHelper = null;
    private ObjectInfo objectInfo = null;

    /**
     * Constructor. This method mainly check the input parameter and initialize the fields.
     */
    public UpdateFileWriteDelegate(
            final InputStream inStream,
            final ObjectRecords.DataRange dataRange,
            final List<ObjectRecords.DataIndex> dataIndices,
            final ObjectMD5 etag,
            final Map<String, String> sysMdMap,
            final List<ObjectRecords.UserMetadata> umdRecords,
            final ObjectRecords.VersionInfo versionInfo,
            final Timestamp mTimestamp,
            final Timestamp cTimestamp,
            final ClientProperties clientProperties,
            final EndOfFileHandler endOfFileHandler) throws ObjectControllerException {
        // Delegates with no head system metadata, lock indices or object info, so encryption is
        // decided from the system metadata alone.
        this(inStream, dataRange, dataIndices, etag, sysMdMap, null, umdRecords, versionInfo, mTimestamp,
                cTimestamp, clientProperties, endOfFileHandler, null);
    }

    /**
     * Constructor. This method mainly check the input parameter and initialize the fields.
     *
     * @param inStream
     *            input stream of the object record.
     * @param dataRange
     *            data range that specifies the offset and size of the input stream data. When the
     *            input stream data is part of an appendable object, the dataRange may be null.
     * @param dataIndices
     *            data indices that specifies the offset and size of the input stream data. When the
     *            input stream is comprised of concatenations of pre-existing data slices from one
     *            or more appendable object, the dataIndices will be non-null and dataRange will be
     *            null.
     * @param etag
     *            original etag value
     * @param sysMdMap
     *            system metadata map
     * @param umdRecords
     *            collection of user metadata records
     * @param versionInfo
     *            version information
     */
    public UpdateFileWriteDelegate(
            final InputStream inStream,
            final ObjectRecords.DataRange dataRange,
            final List<ObjectRecords.DataIndex> dataIndices,
            final ObjectMD5 etag,
            final Map<String, String> sysMdMap,
            final List<ObjectRecords.UserMetadata> umdRecords,
            final ObjectRecords.VersionInfo versionInfo,
            final Timestamp mTimestamp,
            final Timestamp cTimestamp,
            final ClientProperties clientProperties) throws ObjectControllerException {
        // Same as the first form but without an EndOfFileHandler, so nothing is called back at end
        // of stream.
        this(inStream, dataRange, dataIndices, etag, sysMdMap, null, umdRecords, versionInfo, mTimestamp,
                cTimestamp, clientProperties, null, null);
    }

    public UpdateFileWriteDelegate(
            final InputStream inStream,
            final ObjectRecords.DataRange dataRange,
            final List<ObjectRecords.DataIndex> dataIndices,
            final ObjectMD5 etag,
            final Map<String, String> sysMdMap,
            final List<ObjectRecords.HeadSystemMetadata> updateHeadSysMdMap,
            final List<ObjectRecords.UserMetadata> umdRecords,
            final ObjectRecords.VersionInfo versionInfo,
            final Timestamp mTimestamp,
            final Timestamp cTimestamp,
            final ClientProperties clientProperties) throws ObjectControllerException {
        // Adds head system metadata to the metadata written into the records; no EOF handler or
        // object info.
        this(inStream, dataRange, dataIndices, etag, sysMdMap, updateHeadSysMdMap, umdRecords, versionInfo, mTimestamp,
                cTimestamp, clientProperties, null, null);
    }

    public UpdateFileWriteDelegate(
            final InputStream inStream,
            final ObjectRecords.DataRange dataRange,
            final List<ObjectRecords.DataIndex> dataIndices,
            final ObjectMD5 etag,
            final Map<String, String> sysMdMap,
            final List<ObjectRecords.HeadSystemMetadata> updateHeadSysMdMap,
            final List<ObjectRecords.UserMetadata> umdRecords,
            final ObjectRecords.VersionInfo versionInfo,
            final Timestamp mTimestamp,
            final Timestamp cTimestamp,
            final ClientProperties clientProperties,
            final EndOfFileHandler endOfFileHandler,
            final ObjectInfo objectInfo) throws ObjectControllerException {

        // Base class gets the client properties and a fresh RepoWriteContext; the final fields
        // below must be assigned before init, which reads objectRecordMaxSizeForSpillover when it
        // builds the records.
        super(clientProperties, new RepoWriteContext());
        // Wait mode applies only when a data range is given with length -1; indices-only or
        // data-less updates always have a known size.
        boolean waitEofInputStream = (null != dataRange && dataRange.getObjectLength() == -1);
        this.objectRecordMaxSizeForSpillover = clientProperties.getObjectRecordMaxSizeForSpillover();
        this.maxObjectSizeFromSingleRequest = clientProperties.getMaxObjectSizeFromSingleRequest();
        this.endOfFileHandler = endOfFileHandler;
        this.objectInfo = objectInfo;

        init(inStream, dataRange, dataIndices, etag, sysMdMap, updateHeadSysMdMap, umdRecords, versionInfo, mTimestamp,
                cTimestamp, waitEofInputStream, null, null);
    }

    public UpdateFileWriteDelegate(
            final InputStream inStream,
            final ObjectRecords.DataRange dataRange,
            final List<ObjectRecords.DataIndex> dataIndices,
            final ObjectMD5 etag,
            final Map<String, String> sysMdMap,
            final List<ObjectRecords.HeadSystemMetadata> updateHeadSysMdMap,
            final List<ObjectRecords.UserMetadata> umdRecords,
            final ObjectRecords.VersionInfo versionInfo,
            final Timestamp mTimestamp,
            final Timestamp cTimestamp,
            final ClientProperties clientProperties,
            final EndOfFileHandler endOfFileHandler,
            final List<ObjectRecords.LockIndex> lockIndices,
            final ObjectInfo objectInfo) throws ObjectControllerException {

        super(clientProperties, new RepoWriteContext());
        // Same wait-mode rule as the constructor above; this form also passes lock indices, which
        // end up in the records.
        boolean waitEofInputStream = (null != dataRange && dataRange.getObjectLength() == -1);
        this.endOfFileHandler = endOfFileHandler;
        this.objectInfo = objectInfo;
        this.objectRecordMaxSizeForSpillover = clientProperties.getObjectRecordMaxSizeForSpillover();
        this.maxObjectSizeFromSingleRequest = clientProperties.getMaxObjectSizeFromSingleRequest();

        // init receives the lock indices and builds the records with them unless the size is still
        // unknown.
        init(inStream, dataRange, dataIndices, etag, sysMdMap, updateHeadSysMdMap, umdRecords, versionInfo, mTimestamp,
                cTimestamp, waitEofInputStream, endOfFileHandler, lockIndices);
    }

    private void init(
            final InputStream inStream,
            final ObjectRecords.DataRange dataRange,
            final List<ObjectRecords.DataIndex> dataIndices,
            final ObjectMD5 etag,
            final Map<String, String> sysMdMap,
            final List<ObjectRecords.HeadSystemMetadata> updateHeadSysMdMap,
            final List<ObjectRecords.UserMetadata> umdRecords,
            final ObjectRecords.VersionInfo versionInfo,
            final Timestamp mTimestamp,
            final Timestamp cTimestamp,
            boolean waitEofInputStream,
            final EndOfFileHandler endOfFileHandler,
            final List<ObjectRecords.LockIndex> lockIndices) throws ObjectControllerException {
        // compression is always enabled for the inline data
        super._compressionEnabled = true;
        // Recorded before anything else, because the data index, the data-range entry and record
        // construction below are skipped or deferred in wait mode.
        this._waitEofInputstream = waitEofInputStream;
        // For example, with a per-write maximum of 2,097,152 bytes the adjusted cap is 2,097,132.
        this._adjustedMaxSizePerWrite = (super._maxSizePerWrite - DATA_SEGMENT_ENCRYPT_PADDING);

        // A data range and a list of data indices are mutually exclusive; both null means the
        // update carries no data.
        Preconditions.checkArgument(
                null == dataRange || null == dataIndices,
                "Invalid input combination: dataRange=%s, dataIndices=%s",
                null == dataRange ? "null" : "non-null",
                null == dataIndices ? "null" : "non-null");
        // A data-link-location entry and an etag cannot both be supplied.
        Preconditions.checkArgument(
                null == sysMdMap || null == sysMdMap.get("data-link-location") || null == etag, "Invalid input %s",
                "dataLinkLocation/etag");
        // prepare for etag, sysmd and umd records to be persisted
        this._etag = etag;
        this._umdRecords = umdRecords;
        this._versionInfo = versionInfo;
        // initialize for inputStream and dataRanges
        this._inputStream = inStream;
        this._dataRange = dataRange;
        this.objEncryptionHelper = ObjEncryptionHelperUtils.getObjEncryptionHelper();

        this._sysMdMap = sysMdMap;
        // prepare for sysmd and user record if needed
        if (null == this._sysMdMap) {
            // Without a caller map a private one is created, so the puts below and in handleWrite
            // always have a target.
            this._sysMdMap = new HashMap<>();
        }

        this._headSysMdList = updateHeadSysMdMap;

        // With a known length, the range becomes a single data index and its protobuf bytes are
        // Base64-encoded into the data-range entry; in wait mode both steps happen in handleWrite
        // at end of stream.
        if (this._dataRange != null) {
            if (!this._waitEofInputstream) {
                this._dataIndices = new LinkedList<>();
                this._dataIndices.add(
                        ObjectRecordsHandler.constructDataIndex(this._dataRange, null, -1));
                this._sysMdMap.put(
                        "data-range",
                        new String(Base64.encodeBase64(this._dataRange.toByteArray())));
            }
        } else {
            // Indices-only path: the caller's list is used directly and may be null when there is
            // no data.
            this._dataIndices = dataIndices;
        }
        this._lockIndices = lockIndices;

        // Sum of serialized sizes of the user metadata records; for example, records of 30 and 45
        // bytes give "75", and a null list gives "0".
        long umdSize = 0;
        if (this._umdRecords != null) {
            for (ObjectRecords.UserMetadata umd : this._umdRecords) {
                umdSize += umd.getSerializedSize();
            }

        }
        this._sysMdMap.put("user-metadata-size", Long.toString(umdSize));
        // mtime and fs-mtime both come from the modify time; with only a change time given, mtime
        // takes that value and fs-mtime stays unset.
        if (mTimestamp != null) {
            this._sysMdMap.put("mtime", ObjectSystemMetadata.toMtimeString(mTimestamp));
            this._sysMdMap.put("fs-mtime", ObjectSystemMetadata.toMtimeString(mTimestamp));
        }
        if (cTimestamp != null) {
            this._sysMdMap.put("fs-ctime", ObjectSystemMetadata.toMtimeString(cTimestamp));
            if (mTimestamp == null) {
                // assign cTime to mTime
                this._sysMdMap.put("mtime", ObjectSystemMetadata.toMtimeString(cTimestamp));
            }
        }

        // Etag entry only for a full (not partial) update: it starts from a fixed default, is
        // replaced by the client's content MD5 when one is given, and is computed right away when
        // there is no data.
        if (this._etag != null && !this._etag.isPartialUpdateMD5()) {
            String initialETagValue = "30d22a5263c9846390ab957c9b4f42d6";
            String logString = "default MD5";
            if (_etag.getContentMD5() != null) {
                initialETagValue = this._etag.getContentMD5();
                logString = "incoming MD5";
            }
            // With neither range nor indices nothing will ever be streamed, so the hash is final
            // now and a client MD5 that does not match fails the update with ERROR_BAD_ETAG.
            if (null == this._dataRange && null == this._dataIndices) {
                // compute the eTag right away when there is no data
                initialETagValue = this._etag.computeETag();
                if (!this._etag.matchContentMD5()) {
                    throw new ObjectControllerException(Error.ERROR_BAD_ETAG,
                            "computed=%s, received=%s", initialETagValue, this._etag.getContentMD5());
                }
                logString = "empty object MD5";
            }
            _log.debug("Initial etag ({}): {}, key {}", logString, initialETagValue, this._sysMdMap.get("object-name"));
            // This is the value the records start with; handleETag later overwrites it in the
            // built records only when no client MD5 was supplied.
            this._sysMdMap.put("etag", initialETagValue);
        }

        if (this._versionInfo != null) {
            this._sysMdMap.put(
                    "version-info",
                    new String(Base64.encodeBase64(this._versionInfo.toByteArray())));
        }

        // Debug dump of every entry, with key material masked by maskSysMdValue.
        if (this._log.isDebugEnabled()) {
            for (Entry<String, String> entry : this._sysMdMap.entrySet()) {
                this._log.debug("SysMD: Key {} Value {}", entry.getKey(),
                        maskSysMdValue(entry.getKey(), entry.getValue()));
            }
        }

        Key key = null;
        byte[] bKey = null;

        try {
            // Two paths: when object info asks for encryption, an existing encoded key is reused,
            // otherwise manageDEK produces one from the map and it is stored back in object info;
            // without that request, a key is produced only when the map marks the object as
            // encrypted.
            if (objectInfo != null && objectInfo.isEncryptionDesired()) {
                if (objEncryptionHelper != null && !objEncryptionHelper.isEncryptionSupported()) {
                    throw new ObjectControllerException(Error.ERROR_DARE, "Encryption is not supported");
                }

                bKey = objectInfo.getEncryptKey();
                if (bKey == null) {
                    key = objEncryptionHelper.getKeyManager().manageDEK(this._sysMdMap);
                    objectInfo.setEncryptKey(key.getEncoded());
                }
            } else if (objEncryptionHelper != null) {
                if (objEncryptionHelper.isObjectEncrypted(this._sysMdMap) != ObjectEncryptType.NONE) {
                    if (!objEncryptionHelper.isEncryptionSupported()) {
                        throw new ObjectControllerException(Error.ERROR_DARE, "Encryption is not supported");
                    }
                    key = objEncryptionHelper.getKeyManager().manageDEK(this._sysMdMap);

                    if (objectInfo != null) {
                        objectInfo.setEncryptKey(key.getEncoded());
                    }
                }

            }
        } catch (DareException e) {
            // Key-management failures are rethrown as ERROR_DARE so they fail the request like
            // other controller errors.
            throw new ObjectControllerException(Error.ERROR_DARE, e);
        }

        // For a completed MPU the records are built before the cipher key is set.
        boolean isCompleteMPU = _sysMdMap.containsKey("mpu-tentry");
        if (!isCompleteMPU) {
            setEncryptionKey(key, bKey);
            // If waiting for the end of the input stream, the records are constructed at EOF
            if (!this._waitEofInputstream) {
                constructUpdateMetadataRecords();
            }
        } else {
            if (!this._waitEofInputstream) {
                constructUpdateMetadataRecords();
            }

            setEncryptionKey(key, bKey);
        }

        // Computed last since it depends on the final wait mode and range: Long.MAX_VALUE in wait
        // mode, else the range length, else 0.
        this._numInlineUpdateBytes = getNumInlineUpdateBytes();
    }

    /**
     * Hides the values of key material system metadata in log output.
     */
    private static String maskSysMdValue(String smdKey, String value) {
        // Only these two key-material entries are hidden; every other value is logged as is.
        if ("encryption-key".equals(smdKey) || "dek".equals(smdKey)) {
            return "****";
        }
        return value;
    }

    /**
     * A raw byte key from object info wins over a Key object; when both are null no cipher key is
     * set.
     */
    private void setEncryptionKey(Key key, byte[] bKey) {
        if (bKey != null) {
            this.setCipherKey(bKey);
        } else if (key != null) {
            this.setCipherKey(key);
        }

    }

    /**
     * Removes the entry from the copy so the general list built later does not include it a second
     * time, and adds it directly to the builder; returns its serialized size, or 0 when the key is
     * absent.
     */
    private int storeOneSysMdOnObjectServer(String smdKey,
            UpdateMetadataRecord.Builder updateRecordBuilder,
            Map<String, String> sysMdMapCopy) {
        // store certain system md on object server
        // remove it from copy so it is not added to updateRecordBuilder later
        String value = sysMdMapCopy.remove(smdKey);
        if (value != null) {
            ObjectRecords.SystemMetadata smd = ObjectRecordsHandler.constructSystemMetadata(smdKey, value);
            updateRecordBuilder.addSysMd(smd);
            this._log.trace("add ({}, {}) to object server ", smdKey, maskSysMdValue(smdKey, value));
            return smd.getSerializedSize();
        } else {
            return 0;
        }
    }

    /**
     * A fixed set of entries is added first, in this order, with no size check; the capped loops
     * that follow measure the builder including these, so they always reduce the room left for
     * other metadata.
     */
    private int storeSysMdsOnObjectServer(UpdateMetadataRecord.Builder updateRecordBuilder,
            Map<String, String> sysMdMapCopy) {
        int size = 0;
        if (sysMdMapCopy == null) {
            return size;
        }
        size += storeOneSysMdOnObjectServer("mtime", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("size", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("data-range", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("version-info", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("data-link-location", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("data-file-mtime", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("object-name", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("keypoolname", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("namespace", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("fs-mtime", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("fs-ctime", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("version-info", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("dmarker", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("type", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("encryption-key", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("encryption-md5", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("dek", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("kekId", updateRecordBuilder, sysMdMapCopy);
        size += storeOneSysMdOnObjectServer("dekAlgo", updateRecordBuilder, sysMdMapCopy);
        return size;
    }

    private static final PerformanceCounter constructUpdateMetadataRecordsCounter = new PerformanceCounter("UpdateFileWriteDelegate.constructUpdateMetadataRecords");

    /**
     * Rebuilds both records from current state on each call (from init, at end of stream, and from
     * updateMetadata); groups are filled in a fixed order and, once one group overflows, every
     * later group goes whole to the repos record.
     */
    private void constructUpdateMetadataRecords()
            throws ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        boolean sizeLimitReached = false;
        UpdateMetadataRecord.Builder updateRecordBuilder = ObjectRecords.UpdateMetadataRecord.newBuilder();

        // make a shallow copy of sysMdMap so the original one is not changed
        Map<String, String> sysMdMapCopy = new HashMap<>(_sysMdMap);
        storeSysMdsOnObjectServer(updateRecordBuilder, sysMdMapCopy);

        // Remaining entries become a list so the spill step can resume at the first one that did
        // not fit.
        List<SystemMetadata> sysMdList = ObjectRecordsHandler.constructSystemMetadata(sysMdMapCopy);
        int nextSysMdIdx = 0;

        if (sysMdList != null) {
            // The returned count is also the index of the first entry left out; any shortfall
            // means the cap was reached.
            nextSysMdIdx = addSysMdsToUMRBuilder(updateRecordBuilder, sysMdList, objectRecordMaxSizeForSpillover);
            sizeLimitReached = nextSysMdIdx < sysMdList.size();
            if (sizeLimitReached) {
                updateRecordBuilder.setHasMoreSysMd(true);
            }
        }

        int nextHeadSysMdIdx = 0;
        // Once the cap has been hit, head system metadata is not tried at all; only the flag is
        // set and the whole list goes to the repos record.
        if (_headSysMdList != null && !_headSysMdList.isEmpty()) {
            if (sizeLimitReached) {
                updateRecordBuilder.setHasMoreHeadSysMd(true);
            } else {
                nextHeadSysMdIdx = addHeadSysMdsToUMRBuilder(updateRecordBuilder, _headSysMdList, objectRecordMaxSizeForSpillover);
                sizeLimitReached = nextHeadSysMdIdx < _headSysMdList.size();
                if (sizeLimitReached) {
                    updateRecordBuilder.setHasMoreHeadSysMd(true);
                }
            }
        }

        int nextIndexIdx = 0;
        List<ObjectRecords.DataIndex> indicesList = this._dataIndices;
        // On a rebuild after a barrier the directory record already holds the actual indices, so
        // those, plus any spilled into the repos record, are reused instead of the initial
        // _dataIndices.
        if (_directoryUpdateRecord != null && !_directoryUpdateRecord.getDataIndicesList().isEmpty()) {
            indicesList = new ArrayList<>(_directoryUpdateRecord.getDataIndicesList());
            if (_reposUpdateRecord != null) {
                indicesList.addAll(_reposUpdateRecord.getDataIndicesList());
            }
        }
        if (indicesList != null && !indicesList.isEmpty()) {
            if (sizeLimitReached) {
                updateRecordBuilder.setHasMoreDataIndices(true);
            } else {
                nextIndexIdx = addDataIndicesToUMRBuilder(updateRecordBuilder, indicesList, objectRecordMaxSizeForSpillover);
                sizeLimitReached = nextIndexIdx < indicesList.size();
                if (sizeLimitReached) {
                    updateRecordBuilder.setHasMoreDataIndices(true);
                }
            }
        }

        int nextUserMdIdx = 0;
        // User metadata is replaced by its encrypted form before its size is measured, so the cap
        // applies to encrypted sizes.
        if (_umdRecords != null && !_umdRecords.isEmpty()) {
            // encrypted the umd to the UpdateMetadataRecord
            encryptUMD();
            if (sizeLimitReached) {
                updateRecordBuilder.setHasMoreUserMd(true);
            } else {
                nextUserMdIdx = addUserMdsToUMRBuilder(updateRecordBuilder, _umdRecords, objectRecordMaxSizeForSpillover);
                sizeLimitReached = nextUserMdIdx < _umdRecords.size();
                if (sizeLimitReached) {
                    updateRecordBuilder.setHasMoreUserMd(true);
                }
            }
        }

        int nextLockIdx = 0;
        if (_lockIndices != null && !_lockIndices.isEmpty()) {
            if (sizeLimitReached) {
                updateRecordBuilder.setHasMoreLockIndices(true);
            } else {
                nextLockIdx = addLockIndicesToUMRBuilder(updateRecordBuilder, _lockIndices, objectRecordMaxSizeForSpillover);
                sizeLimitReached = nextLockIdx < _lockIndices.size();
                if (sizeLimitReached) {
                    updateRecordBuilder.setHasMoreLockIndices(true);
                }
            }
        }

        // Built whether or not anything spilled; the builder is then reused for the repos record.
        this._directoryUpdateRecord = updateRecordBuilder.build();

        // Spill example: of 10 system entries 7 fit, so the directory record has 7 plus
        // has-more-sys-md, and the repos record gets the last 3 followed by the full head, index,
        // user and lock lists.
        if (sizeLimitReached) {
            updateRecordBuilder.clear();

            if (sysMdList != null) {
                ListIterator<SystemMetadata> itSysMd = sysMdList.listIterator(nextSysMdIdx);
                while (itSysMd.hasNext()) {
                    updateRecordBuilder.addSysMd(itSysMd.next());
                }
            }

            if (_headSysMdList != null) {
                ListIterator<HeadSystemMetadata> itHeadSysMd = _headSysMdList.listIterator(nextHeadSysMdIdx);
                while (itHeadSysMd.hasNext()) {
                    updateRecordBuilder.addHeadSysMd(itHeadSysMd.next());
                }
            }

            if (indicesList != null) {
                ListIterator<DataIndex> itIndex = indicesList.listIterator(nextIndexIdx);
                while (itIndex.hasNext()) {
                    updateRecordBuilder.addDataIndices(itIndex.next());
                }
            }

            if (this._umdRecords != null) {
                ListIterator<UserMetadata> itUserMd = this._umdRecords.listIterator(nextUserMdIdx);
                while (itUserMd.hasNext()) {
                    updateRecordBuilder.addUserMd(itUserMd.next());
                }
            }

            if (this._lockIndices != null) {
                for (int lockIdx = nextLockIdx; lockIdx < _lockIndices.size(); lockIdx++) {
                    updateRecordBuilder.addLockIndices(_lockIndices.get(lockIdx));
                }
            }

            this._reposUpdateRecord = updateRecordBuilder.build();
        }

        constructUpdateMetadataRecordsCounter.count(startTime);
        // Trace printing can throw a protobuf parse error, which fails the call as ERROR_INTERNAL.
        if (this._log.isTraceEnabled()) {
            try {
                this._log.trace("Created DirectoryUpdateRecord: {}",
                        ObjectRecordsHandler.printUpdateMetadataRecord(this._directoryUpdateRecord));
                if (_reposUpdateRecord != null) {
                    this._log.trace("Created ReposUpdateRecord: {}",
                            ObjectRecordsHandler.printUpdateMetadataRecord(this._reposUpdateRecord));
                }
            } catch (InvalidProtocolBufferException e) {
                this._log.error("Caught exception printing UpdateRecord: ", e);
                throw new ObjectControllerException(Error.ERROR_INTERNAL, e);
            }
        }
    }

    /**
     * Add as many data indices to the update record builder as permitted by the
     * max serialized size. Returns the number of data indices added.
     */
    private int addDataIndicesToUMRBuilder(UpdateMetadataRecord.Builder updateRecordBuilder,
            List<DataIndex> indicesList, int maxSerializedSize) {

        // Starts from the builder's current serialized size, so earlier groups count against the
        // cap; for example, with 200 bytes already present, a cap of 1000 and three 300-byte
        // indices, two are added (800) and the third (1100) stops the loop, returning 2.
        int currentSize = updateRecordBuilder.build().getSerializedSize();
        int numAdded = 0;

        for (ObjectRecords.DataIndex index : indicesList) {
            int serializedSize = index.getSerializedSize();
            // Stops at the first item that does not fit, so list order is kept and no later,
            // smaller item is packed in.
            if ((currentSize + serializedSize) > maxSerializedSize) {
                break;
            } else {
                updateRecordBuilder.addDataIndices(index);
                currentSize += serializedSize;
                numAdded++;
            }
        }

        return numAdded;
    }

    /**
     * Add as many {@link ObjectRecords.LockIndex} to the
     * {@link ObjectRecords.UpdateMetadataRecord.Builder} as permitted by the
     * max serialized size. Returns the number of {@link ObjectRecords.LockIndex}
     * added.
     */
    private int addLockIndicesToUMRBuilder(final UpdateMetadataRecord.Builder updateRecordBuilder,
            final List<LockIndex> indicesList, final int maxSerializedSize) {
        // Same packing rule as addDataIndicesToUMRBuilder, applied to lock indices.
        int currentSize = updateRecordBuilder.build().getSerializedSize();
        int numAdded = 0;

        for (ObjectRecords.LockIndex index : indicesList) {
            int serializedSize = index.getSerializedSize();
            if ((currentSize + serializedSize) > maxSerializedSize) {
                break;
            } else {
                updateRecordBuilder.addLockIndices(index);
                currentSize += serializedSize;
                numAdded++;
            }
        }

        return numAdded;

    }

    /**
     * Encrypted the user metadata to UpdateMetadataRecord.Builder
     */
    private void encryptUMD() throws ObjectControllerException {
        // Without a cipher key the list is left as is; with one, every record is replaced by its
        // encrypted form in the same order.
        List<ObjectRecords.UserMetadata> encUMDRecords = new ArrayList<>();
        Key cipherKey = this.getSipherKey();
        if (cipherKey != null) {
            for (final UserMetadata userMd : this._umdRecords) {
                UserMetadata encryptUserMd = encryptUserMd(cipherKey, userMd);
                encUMDRecords.add(encryptUserMd);
            }
            this._umdRecords = encUMDRecords;
        }
    }

    /**
     * Add as many user metadata as permitted by the max serialized size. Returns
     * the number of user metadata added.
     */
    private int addUserMdsToUMRBuilder(UpdateMetadataRecord.Builder updateRecordBuilder,
            List<UserMetadata> userMdList, int maxSerializedSize) {

        // Same first-misfit packing as the other add methods, measured on the user metadata as
        // passed in.
        int currentSize = updateRecordBuilder.build().getSerializedSize();
        int numAdded = 0;

        for (ObjectRecords.UserMetadata userMd : userMdList) {
            int serializedSize = 0;
            serializedSize = userMd.getSerializedSize();

            if ((currentSize + serializedSize) > maxSerializedSize) {
                break;
            } else {
                updateRecordBuilder.addUserMd(userMd);
                currentSize += serializedSize;
                numAdded++;
            }
        }

        return numAdded;
    }

    /**
     * Encrypt an incoming UserMetadata
     *
     * @return the encrypted UserMetadata, or null on failure
     */
    private UserMetadata encryptUserMd(final Key cipherKey, final UserMetadata userMd) throws ObjectControllerException {
        // Key and value are encrypted separately with the same cipher key; key and text values are
        // stored Base64-encoded, while binary values keep the raw encrypted bytes.
        UserMetadata retUmd = null;
        String keyVal = userMd.getKey();
        // A record without a key is not encrypted, and null is returned. When encryption throws,
        // ERROR_DARE is raised.
        if ((keyVal == null) || keyVal.isEmpty()) {
            _log.error("D@RE: failed to encryptUserMd, no key found");
            return retUmd;
        }

        // A fresh builder is used, so only the key and one encrypted value are carried into the
        // result; other fields of the input record are not copied.
        UserMetadata.Builder umdBuilder = UserMetadata.newBuilder();
        if (objEncryptionHelper != null) {
            byte[] encKey = new byte[0];
            try {
                encKey = objEncryptionHelper.encrypt(cipherKey, keyVal.getBytes(StandardCharsets.UTF_8));
                String encKeyStr = Base64.encodeBase64String(encKey);
                umdBuilder.setKey(encKeyStr);

                byte[] encDataVal;
                if (userMd.hasTextValue()) {
                    encDataVal = objEncryptionHelper.encrypt(cipherKey, userMd.getTextValue().getBytes(StandardCharsets.UTF_8));
                    String encDataStr = Base64.encodeBase64String(encDataVal);
                    umdBuilder.setTextValue(encDataStr);
                } else {
                    encDataVal = objEncryptionHelper.encrypt(cipherKey, userMd.getBinaryValue().toByteArray());
                    umdBuilder.setBinaryValue(ByteString.copyFrom(encDataVal));
                }
            } catch (DareException e) {
                _log.error("D@RE: failed to encrypt user metadata", e);
                // Encryption failures fail the whole record construction as ERROR_DARE.
                throw new ObjectControllerException(Error.ERROR_DARE, e);
            }
        }

        retUmd = umdBuilder.build();
        return retUmd;
    }

    /**
     * Serialize and add as many system metadata as permitted by the max
     * serialized size to update record builder. Returns the number of system metadata added.
     */
    private int addSysMdsToUMRBuilder(UpdateMetadataRecord.Builder updateRecordBuilder,
            List<SystemMetadata> sysMdList, int maxSerializedSize) {

        // Same first-misfit packing, starting after the fixed entries that
        // storeSysMdsOnObjectServer already placed in the builder.
        int currentSize = updateRecordBuilder.build().getSerializedSize();
        int numAdded = 0;
        for (ObjectRecords.SystemMetadata sysMd : sysMdList) {
            int serializedSize = sysMd.getSerializedSize();
            if ((currentSize + serializedSize) > maxSerializedSize) {
                break;
            } else {
                updateRecordBuilder.addSysMd(sysMd);
                currentSize += serializedSize;
                numAdded++;
            }
        }

        return numAdded;
    }

    /**
     * Serialize and add as many head system metadata as permitted by the max serialized size to update record builder.
     *
     * @return number of head system metadata added.
     */
    private int addHeadSysMdsToUMRBuilder(UpdateMetadataRecord.Builder updateRecordBuilder,
            List<HeadSystemMetadata> sysMdList, int maxSerializedSize) {
        // Same first-misfit packing for head system metadata.
        int currentSize = updateRecordBuilder.build().getSerializedSize();
        int numAdded = 0;
        for (ObjectRecords.HeadSystemMetadata sysMd : sysMdList) {
            int serializedSize = sysMd.getSerializedSize();
            if ((currentSize + serializedSize) > maxSerializedSize) {
                break;
            } else {
                updateRecordBuilder.addHeadSysMd(sysMd);
                currentSize += serializedSize;
                numAdded++;
            }
        }
        return numAdded;
    }

    /**
     * The DirectoryUpdateRecord contains inline data, and 1 or more reposUMRLocations.
     * This method augments the already set updateRecordBuilder with reposUMRLocations.
     */
    @Profiled(tag = "UpdateFileWriteDelegate.updateGetDirectoryUpdateRecord")
    public UpdateMetadataRecord updateGetDirectoryUpdateRecord(
            final List<SegmentLocationRecord.SegmentLocation> datAndUmdLocations) throws ObjectControllerException {

        // Appending locations twice would duplicate them, so any call after the first successful
        // one throws ERROR_INTERNAL.
        if (!this._isFirst) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, "DirectoryUMR already set");
        }

        // With no locations the record is returned unchanged and _isFirst stays true, so a later
        // call with locations is still accepted.
        if (null == datAndUmdLocations || datAndUmdLocations.isEmpty()) {
            return this._directoryUpdateRecord;
        }

        if (this._log.isDebugEnabled()) {
            this._log.debug("Data + UMR written to locations: {}",
                    SegmentLocationRecordHandler.printSegmentLocations(datAndUmdLocations));
        }

        // Locations arrive in payload order: inline data first, then repos record bytes; each one
        // whose end passes the inline byte count holds record bytes.
        List<SegmentLocation> reposUmrLocations = new ArrayList<>(datAndUmdLocations.size());

        long numBytesScanned = 0;
        boolean isFirstUmrLocation = true;

        for (SegmentLocationRecord.SegmentLocation loc : datAndUmdLocations) {
            // Trace example: with 1000 inline bytes and locations of 600, 600 and 300 bytes, the
            // first ends at 600 and is skipped, the second ends at 1200 and is the first record
            // location, and the third is added unchanged.
            long locOriginalSize = getOriginalSize(loc);

            if ((numBytesScanned + locOriginalSize) > this._numInlineUpdateBytes) {
                // This location contains some umr bytes. Add it to the umrLocations.
                SegmentLocation.Builder reposUMRLocationBuilder = SegmentLocation.newBuilder(loc);

                // Only the first record location can also hold inline data; in the example its
                // relative offset moves forward by 1000 - 600 = 400 so it points at the first
                // record byte.
                if (isFirstUmrLocation && (_numInlineUpdateBytes - numBytesScanned) > 0) {
                    // This range also holds inline data. We adjust the relative offset of
                    // this range to account for the data written inline.
                    long offsetAdjust = _numInlineUpdateBytes - numBytesScanned;
                    RangeInfo.Builder builder = RangeInfo.newBuilder(loc.getRangeInfo());
                    // The count of inline bytes in this location is added to the old offset.
                    builder.setRelativeOffset(loc.getRangeInfo().getRelativeOffset() + offsetAdjust);

                    reposUMRLocationBuilder.setRangeInfo(builder);

                    if (this._log.isDebugEnabled()) {
                        this._log.debug("Got location with data and UMR; adjusted to: {}",
                                SegmentLocationRecordHandler.printSegmentLocation(reposUMRLocationBuilder.build()));
                    }
                }

                reposUmrLocations.add(reposUMRLocationBuilder.build());

                isFirstUmrLocation = false;
            }

            numBytesScanned += locOriginalSize;
        }

        // All locations held only data, so a zero-length location is made at the end of the last
        // one: its start offset is set to its end offset, and the record still gets one location.
        if (reposUmrLocations.isEmpty()) {
            // There are no repos UMR's. Add one dummy location which has zero size.
            SegmentLocation.Builder reposUMRLocationBuilder = SegmentLocation.newBuilder(
                    datAndUmdLocations.get(datAndUmdLocations.size() - 1));

            RangeInfo.Builder builder = RangeInfo.newBuilder(reposUMRLocationBuilder.getRangeInfo());
            builder.setRelativeOffset(reposUMRLocationBuilder.getRangeInfo().getRelativeEndOffset());
            reposUMRLocationBuilder.setRangeInfo(builder);

            if (this._log.isDebugEnabled()) {
                this._log.debug("No repos UMR; created dummy location {}",
                        SegmentLocationRecordHandler.printSegmentLocation(reposUMRLocationBuilder.build()));
            }

            reposUmrLocations.add(reposUMRLocationBuilder.build());
        }
        if (this._log.isTraceEnabled()) {
            this._log.trace("Original UMR locations: {}",
                    SegmentLocationRecordHandler.printSegmentLocations(reposUmrLocations));
        }

        if (this._log.isTraceEnabled()) {
            this._log.trace("Merged UMR locations: {}", SegmentLocationRecordHandler.printSegmentLocations(reposUmrLocations));
        }

        // The locations are appended to a copy of the current directory record, which keeps any
        // indices already replaced by a barrier.
        UpdateMetadataRecord.Builder directoryUMRBuilder =
                UpdateMetadataRecord.newBuilder(this._directoryUpdateRecord);
        directoryUMRBuilder.addAllReposUMRLocations(reposUmrLocations);
        this._directoryUpdateRecord = directoryUMRBuilder.build();

        if (this._log.isDebugEnabled()) {
            try {
                this._log.debug("Updated DirectoryUpdateRecord with reposUMRLocations: {}",
                        ObjectRecordsHandler.printUpdateMetadataRecord(this._directoryUpdateRecord));
            } catch (InvalidProtocolBufferException e) {
                throw new ObjectControllerException(Error.ERROR_INTERNAL, e);
            }
        }

        this._isFirst = false;
        return _directoryUpdateRecord;
    }

    /**
     * Returns the directory update record merged with the repos update record, if there is one.
     */
    public UpdateMetadataRecord getCombinedUpdateRecord() {
        // Protobuf mergeFrom appends repeated fields, so each list in the result holds the
        // directory items followed by the repos items, and set singular fields such as has-more
        // flags from the repos record overwrite the directory ones.
        UpdateMetadataRecord.Builder builder = UpdateMetadataRecord.newBuilder(this._directoryUpdateRecord);
        if (_reposUpdateRecord != null) {
            builder.mergeFrom(_reposUpdateRecord);
        }

        return builder.build();
    }

    /**
     * For example, a range of 4096 bytes gives 4096; indices-only or data-less updates give 0, so
     * the payload is only the repos record bytes.
     */
    private long getNumInlineUpdateBytes() {
        if (_waitEofInputstream) {
            return Long.MAX_VALUE;
        }
        return (this._dataRange != null) ? this._dataRange.getObjectLength() : 0;
    }

    /**
     * A barrier is due only for range-based large writes, exactly when the write offset has
     * reached the end of the inline data and before any repos record bytes are produced.
     */
    public boolean needBarrier() {
        boolean ret =  (this._dataRange != null) &&
                this.isLargeWrite() &&
                (this._offset == this._numInlineUpdateBytes);

        return ret;
    }

    @Override
    public long getBillableBytes() {
        // Inline data length plus serialized user metadata sizes; in wait mode this includes
        // Long.MAX_VALUE until end of stream updates the inline count.
        long billableSize = this._numInlineUpdateBytes;

        if (this._umdRecords != null) {
            for (UserMetadata userMetadata: this._umdRecords) {
                billableSize += userMetadata.getSerializedSize();
            }
        }

        return billableSize;
    }

    /**
     * Calling without a barrier being due throws IllegalArgumentException from the Guava
     * precondition.
     */
    public void doBarrier(List<SegmentLocationRecord.SegmentLocation> dataLocations) throws IOException {
        Preconditions.checkArgument(needBarrier(),
                "doBarrier must only be invoked if needed");

        if (this._log.isDebugEnabled()) {
            if (dataLocations != null && dataLocations.size() > 0) {
                this._log.debug("Barrier: data written to locations: {}",
                        SegmentLocationRecordHandler.printSegmentLocations(dataLocations));
            } else {
                this._log.debug("Barrier: empty data");
            }
        }

        // With no locations, for example when no data was written, the initial indices stay in the
        // records.
        if (dataLocations != null && dataLocations.size() > 0) {
            List<DataIndex> dataIndices = this.buildDataIndices(dataLocations);
            replaceDataIndicesInUpdateRecords(dataIndices);
        }
    }

    /**
     * Replaces the estimated indices with ones built from where the data landed, while the write
     * is at the boundary and the repos record bytes have not been written yet, so a changed repos
     * record is still what gets streamed.
     */
    private void replaceDataIndicesInUpdateRecords(final List<DataIndex> dataIndices) throws IOException {
        if (null == dataIndices || dataIndices.isEmpty()) {
            return;
        }

        if (this._log.isDebugEnabled()) {
            this._log.debug("Original directoryUMR: {}",
                    ObjectRecordsHandler.printUpdateMetadataRecord(this._directoryUpdateRecord));
            this._log.debug("Original reposUMR: {}",
                    null == this._reposUpdateRecord ?
                    "(null)" :
                    ObjectRecordsHandler.printUpdateMetadataRecord(this._reposUpdateRecord));
        }

        // The initial UpdateRecords processed during initialization contained the POTENTIAL
        // DataIndex and SegmentLocations that may have been written. Now we must replace these
        // elements with the actual values based on what the write operations actually did.
        UpdateMetadataRecord.Builder adjustedDirectoryUMRBuilder =
                UpdateMetadataRecord.newBuilder(this._directoryUpdateRecord);
        // The directory record keeps its other metadata, which counts against the cap when the new
        // indices are packed.
        adjustedDirectoryUMRBuilder.clearDataIndices();
        adjustedDirectoryUMRBuilder.clearHasMoreDataIndices();

        UpdateMetadataRecord.Builder adjustedReposUMRBuilder = null;
        if (this._reposUpdateRecord != null) {
            // The existing repos record keeps its other spilled items and only loses its indices.
            adjustedReposUMRBuilder = UpdateMetadataRecord.newBuilder(this._reposUpdateRecord);
            adjustedReposUMRBuilder.clearDataIndices();
        }

        // Indices that do not fit go into the repos record, which is created holding just those
        // indices when none existed before.
        int nextIndexIdx = addDataIndicesToUMRBuilder(adjustedDirectoryUMRBuilder, dataIndices,
                objectRecordMaxSizeForSpillover);
        boolean sizeLimitReached = nextIndexIdx < dataIndices.size();
        if (sizeLimitReached) {
            adjustedDirectoryUMRBuilder.setHasMoreDataIndices(true);
            if (null == adjustedReposUMRBuilder) {
                adjustedReposUMRBuilder = UpdateMetadataRecord.newBuilder();
            }
            for (int idx = nextIndexIdx; idx < dataIndices.size(); idx++) {
                adjustedReposUMRBuilder.addDataIndices(dataIndices.get(idx));
            }
        }

        this._directoryUpdateRecord = adjustedDirectoryUMRBuilder.build();

        if (this._log.isDebugEnabled()) {
            this._log.debug("DirectoryUMR with adjusted data indices: {}",
                    ObjectRecordsHandler.printUpdateMetadataRecord(this._directoryUpdateRecord));
        }

        if (adjustedReposUMRBuilder != null) {
            this._reposUpdateRecord = adjustedReposUMRBuilder.build();
            if (this._log.isDebugEnabled()) {
                this._log.debug("ReposUMR with adjusted data indices: {}",
                        ObjectRecordsHandler.printUpdateMetadataRecord(this._reposUpdateRecord));
            }
        }
    }

    private List<DataIndex> buildDataIndices(final List<SegmentLocationRecord.SegmentLocation> dataLocations) {
        List<DataIndex> dataIndices = new ArrayList<>(dataLocations.size());
        // Offsets are consecutive from the range's object offset; for example, offset 1000 with
        // locations of 400 and 600 bytes gives indices at 1000 and 1400.
        long nextOffset = this._dataRange.getObjectOffset();

        for (SegmentLocation dataLoc : dataLocations) {
            long objectLen = getOriginalSize(dataLoc);
            ObjectRecords.DataIndex currentIndex = ObjectRecordsHandler.constructDataIndex(
                    nextOffset,
                    objectLen,
                    dataLoc,
                    -1);
            dataIndices.add(currentIndex);
            // A negative start offset is passed to every index unchanged instead of being
            // advanced.
            if (nextOffset >= 0) { // a negative offset is kept as-is
                nextOffset += objectLen;
            }
        }

        return dataIndices;
    }

    /**
     * Check if this is a large write, that requires multiple requests to write, or not.
     *
     * @return if the write is a large write
     */
    private boolean isLargeWrite() {
        // A payload larger than one adjusted write, or any cipher key, selects the large-write
        // path, so encrypted data always goes through the split path and a barrier.
        return this.payloadSize() > _adjustedMaxSizePerWrite ||
                this._cipherKey != null;
    }

    /**
     * Returns the next write size paired with the compression and encryption flags. Small writes
     * send everything left in one write with compression as enabled in init and no encryption.
     * Large writes send inline data first, encrypted when a key is set, then the record bytes with
     * neither compression nor encryption, each capped by the adjusted maximum.
     */
    public Pair<Integer, Pair<Boolean, Boolean>> getCurrentWriteInfo() {
        long remainingPayload;
        boolean compressionDesired = this._compressionEnabled;
        boolean encryptionDesired = false;

        if (!this.isLargeWrite()) {
            // Not large means the whole payload is no larger than the adjusted cap, so the int
            // cast below keeps the full value.
            remainingPayload = this.payloadSize() - this._offset;
            this._log.trace("small write: current size (data+UMR)={}",
                    remainingPayload);

            return new Pair<>((int) remainingPayload, new Pair<>(compressionDesired, encryptionDesired));
        }

        // Large write: the inline data is written first, compressed and (when a cipher key is set)
        // encrypted. The UMR follows, neither compressed nor encrypted.
        if (this._offset < this._numInlineUpdateBytes) {
            // For example, with 5,000,000 inline bytes, offset 4,194,264 and a cap of 2,097,132,
            // the remaining 805,736 bytes fit in this write; the next call starts at 5,000,000 in
            // the record phase.
            remainingPayload = (this._numInlineUpdateBytes - this._offset);
            encryptionDesired = this._cipherKey != null;
            this._log.trace("large write: current size (data)={}, compression desired={}",
                    remainingPayload, compressionDesired);
        } else {
            // Record bytes run from the inline byte count to payloadSize().
            remainingPayload = this.payloadSize() - this._offset;
            compressionDesired = false;
            this._log.trace("large write: current size (UMR)={}, compression desired={}",
                    remainingPayload, compressionDesired);
        }

        int currentWriteSize;
        if (remainingPayload > _adjustedMaxSizePerWrite) {
            currentWriteSize = _adjustedMaxSizePerWrite;
        } else {
            // downcast is safe because it's less than _adjustedMaxSizePerWrite
            currentWriteSize = (int) remainingPayload;
        }

        return new Pair<>(currentWriteSize, new Pair<>(compressionDesired, encryptionDesired));
    }

    private long getOriginalSize(final SegmentLocation loc) {
        // Original size of a location is its range length; for example, relative offsets 100 to
        // 612 give 512 bytes.
        return loc.getRangeInfo().getRelativeEndOffset() - loc.getRangeInfo().getRelativeOffset();
    }

    /**
     * Writes the next part of the inline data and, if room remains, of the repos UMR
     * into the buffer entry.
     *
     * @param bufferEntry
     *            buffer entry to fill
     * @param offset
     *            current write offset. The offset could be between inline data
     *            and UMR
     * @return number of bytes written
     * @throws IOException
     *             if the write cannot be handled normally, client should retry (assume at least once semantic)
     * @throws ObjectControllerException
     *             if the write cannot be handled and client should fail directly (at most once semantic)
     */
    @Override
    @Profiled(tag = "UpdateFileWriteDelegate.handleWrite", logFailuresSeparately = true)
    protected int handleWrite(final BufferEntry bufferEntry,
            long offset)
                    throws IOException, ObjectControllerException {
        // Fills the entry with stream bytes first and then, for small writes or the part after the
        // data, with repos record bytes; returns the total count written.
        int size;
        int bytesRemaining, bytesTotal;

        bytesRemaining = bufferEntry.length();
        bytesTotal = 0;

        // The offset limit is checked before reading so an oversized request fails before more
        // bytes are consumed.
        if (offset >= this.maxObjectSizeFromSingleRequest) {
            throw new ObjectControllerException(
                    Error.ERROR_OPERATION_NOT_SUPPORTED,
                    "contentLength from single request cannot exceed %s bytes",
                    this.maxObjectSizeFromSingleRequest);
        }

        // read the inputstream into the buffer
        Pair<Integer, Boolean> result = this
                .writeInputStream(bufferEntry, offset, bytesRemaining);
        size = result.getLeft();
        boolean hitEof = result.getRight();
        offset += size;
        bytesRemaining -= size;
        bytesTotal += size;

        // Only wait mode reports EOF; the data length is now the current offset, and everything
        // derived from it is recomputed in the order below.
        if (hitEof) { // at EOF, handle setting with incoming data.
            this._numInlineUpdateBytes = offset;
            // update the size sysmd with the actual length
            if (this._sysMdMap.containsKey("size")) {
                // The size entry is rewritten only if the caller supplied one; otherwise none is
                // added.
                this._sysMdMap.put("size", String.valueOf(this._numInlineUpdateBytes));
            }
            // Builds the range, the single data index and the data-range entry that init skipped
            // in wait mode, now with the real length.
            if (this._dataRange != null) {
                this._dataRange =
                        ObjectRecordsHandler.constructDataRange(this._dataRange.getObjectOffset(), this._numInlineUpdateBytes);
                this._dataIndices = new LinkedList<>();
                this._dataIndices.add(ObjectRecordsHandler.constructDataIndex(this._dataRange, null, -1));
                this._sysMdMap.put(
                        "data-range",
                        new String(Base64.encodeBase64(this._dataRange.toByteArray())));
            }

            // Called before the records are rebuilt, so system metadata changes it makes through
            // getSysMdMap end up in them.
            if (this.endOfFileHandler != null) {
                this.endOfFileHandler.handleEndOfFile(this);
            }

            // update the umr record after seeing the size of the incoming data.
            constructUpdateMetadataRecords();
            // handle etag after seeing the size of the data.
            this.handleETag();
            // assume that the inline data is already continuous and not out of order
            this._shouldIgnoreSizeCheck = true;

            // Large writes stop after the data; the record bytes go out in later calls after the
            // barrier. Small writes fall through and append them to this entry.
            if (this.isLargeWrite()) {
                return bytesTotal;
            }
        }

        // Writes nothing while the offset is still inside the inline data or when there is no
        // repos record.
        size = this.writeReposUpdateMetadataRecord(bufferEntry, offset, bytesRemaining);
        bytesTotal += size;

        return bytesTotal;
    }

    public long payloadSize() {
        // Total payload is inline bytes plus the repos record size. The guard skips adding the
        // record when the sum would overflow, which is the case in wait mode, where the inline
        // count is Long.MAX_VALUE.
        long payloadSize = this._numInlineUpdateBytes;

        if (_reposUpdateRecord != null &&
                this._reposUpdateRecord.getSerializedSize() <= (Long.MAX_VALUE - payloadSize)) {
            payloadSize += this._reposUpdateRecord.getSerializedSize();
        }

        return payloadSize;
    }

    public boolean getWaitEofInputstream() {
        return _waitEofInputstream;
    }

    private static final PerformanceCounter writeInputStreamCounter = new PerformanceCounter("UpdateFileWriteDelegate.writeInputStream");

    /**
     * Reads the input stream into the buffer entry and updates the checksum.
     *
     * @return Pair<Integer, Boolean>  (total read length, hit end of stream)
     * @throws IOException
     *             if the write cannot be handled normally, client should retry (assume at least once semantic)
     * @throws ObjectControllerException
     *             if the write cannot be handled and client should fail directly (at most once semantic)
     */
    @Profiled(tag = "UpdateFileWriteDelegate.writeInputStream",logFailuresSeparately=true)
    private Pair<Integer, Boolean> writeInputStream(BufferEntry entry, long offset,
            int remainingLength) throws IOException, ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        int size;
        int totalSizeCopied = 0;
        boolean hitEof = false;
        // Without a stream nothing is read and (0, false) is returned.
        if (this._inputStream != null) {
            // calculate the length that needs to be written to the inputstream.
            long end = this._numInlineUpdateBytes;
            // Slice size for this entry, bounded by the end of the inline data; in wait mode that
            // end is Long.MAX_VALUE until EOF is seen.
            size = getWriteSizeForPart(offset, remainingLength, end);
            if (size > 0) {
                int sizeCopied;
                // read the slice into the buffer, READ_SIZE bytes at a time
                int cursor = entry.get().position();
                int remainingLength2 = size;
                ByteBuffer entryBuffer = entry.get().duplicate();
                while (true) {
                    int toCopy = Math.min(READ_SIZE, remainingLength2);
                    Timer timer = null;
                    if (objectInfo != null) {
                        timer = objectInfo.tracer().start("readInputStream");
                    }
                    sizeCopied = ByteBufferUtils.readInputStreamToByteBuffer(this._inputStream, entryBuffer, toCopy);
                    if (timer != null) {
                        timer.stop(sizeCopied, toCopy);
                    }
                    if (sizeCopied > 0) {
                        totalSizeCopied += sizeCopied;
                        // The MD5 is fed exactly the bytes just read, through a second duplicate
                        // limited to the window cursor to cursor plus count, in stream order.
                        if (this._etag != null) {
                            ByteBuffer entryDeltaBuffer = entry.get().duplicate();
                            entryDeltaBuffer.position(cursor);
                            entryDeltaBuffer.limit(cursor + sizeCopied);
                            this._etag.updateData(entryDeltaBuffer);
                        }
                        remainingLength2 -= sizeCopied;
                        cursor += sizeCopied;
                        // Keeps reading until the slice is filled or the stream returns no bytes.
                        if (remainingLength2 > 0) {
                            continue;
                        }
                    } else {
                        // indicate that we hit the eof.
                        if (!this._waitEofInputstream) {
                            this._log.error("got EOF from stream before reading {} bytes, offset {}", size, offset);
                            throw new ObjectControllerException(Error.ERROR_INVALID_ARGUMENT,
                                new IndexOutOfBoundsException(
                                      String.format("got EOF from stream before reading (%s) bytes", size)
                              ));
                        } else {
                            hitEof = true;
                            this._log.debug("eof");
                        }
                    }
                    // advance the entry past the bytes read
                    entry.get().position(cursor);
                    break;
                }
            }

            // If the range being written is completely filled by this write, compute the final etag.
            if (offset + size == end) {
                // At this time, ETag is correct only if
                // 1. everything written
                // 2. all bytes processed in order
                this.handleETag();
                // mark in the tracer
                if (objectInfo != null) {
                    objectInfo.tracer().mark(null, "writeInputStream_done");
                }
            }
        }

        writeInputStreamCounter.count(startTime);
        return new Pair<>(totalSizeCopied, hitEof);
    }

    private static final PerformanceCounter handleETagCounter = new PerformanceCounter("UpdateFileWriteDelegate.handleETag");

    private void handleETag() throws ObjectControllerException {
        // A repeat call returns at once, so the second finalization path in handleWrite cannot
        // recompute or rethrow.
        if (this._hasEtagHandled) {
            return;
        }

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        // when the inline data is complete, etag should be ready to use
        if (this._etag != null && this._dataRange != null) {
            String etagStr = this._etag.computeETag();
            // A computed hash that does not match the client's content MD5 fails the write with
            // ERROR_BAD_ETAG.
            if (!this._etag.matchContentMD5()) {
                throw new ObjectControllerException(Error.ERROR_BAD_ETAG,
                        "computed=%s, received=%s", etagStr, this._etag.getContentMD5());
            }
            // With a client MD5 the records already carry that value from init; otherwise the
            // computed etag is patched into both records, but _sysMdMap keeps the earlier value.
            if (null == this._etag.getContentMD5()) {
                // Set etag only if content-md5 was not provided by client
                ObjectRecords.SystemMetadata etagSysMd =
                        ObjectRecordsHandler.constructSystemMetadata("etag", etagStr);
                this._directoryUpdateRecord = checkUpdateETagInUpdateRecord(
                        this._directoryUpdateRecord, etagSysMd);
                this._log.trace("Done check/update etag in DirectoryUMR");
                if (this._reposUpdateRecord != null) {
                    this._reposUpdateRecord = checkUpdateETagInUpdateRecord(
                            this._reposUpdateRecord, etagSysMd);
                    this._log.trace("Done check/update etag in ReposUMR");
                }
            }
        }
        this._hasEtagHandled = true;

        handleETagCounter.count(startTime);
    }

    /**
     * If UMR containes etag, set the value to etag in etagSysMd
     */
    private UpdateMetadataRecord checkUpdateETagInUpdateRecord(
            UpdateMetadataRecord umr,
            SystemMetadata etagSysMd) {
        // Records without an etag entry come back unchanged; otherwise the new etag is put into a
        // map built from the record's entries and the record's system metadata list is rebuilt
        // from that map.
        SystemMdMap smdMap = new SystemMdMap();
        // Copy system metadata to smdMap
        smdMap.putMd(umr.getSysMdList(), 0);
        if (smdMap.containsKey("etag")) {
            smdMap.putMd(etagSysMd, 1);
            this._log.trace("Found etag in UMR; setting to {}", etagSysMd.getValue());
            UpdateMetadataRecord.Builder builder = UpdateMetadataRecord.newBuilder(umr);
            builder.clearSysMd();
            builder.addAllSysMd(smdMap.getMd());
            return builder.build();
        }
        return umr;
    }

    private static final PerformanceCounter writeReposUpdateMetadataRecordCounter = new PerformanceCounter("UpdateFileWriteDelegate.writeReposUpdateMetadataRecord");
    /**
     * write UMR data if there are remaining bytes in current write
     */
    private int writeReposUpdateMetadataRecord(final BufferEntry bufferEntry, long offset, int bytesRemaining) {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        int size = 0;
        long end, start;
        // Record bytes occupy payload positions from the inline byte count up to payloadSize();
        // for example, with 1000 inline bytes, offset 1100 copies from byte 100 of the serialized
        // record.
        if (this._reposUpdateRecord != null) {
            end = this.payloadSize();
            start = this._numInlineUpdateBytes;
            size = getWriteSizeForPart(offset, bytesRemaining, end);
            if (size > 0) {
                // The record is serialized again on each call, so any changes made to it since the
                // last call are what get written.
                byte[] byteArr = this._reposUpdateRecord.toByteArray();
                bufferEntry.write(byteArr, (int)(offset - start), size);
            }
        }

        writeReposUpdateMetadataRecordCounter.count(startTime);
        return size;
    }

    public final Map<String, String> getSysMdMap() {
        return this._sysMdMap;
    }

    public final ObjectRecords.VersionInfo getVersionInfo() {
        return this._versionInfo;
    }

    public ObjectMD5 getEtag() {
        return this._etag;
    }

    private static final PerformanceCounter updateMetadataFileWriteDelegate = new PerformanceCounter("updateMetadataFileWriteDelegate");

    /**
     * Called at the end of the Update File when user metadata is added.
     */
    public void updateMetadata(final Map<String, String> systemMD,
            final List<ObjectRecords.HeadSystemMetadata> headSysMd, final List<UserMetadata> userMd)
            throws ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        // New system metadata overwrites entries with the same key; a null argument here or below
        // throws NullPointerException.
        this._sysMdMap.putAll(systemMD);
        List<HeadSystemMetadata> newHeadSystemMD = Lists.newArrayList();
        if (this._headSysMdList != null) {
            // Existing head entries whose key appears in the new list are dropped and the new ones
            // appended; for example, [a, b] updated with [b', c] gives [a, b', c].
            newHeadSystemMD = this._headSysMdList.stream().filter(
                    headSystemMetadata -> headSysMd.stream().noneMatch(
                            headSystemMetadata1 -> headSystemMetadata1.getKey().equals(headSystemMetadata.getKey()))).collect(Collectors.toList());

        }
        newHeadSystemMD.addAll(headSysMd);
        _headSysMdList = newHeadSystemMD;

        List<UserMetadata> newUserMD = Lists.newArrayList();
        if (this._umdRecords != null) {
            // Same replace-by-key merge for user metadata; the size entry is then recomputed from
            // the merged list and the records are rebuilt with it.
            newUserMD = this._umdRecords.stream().filter(
                    userMetadata -> userMd.stream().noneMatch(
                            headSystemMetadata1 -> headSystemMetadata1.getKey().equals(userMetadata.getKey()))).collect(Collectors.toList());

        }
        newUserMD.addAll(userMd);

        this._umdRecords = newUserMD;
        long umdSize = 0;
        if (this._umdRecords != null) {
            for (UserMetadata umd : this._umdRecords) {
                umdSize += umd.getSerializedSize();
            }

        }
        this._sysMdMap.put("user-metadata-size", Long.toString(umdSize));
        constructUpdateMetadataRecords();
        updateMetadataFileWriteDelegate.count(startTime);
    }

    /**
     * Called back once, from handleWrite, when the stream ends in wait mode, after the length,
     * range and size entry are updated and before the records are rebuilt.
     */
    public interface EndOfFileHandler {
        public void handleEndOfFile(UpdateFileWriteDelegate writeDelegate) throws ObjectControllerException;
    }

}
