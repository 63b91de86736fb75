/*
 * Bundles what is needed to create a file: path, content length, ACL, ETag, metadata for the
 * object and its head, user metadata, and how the object's id is produced. The content comes from
 * one of two sources, an InputStream or a list of segment locations; each public constructor
 * passes null for the other into one private constructor that assigns every field. The oid
 * constructor supplies a preset id in place of a UUID factory. The default-group methods edit the
 * held ACLs in place, and the parent oid is the only field set after construction.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.ObjectUUIDFactoryType;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.acl.CustomGroup;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileCreateRequest extends FileSystemAccessBaseRequest {
    private long                            _contentLength;
    private Acl                             _acl;
    private ObjectMD5                       _etag;
    private InputStream                     _inputStream;
    /**
     * Set only by the segment-location constructor; null whenever the content comes from
     * _inputStream.
     */
    private List<SegmentLocationRecord.SegmentLocation> _segmentLocations;
    private Map<String, String>             _systemMd;
    private Map<String, String>             _headSystemMd; // store system metadata to dt object head

    private Set<UserMetadataRecord>         _userMd;
    
    /**
     * Null when the oid constructor is used, since a supplied oid takes the place of UUID
     * generation.
     */
    private ObjectUUIDFactoryType           _uuidFactory;

    Acl                     _ancestorAcl;
    boolean                 _createAncestor;
    boolean                 _overwriteData;

    String                  _oid = null; //oid attribute to avoid UUID generation when it can be provided directly
    /**
     * Separate from the base class's _parentOid: get_parentOid and getParentOid return different
     * fields, and this one stays null until setParentOid is called.
     */
    private String          parentOid = null;

    /**
     * Only the stream constructor sets this; the segment and oid constructors leave it null.
     */
    private HeadType _headType;

    public FileCreateRequest(ApiBaseRequest request, String path, long contentLength, Acl acl,
            ObjectMD5 etag, InputStream inputStream, Map<String, String> sysMd, 
            Map<String, String> headSysMd,
            Set<UserMetadataRecord> userMd, ObjectUUIDFactoryType uuidFactory, Acl ancestorAcl, boolean createAncestor, boolean overwrite,
            HeadType headType) {
    	// Stream-based create: the segment location list is passed as null.
    	this(request, path, contentLength, acl, etag, inputStream, null,
    			sysMd, headSysMd, userMd, uuidFactory, ancestorAcl, createAncestor, overwrite, headType);
    }
    
    public FileCreateRequest(ApiBaseRequest request, String path, long contentLength, Acl acl,
            ObjectMD5 etag, List<SegmentLocationRecord.SegmentLocation> segmentLocations, Map<String, String> sysMd,
            Map<String, String> headSysMd,
            Set<UserMetadataRecord> userMd, ObjectUUIDFactoryType uuidFactory, Acl ancestorAcl, boolean createAncestor, boolean overwrite) {
    	// Segment-based create: no stream and no head type, so getHeadType returns null for these
    	// requests.
    	this(request, path, contentLength, acl, etag, null, segmentLocations,
    			sysMd, headSysMd, userMd, uuidFactory, ancestorAcl, createAncestor, overwrite, null);
    }
    
    /**
     * Private so that callers go through one of the public forms, each of which passes null for
     * one of the two content sources.
     */
    private FileCreateRequest(ApiBaseRequest request, String path, long contentLength, Acl acl,
            ObjectMD5 etag, InputStream inputStream, List<SegmentLocationRecord.SegmentLocation> segmentLocations, Map<String, String> sysMd, 
            Map<String, String> headSysMd,
            Set<UserMetadataRecord> userMd, ObjectUUIDFactoryType uuidFactory, Acl ancestorAcl, boolean createAncestor, boolean overwrite,
            HeadType headType) {
        super(request, path);
        _contentLength      = contentLength;
        _acl                = acl;
        _etag               = etag;
        _inputStream        = inputStream;
        _segmentLocations   = segmentLocations;
        _systemMd           = sysMd;
        _headSystemMd      = headSysMd;
        _userMd             = userMd;
        _uuidFactory        = uuidFactory;
        _createAncestor     = createAncestor;
        _overwriteData      = overwrite;
        _ancestorAcl        = ancestorAcl;
        _headType        = headType;
    }

    public FileCreateRequest(ApiBaseRequest request, String path, String oid, long contentLength, Acl acl,
            ObjectMD5 etag, InputStream inputStream, Map<String, String> sysMd, Map<String, String> headSysMd,
            Set<UserMetadataRecord> userMd, Acl ancestorAcl, boolean createAncestor, boolean overwrite) {
        // Delegates with null segments, null UUID factory and null head type; _oid is assigned
        // afterwards because the shared constructor leaves it null.
        this(request, path, contentLength, acl, etag, inputStream, null, sysMd, headSysMd,
                userMd, null, ancestorAcl, createAncestor, overwrite, null);
        _oid = oid;
    }

    public long get_contentLength() {
        return _contentLength;
    }

    public Acl get_acl() {
        return _acl;
    }

    public Acl get_ancestorAcl() {
        return _ancestorAcl;
    }

    public ObjectMD5 get_etag() {
        return _etag;
    }

    /**
     * Returns the stream as given, without copying; whoever reads it consumes it, so the content
     * can be read through only once.
     */
    public InputStream get_inputStream() {
        return _inputStream;
    }

    public List<SegmentLocationRecord.SegmentLocation> get_segmentLocations() {
        return _segmentLocations;
    }

    public Map<String, String> get_systemMd() {
        return _systemMd;
    }

    public Set<UserMetadataRecord> get_userMd() {
        return _userMd;
    }

    public ObjectUUIDFactoryType get_UUIDFactory() {
        return _uuidFactory;
    }

    public boolean shouldCreateAncestor() {
        return _createAncestor;
    }

    public boolean shouldOverwriteData() {
        return _overwriteData;
    }

    public String getOid() {
        return _oid;
    }

    public Map<String, String> getHeadSystemMd() {
        return _headSystemMd;
    }

    public HeadType getHeadType() {
        return _headType;
    }

    public void setParentOid(String parentOid) {
        this.parentOid = parentOid;
    }

    public String getParentOid() {
        return parentOid;
    }

    /**
     * Gives the file's ACL a primary group only if it has none or one with an empty name; that
     * group receives the given permissions plus READ_ACL. Nothing changes if the ACL or the group
     * is null.
     */
    public void setDefaultGroup(String group, Set<AcePermission> permission) {
        if (_acl != null) {
            CustomGroup pgroup = _acl.getPrimaryGroup();
            if (group != null && (pgroup == null || pgroup.getGroupName().isEmpty())) {
                _acl.setPrimaryGroup(new CustomGroup(group), permission);
                _acl.addAce(new CustomGroup(group), AcePermission.READ_ACL);
            }
        }
    }

    /**
     * Applies the same default-group rule to the ancestor ACL, which is null unless a constructor
     * received one.
     */
    public void setAncestorDefaultGroup(String group, Set<AcePermission> permission) {
        if (_ancestorAcl != null) {
            CustomGroup pgroup = _ancestorAcl.getPrimaryGroup();
            if (group != null && (pgroup == null || pgroup.getGroupName().isEmpty())) {
                _ancestorAcl.setPrimaryGroup(new CustomGroup(group), permission);
                _ancestorAcl.addAce(new CustomGroup(group), AcePermission.READ_ACL);
            }
        }
    }

}
