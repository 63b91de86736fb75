/*
 * Describes a directory listing, addressed either by path or by a parent oid, owner zone and file
 * name, with a continuation token, a limit, a recursion flag and a flag to leave directories out.
 * An optional set of system metadata keys can be attached.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;

import java.util.HashSet;
import java.util.Set;

public class DirectoryReadRequest extends FileSystemAccessBaseRequest {
    private boolean         _recursive = false;
    private String          _token;
    private int             _limit;
    private boolean         _excludeDirectory = false;
    /**
     * Never null: constructors without a key set leave it empty, and the getter hands out this
     * live set, so callers can add keys to it.
     */
    private final Set<String> _smdKeys = new HashSet<String>();
    
    public DirectoryReadRequest(ApiBaseRequest apiReq, String path, String token, int limit, boolean recursive,
            boolean excludeDir) {
        super(apiReq, path);
        _limit = limit;
        _token = token;
        _recursive = recursive;
        _excludeDirectory    = excludeDir;
    }

    public DirectoryReadRequest(ApiBaseRequest apiReq, String path, String token, int limit, boolean recursive,
            boolean excludeDir, Set<String> smdKeys) {
        this(apiReq, path, token, limit, recursive, excludeDir);
        // Copies the caller's keys rather than keeping the reference, so later changes to the
        // passed set do not reach this request; duplicates collapse.
        _smdKeys.addAll(smdKeys);
    }

    public DirectoryReadRequest(ApiBaseRequest apiReq, String oid, String parentOwnerZone, String fileName, String token, int limit, 
            boolean recursive, boolean excludeDir) {
        // The oid-based base constructor leaves the path and parent path null, and this form never
        // fills the metadata key set.
        super(apiReq, oid, parentOwnerZone, fileName);
        _limit = limit;
        _token = token;
        _recursive = recursive;
        _excludeDirectory    = excludeDir;
    }
    
    public boolean is_recursive() {
        return _recursive;
    }

    public String get_token() {
        return _token;
    }

    public int get_limit() {
        return _limit;
    }

    public boolean shouldExcludeDirectory() {
        return _excludeDirectory;
    }
    
    public Set<String> getSmdKeys() {
        return _smdKeys;
    }
}
