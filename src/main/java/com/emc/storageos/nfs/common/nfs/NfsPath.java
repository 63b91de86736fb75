/*
 * Splits a relative path of the form namespace/bucket/rest into its namespace, bucket and
 * remaining path. The constructor does all parsing once into final fields, and the getters only
 * return them. It throws IOException for a null or empty input, a leading slash, no slash at all,
 * or an empty namespace or bucket.
 */
package com.emc.storageos.nfs.common.nfs;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfsPath {
    
    private static final Logger _log = LoggerFactory.getLogger(NfsPath.class);
    
    private final String _completePath;
    private final String _namespace;
    private final String _bucket;
    private final String _path;
    
    public String getNamespace() {
        return _namespace;
    }

    public String getBucket() {
        return _bucket;
    }

    public String getPath() {
        return _path;
    }

    public NfsPath(String path) throws IOException {
       
        if( (path == null) || path.isEmpty()) throw new IOException("Path " + path + " is not a valid path");
        
        _completePath = path;
       
        // path should not start with /
        if (path.startsWith("/")) throw new IOException("Path " + path + " is not a valid path");
        
        int begin = 0;
        int end = path.indexOf("/");
        
        // Without a first slash there is no bucket part, so input such as "ns" is rejected here.
        if (end == -1) throw new IOException("Path " + path + " is not a valid path");
        _namespace = path.substring(begin, end);
        
        if( (_namespace == null) || _namespace.isEmpty()) throw new IOException("Path " + path + " is not a valid path. No namespace found");
        
        begin = end;
        end = path.indexOf("/", begin+1);
        // With no second slash the remainder is the bucket: "ns/b" gives bucket "b" and an empty
        // path.
        if (end == -1) {
            _bucket = path.substring(begin+1);
            _path = "";
            _log.debug("Setting path to {} for complete path {}", _path, _completePath);
        } else {
            _bucket = path.substring(begin+1, end);
            // A trailing slash after the bucket, as in "ns/b/", leaves the path empty.
            if (end+1 < path.length()) {
                _path = path.substring(end+1);
            } else {
                _path = "";
            }
        }
        
        if( (_bucket == null) || _bucket.isEmpty()) throw new IOException("Path " + path + " is not a valid path. No bucket found");
        
        _log.debug("From given path {} constructed NfsPath object {}", path, toString());
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("complete path = ").append(_completePath)
        
        .append(" namespace = ").append(_namespace)
        .append(" bucket = ").append(_bucket)
        .append(" path").append(" = ").append(_path);
        return sb.toString();
    }
    
    /**
     * For "ns/b/x/y" this gives "/ns/b". The remaining path is dropped.
     */
    public String getBucketPath() {
        return "/" + _namespace + "/" + _bucket;
    }

    
    public String getCompletePath() {
        return _completePath;
    }

}
