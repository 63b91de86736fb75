/*
 * Carries the inputs for creating a directory: the path (split into name and parent by the base
 * request), its ACL, system metadata for the object and for its head, user metadata, and either a
 * UUID factory or a preset oid. The constructors chain so that every field is assigned in one
 * place, and the oid variant assigns the oid afterwards. The two default-group methods change the
 * held ACLs in place, so they take effect only if called before those ACLs are handed on for the
 * create.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.ObjectUUIDFactoryType;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.acl.CustomGroup;

import java.util.Map;
import java.util.Set;

public class DirectoryCreateRequest  extends FileSystemAccessBaseRequest {

    /**
     * ACL for the target directory; may be null, in which case setDefaultGroup does nothing.
     */
    private Acl _acl;
    private Map<String, String> _systemMd;
    private Map<String, String> _headSystemMd; //store system metadata to dt object head

    private Set<UserMetadataRecord> _userMd;
    private ObjectUUIDFactoryType _uuidFactory;


    /**
     * ACL for ancestor directories created along the way; null unless the nine-argument
     * constructor received one.
     */
    Acl             _ancestorAcl;
    boolean         _createAncestor;

    String _oid = null; //directory oid attribute to avoid UUID generation when it can be provided directly
    
    public DirectoryCreateRequest(ApiBaseRequest request, String path, Acl acl, Map<String, String> sysMd, 
            Map<String, String> headSysMd, Set<UserMetadataRecord> userMd,
            ObjectUUIDFactoryType uuidFactory, boolean shouldCreateAncestor) {
        // Delegates with no ancestor ACL, so get_ancestorAcl returns null and
        // setAncestorDefaultGroup has no effect for requests built this way.
        this(request, path, acl, sysMd, headSysMd, userMd, uuidFactory, shouldCreateAncestor, null);
    }
    
    public DirectoryCreateRequest(ApiBaseRequest request, String path, Acl acl, Map<String, String> sysMd, 
            Map<String, String> headSysMd, Set<UserMetadataRecord> userMd,
            ObjectUUIDFactoryType uuidFactory, boolean shouldCreateAncestor, Acl ancestorAcl) {
        super(request, path);
        _acl = acl;
        _systemMd = sysMd;
        _headSystemMd = headSysMd;
        _userMd = userMd;
        _uuidFactory = uuidFactory;
        _createAncestor = shouldCreateAncestor;
        _ancestorAcl    = ancestorAcl;
    }

    public DirectoryCreateRequest(ApiBaseRequest request, String path, String oid, Acl acl, Map<String, String> sysMd,
            Map<String, String> headSysMd, Set<UserMetadataRecord> userMd, boolean shouldCreateAncestor) {
        // Passes a null UUID factory and no ancestor ACL; the supplied oid is set only after
        // delegation because the chained constructor never touches _oid.
        this(request, path, acl, sysMd, headSysMd, userMd, null, shouldCreateAncestor);
        _oid = oid;
    }

    public Acl get_acl() {
        return _acl;
    }

    public Acl get_ancestorAcl() {
        return _ancestorAcl;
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

    public String getOid() {
        return _oid;
    }

    public Map<String, String> getHeadSystemMd() {
        return _headSystemMd;
    }

    /**
     * Fills in the primary group only when none is set or its name is empty, so an existing group
     * is kept; e.g. with no primary group and group "staff", "staff" becomes primary with the
     * given permissions and also gets a READ_ACL entry. A null group or null ACL leaves everything
     * unchanged.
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
     * Same rule as setDefaultGroup, applied to the ancestor ACL instead of the directory's own.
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
