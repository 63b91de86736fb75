package com.emc.storageos.objcontrol.object.shared.keypool;

import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.policy.KeypoolExpirationPolicy;

import java.net.URI;
import java.util.Collection;
import java.util.Set;

/**
 * What a request needs to know of the bucket (keypool) it addresses, as validated for the caller.
 * KeypoolFullName is the bucket id ("namespace.bucket"), KeypoolId the hash of it that keys the
 * bucket's entries in the list tables.
 */
public class KeypoolData {
    public String Namespace;
    public String KeypoolName;
    public String KeypoolFullName;
    public String KeypoolId;
    /**
     * The object virtual pool the bucket's data and tables live in.
     */
    public URI CoS;
    public String OwnerZone;
    /**
     * The name of the head type whose rules the bucket follows (HeadType).
     */
    public String ApiType;
    public String KeypoolOwner;
    public boolean keypoolOwnerChanged;
    public Collection<String> previousKpOwners;
    public long CurrentVersion;
    public VersioningStatus KeypoolVersioningState;
    public boolean FileSystemAccessEnabled;
    public boolean isStaleAllowed;
    public boolean isStaleEverAllowed;
    public boolean isMetadataSearchEnabled;
    public String KeypoolFileAccessMode;
    public String KeypoolPrevFileAccessMode;
    public Long FileAccessStartVersion;
    public Long FileAccessEndVersion;
    /**
     * The group and permissions new files and directories of a file-system bucket get.
     */
    public String defaultGroupName;
    public Set<AcePermission> defaultGroupFilePermissions;
    public Set<AcePermission> defaultGroupDirPermissions;
    /**
     * The bucket's expiration policy, null when it has none.
     */
    public KeypoolExpirationPolicy ExpirationPolicy;

    @Override
    public String toString() {
        return "KeypoolData[" + KeypoolFullName + ", cos=" + CoS + ", fs=" + FileSystemAccessEnabled + "]";
    }
}
