/*
 * Holds the data shapes and helpers for multipart uploads: holders for initiate, complete,
 * list-parts and list-uploads results, plus Upload records that can test themselves against
 * listing criteria. isAfterMarker and isUnderPrefix check one Upload against a request's marker,
 * prefix and delimiter, getCommonPrefix gives the rolled-up key, and retainMaxUploads cuts a
 * sorted set to the page size and splits entries without an upload id into common prefixes. The
 * NONE_* strings stand for an absent marker, prefix or delimiter, and the static convertToGPB and
 * convertFromGPB methods map Upload and ModifiedPart to and from MPURecords messages.
 */
package com.emc.storageos.data.object.utils;

import java.net.URI;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

/**
 * class that contains Multipart Upload parameters for use by ECS parts of the object controller
 *
 */
public class MultipartUploadParams {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(MultipartUploadParams.class);
    /*
     * e.g.
     * <InitiateMultipartUploadResult>
     * <Bucket>example-bucket</Bucket>
     * <Key>example-object</Key>
     * <UploadId>VXBsb2FkIElEIGZvciA2aWWpbmcncyBteS1tb3ZpZS5t9ycw</UploadId>
     * </InitiateMultipartUploadResult>
     */
    public static class InitiateMultipartUploadResult {
        public String m_keypool;
        public String m_key;
        public String m_uploadId;
    }

    /*
     * e.g.
     * <Complete>
     * <Part>
     * <PartNumber>1</PartNumber>
     * <ETag>"a54357aff0632cce46d942af68356b38"</ETag>
     * </Part>
     * <Part>
     * <PartNumber>2</PartNumber>
     * <ETag>"0c78aef83f66abc1fa1e8477f296d394"</ETag>
     * </Part>
     * <Part>
     * <PartNumber>3</PartNumber>
     * <ETag>"acbd18db4cc2f85cedef654fccc4a4d8"</ETag>
     * </Part>
     * </Complete>
     */
    public static class CompleteMultipartUpload {
        /**
         * Parts stay in the order added; nothing here sorts them or removes duplicate part
         * numbers.
         */
        public List<Part> partList = new LinkedList<Part>();
    }

    public static class Part {
        public int m_partNumber;
        public String m_etag;
        public Part(int partNumber, String etag) {
            m_partNumber = partNumber;
            m_etag = etag;
        }
        /**
         * Leaves m_partNumber at 0 and m_etag null until they are assigned.
         */
        public Part() {
        }
    }

    public static class ModifiedPart {
        public int m_partNumber;
        public Date m_lastModified;
        public String m_etag;
        public long m_size;

        public ModifiedPart(int partNumber, Date lastModified, String etag, long size) {
            m_partNumber = partNumber;
            // The date is cloned so later changes to the caller's Date do not alter this part;
            // null stays null.
            m_lastModified = (lastModified == null) ? null : (Date) lastModified.clone();
            m_etag = etag;
            m_size = size;
        }
    }

    /*
     * e.g.
     * <CompleteMultipartUploadResult>
     * <Bucket>us-gp2</Bucket>
     * <Key>example-object</Key>
     * <ETag>"3858f62230ac3c915f300c664312c11f-9"</ETag>
     * </CompleteMultipartUploadResult>
     */
    public static class CompleteMultipartUploadResult {
        public URI m_location;
        public String m_keypool;
        public String m_key;
        public String m_etag;
    }

    public static class ListPartsResult {
        public String m_keypool;
        public String m_key;
        public String m_uploadId;
        public Role m_initiator;
        public Role m_owner;
        public String m_storageClass;
        public String m_partNumberMarker;
        public int m_nextPartNumberMarker;
        public int m_maxParts;
        public boolean m_isTruncated;
        public List<MultipartUploadParams.ModifiedPart> m_partList;
    }

    public static class Role {
        // Used for both Initiator and Owner: an id and a displayName.
        public String m_id;
        public String m_displayName;
    }

    public static class Upload {
        public String m_key;
        public String m_uploadId;
        public String m_initiator;
        public String m_owner;
        public Date m_initiated;
        public String m_storageClass;
        /**
         * One shared comparator: orders by key, then by initiated time, with a missing time
         * sorting first.
         */
        private static Comparator<Upload> comparator = new KeyInitiatedTimeComparator();

        public static class KeyInitiatedTimeComparator implements Comparator<Upload> {
            @Override
            public int compare(Upload o1, Upload o2) {
                Upload u1 = o1;
                Upload u2 = o2;
                // Keys are compared first, as strings; a null key in the first argument throws
                // NullPointerException.
                if (!u1.m_key.equals(u2.m_key)) {
                    return u1.m_key.compareTo(u2.m_key);
                }
                else {
                    // For the same key, a missing time sorts before any present one and two
                    // missing times compare equal; the upload id is never consulted, so same-key
                    // uploads with no time are ties.
                    if (u1.m_initiated == null && u2.m_initiated != null) {
                        return -1;
                    }
                    else if (u1.m_initiated == null && u2.m_initiated == null) {
                        return 0;
                    }
                    else if (u1.m_initiated != null && u2.m_initiated == null) {
                        return 1;
                    }
                    else {
                        return u1.m_initiated.compareTo(u2.m_initiated);
                    }
                }
            }
        }

        /**
         * Tells whether this upload lies strictly after the listing marker. Example: key marker
         * "b" with no upload-id marker gives false for key "b" and true for "c"; with the same key
         * and no uploadMarker object, ids are compared as strings, so marker "u5" and id "u7" give
         * true.
         */
        public boolean isAfterMarker(String keyMarker, String uploadIdMarker, Upload uploadMarker) {
            // keyMarker and uploadIdMarker must be non-null; NONE_KEY_MARKER means no marker, so
            // every upload passes.
            if (keyMarker.equals(NONE_KEY_MARKER)) {
                return true;
            }

            // Key marker only: strictly greater keys follow, and an equal key is excluded.
            if (uploadIdMarker.equals(NONE_UPLOAD_ID_MARKER)) {
                return m_key.compareTo(keyMarker) > 0;
            }

            // The synthesized marker has no initiated time, so a same-key upload follows it only
            // if its upload id is greater.
            if (uploadMarker == null) {
                if (m_key.equals(keyMarker)) {
                    return m_uploadId != null && m_uploadId.compareTo(uploadIdMarker) > 0;
                }
                // Reached only when the key differs from keyMarker, so the comparator's answer
                // comes from the key comparison alone.
                uploadMarker = new Upload();
                uploadMarker.m_key = keyMarker;
                uploadMarker.m_uploadId = uploadIdMarker;
            }

            // With a real uploadMarker and the same key, this upload follows only if its initiated
            // time is later, a missing time counting as earliest.
            return comparator.compare(this, uploadMarker) > 0;
        }

        /**
         * Tells whether this key is listed directly rather than folded into a common prefix.
         * Example: prefix "photos/" and delimiter "/" accept "photos/a.jpg" but reject
         * "photos/x/b.jpg", whose remainder after the prefix contains "/".
         */
        public boolean isUnderPrefix(String prefix, String delimeter) {
            // Without a delimiter only the prefix matters, and NONE_PREFIX accepts every key.
            if (delimeter.equals(NONE_DELIMITER)) {
                if (prefix.equals(NONE_PREFIX)) {
                    return true;
                }

                return m_key.startsWith(prefix);
            }

            if (!prefix.equals(NONE_PREFIX)) {
                return m_key.startsWith(prefix)
                        && m_key.substring(prefix.length()).contains(delimeter) == false;
            }

            // Delimiter but no prefix: only keys with no delimiter anywhere are direct entries.
            return m_key.contains(delimeter) == false;
        }

        /**
         * Returns the key up to and including the first delimiter after the prefix, or null when
         * there is no delimiter, the key lacks the prefix, or no delimiter follows it. Example:
         * key "a/b/c", prefix "a/" and delimiter "/" find index 3 and return "a/b/".
         */
        public String getCommonPrefix(String prefix, String delimeter) {
            int endIndex = -1;
            if (!delimeter.equals(NONE_DELIMITER)) {
                if (!prefix.equals(NONE_PREFIX)) {
                    if (m_key.startsWith(prefix)) {
                        endIndex = m_key.indexOf(delimeter, prefix.length());
                    }
                }
                else {
                    endIndex = m_key.indexOf(delimeter, 0);
                }
            }

            String commonPrefix = null;
            if (endIndex != -1) {
                // Adding the delimiter length keeps the whole delimiter in the result.
                commonPrefix = m_key.substring(0, endIndex + delimeter.length());
            }

            return commonPrefix;
        }

        @Override
        public String toString() {
            return String.format("key:%s;uploadId:%s;owner:%s;initiated:%s", m_key, m_uploadId, m_owner, m_initiated);
        }
    }

    public static class ListMultipartUploadsResult {
        public String m_bucket;
        public String m_keyMarker;
        public String m_uploadIdMarker;
        public String m_nextKeyMarker;
        public String m_nextUploadIdMarker;
        public int m_maxUploads;
        public boolean m_isTruncated;
        public List<MultipartUploadParams.Upload> m_uploadList;
        /**
         * Not created by the constructor; it must be assigned before retainMaxUploads, which adds
         * to it.
         */
        public SortedSet<String> m_commonPrefixSet;
        public String m_prefix;
        public String m_delimiter;
        public String m_keyPoolId;

        public ListMultipartUploadsResult() {
            m_uploadList = new LinkedList<MultipartUploadParams.Upload>();
            m_isTruncated = false;
        }

        /**
         * Keeps the first m_maxUploads entries of the set, in its order, as one page, and
         * common-prefix entries count toward the limit. Example: five entries with a limit of
         * three keep entries one to three, mark the result truncated, and take the next markers
         * from entry three.
         */
        public void retainMaxUploads(SortedSet<Upload> set, ListMultipartUploadParam param) {
            List<Upload> list = new LinkedList<Upload>(set);
            if (list.size() > param.m_maxUploads) {
                list = list.subList(0, param.m_maxUploads);
                m_isTruncated = true;

                // The last kept entry becomes the next marker; when it is a common-prefix entry,
                // the next upload-id marker is null.
                Upload nextMarker = list.get(param.m_maxUploads - 1);
                m_nextKeyMarker = nextMarker.m_key;
                m_nextUploadIdMarker = nextMarker.m_uploadId;
            }

            for (Upload upload : list) {
                // A null upload id marks an entry that stands for a common prefix, so only its key
                // is recorded.
                if (upload.m_uploadId == null) {
                    m_commonPrefixSet.add(upload.m_key);
                }
                else {
                    m_uploadList.add(upload);
                }
            }
        }

        public String getKeypoolId() {
            return m_keyPoolId;
        }

        public void setKeypoolId(String m_keypoolId) {
            this.m_keyPoolId = m_keypoolId;
        }
    }

    /**
     * These sentinels are compared with equals to mean an absent value, so a real key, prefix or
     * delimiter equal to one of them is read as absent.
     */
    public static final String NONE_KEY_MARKER = "NONE_KEY_MARKER";
    public static final String NONE_UPLOAD_ID_MARKER = "NONE_UPLOAD_ID_MARKER";
    public static final String NONE_PREFIX = "NONE_PREFIX";
    public static final String NONE_DELIMITER = "NONE_DELIMITER";

    public static class ListMultipartUploadParam {
        public String m_delimiter;
        public int m_maxUploads;
        public String m_keyMarker;
        public String m_prefix;
        public String m_uploadIdMarker;
    }

    /**
     * Key and upload id are always set; the other fields only when non-null, with the initiated
     * time stored as epoch milliseconds.
     */
    static public MPURecords.MultiPartUpload convertToGPB(MultipartUploadParams.Upload upload) {
        MPURecords.MultiPartUpload.Builder builder = MPURecords.MultiPartUpload.newBuilder();

        builder.setKey(upload.m_key);
        builder.setUploadId(upload.m_uploadId);
        if (upload.m_initiator != null) {
            builder.setInitiator(upload.m_initiator);
        }
        if (upload.m_initiated != null) {
            builder.setInitiated(upload.m_initiated.getTime());
        }
        if (upload.m_owner != null) {
            builder.setOwner(upload.m_owner);
        }
        if (upload.m_storageClass != null) {
            builder.setStorageClass(upload.m_storageClass);
        }

        return builder.build();
    }

    /**
     * No presence check is made, so lastModified always becomes a Date, which the ModifiedPart
     * constructor then clones.
     */
    static public MultipartUploadParams.ModifiedPart convertFromGPB(MPURecords.MultiPart multipart) {
        MultipartUploadParams.ModifiedPart part = new MultipartUploadParams.ModifiedPart(
                multipart.getPartId(), new Date(multipart.getLastModified()), multipart.getEtag(), multipart.getSize());
        return part;
    }

    static public MPURecords.MultiPart convertToGPB(MultipartUploadParams.ModifiedPart part) {
        MPURecords.MultiPart.Builder builder = MPURecords.MultiPart.newBuilder();

        builder.setPartId(part.m_partNumber);
        builder.setSize(part.m_size);
        if (part.m_etag != null) {
            builder.setEtag(part.m_etag);
        }
        // m_lastModified must be non-null here, unlike the optional etag, or getTime throws
        // NullPointerException.
        builder.setLastModified(part.m_lastModified.getTime());

        return builder.build();
    }

    /**
     * Reverses the upload conversion: fields absent from the record stay null, and the stored
     * milliseconds become a Date again.
     */
    static public MultipartUploadParams.Upload convertFromGPB(MPURecords.MultiPartUpload multipart) {
        MultipartUploadParams.Upload upload = new MultipartUploadParams.Upload();
        upload.m_key = multipart.getKey();
        upload.m_uploadId = multipart.getUploadId();
        if (multipart.hasInitiator()) {
            upload.m_initiator = multipart.getInitiator();
        }
        if (multipart.hasInitiated()) {
            upload.m_initiated = new Date(multipart.getInitiated());
        }
        if (multipart.hasOwner()) {
            upload.m_owner = multipart.getOwner();
        }
        if (multipart.hasStorageClass()) {
            upload.m_storageClass = multipart.getStorageClass();
        }

        return upload;
    }

    public static final int NON_PART_MARKER = -1;
}
