/*
 * Base for file-system requests, holding a target addressed in one of two ways: by a full path,
 * which is split into a file name and a parent path, or by a parent oid, owner zone and name. Each
 * constructor sets only its own fields, so the other addressing fields stay null.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemPathParser;
import com.emc.storageos.data.object.request.ObjectBaseRequest;

public class FileSystemAccessBaseRequest extends ObjectBaseRequest {
    private String          _path;
    private String          _fileName;
    private String          _parentPath;

    private String          _parentOid;
    private String          _parentOwnerZone;
    //Construct a FileSystemAccessRequest from a path string
    public FileSystemAccessBaseRequest(ApiBaseRequest request, String path) {
        super(request);
        _path           = path;
        String names[]  = FileSystemPathParser.normalizePath(path);
        // The last path element becomes the name; an empty result gives an empty name rather than
        // an error.
        _fileName       = (names.length > 0) ? names[names.length - 1] : "";

        // Joins every element but the last with slashes and no trailing slash; e.g. [a, b, c]
        // gives parent "a/b" and name "c", while a one-element path gives parent "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < (names.length - 1); i++) {
            sb.append(names[i]);
            if (i < (names.length - 2)) {
                sb.append("/");
            }
        }

        _parentPath     = sb.toString();
    }

    //Construct a FileSystemAccessRequest from a parent_oid and name
    //Typically this is used to construct secondary request
    public FileSystemAccessBaseRequest(ApiBaseRequest request, String oid, String parentOwnerZone, String name) {
        super(request);
    	_parentOid = oid;
        _fileName = name;
        _parentOwnerZone = parentOwnerZone;
    }

    public String get_path() {
        return _path;
    }

    public String get_fileName() {
        return _fileName;
    }

    public String get_parentPath() {
        return _parentPath;
    }
    
    public String get_parentOid() {
        return _parentOid;
    }
    
    public String get_parentOwnerZone() {
        return _parentOwnerZone;
    }

}
