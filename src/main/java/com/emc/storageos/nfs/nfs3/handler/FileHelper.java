/*
 * Static helpers used by the NFSv3 handlers to build caller credentials and to read object
 * metadata through ClientAPIWrapper. Each metadata read returns a Result that pairs the map with
 * the error of the last backend call; the map is null on failure. The path and by-handle readers
 * fall back to a link-stat call when the object is not found, and report a symlink's size as the
 * length of its target path. getLatestFileObjectAttributes builds on the by-handle reader and
 * turns the metadata into FileObjectAttributes.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHelper {
	private static final Logger _log = LoggerFactory
            .getLogger(FileHelper.class);
	
	/**
	 * Decodes the mode bits of the attributes through Permissions and reports whether the sticky
	 * bit is set.
	 */
	public final static boolean isSticky(Nfs3FileAttributes fileAttributes) {
        Permissions actualPermissions = new Permissions(fileAttributes.getMode());
        _log.debug("isSticky : {}", actualPermissions.hasStickyBit(), fileAttributes);
        return actualPermissions.hasStickyBit();
    }
    
	/**
	 * User and group both come from the security handler for this export and client address. The
	 * group set holds at most that one group, and it is empty when the handler returns null for
	 * the group.
	 */
	public static Credential getUserCredential(SecurityHandler securityHandler, String exportId, InetAddress client) {
	    String user, grp;
	    Set<String> usrGroups = new HashSet<String>();
	    
        grp = securityHandler.getGroup(exportId, client);
	    if(grp != null) {
	        usrGroups.add(grp);
	    }
        user = securityHandler.getUser(exportId, client);
        Credential credential = new Credential(user, usrGroups);
        return credential;        
	}
	
	/**
	 * Built with the three-argument Credential constructor with its flag set to true, unlike the
	 * two-argument form in getUserCredential, and with an empty group set.
	 */
	public static Credential getSuperUserCredential() {
	    return new Credential("", new HashSet<String>(), true);
	}
	
	public static Result<Map<String,String>> getSystemMetadata(ClientAPIWrapper clientApi, String namespace, 
	                                                              String bucket, String path, Credential
	                                                              credential) {
	    Map<String,String> metadata = null;
	    // The returned error drives the branches below: OK keeps the map, object-not-found retries
	    // the path as a link, and any other error is logged and leaves the map null.
	    Result<Map<String,String>> metadataResult  = clientApi.GetSystemMetadata(namespace, bucket, path, credential);
        if (metadataResult.error() == ObjectAccessException.Error.ERROR_OK )  {
        	metadata = metadataResult.result();
        	if(_log.isDebugEnabled()) {
        		_log.debug("=======================================");
        		_log.debug("Metadata for {}", (namespace+"/"+bucket+"/"+path));
        		// Runs only when debug is enabled. acl2 entries are unmarshalled so the log shows
        		// the ACL followed by the setuid value and the sgid and sticky flags.
        		for(String key : metadata.keySet()) {
        			if(key.equalsIgnoreCase("acl2")) {
        		        Acl acl = Acl.unmarshal(metadata.get(key));
        				_log.debug("{}\t\t\t: {}", key, acl.toString()+"{"+metadataResult.result().get("setuid")+","+acl.isSgid()+","+acl.isSticky()+"}");
        		    } else {
        		    	_log.debug("{}\t\t\t: {}", key, metadata.get(key));
        		    }
                }
        		_log.debug("=======================================");
        	}
        } else if (metadataResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND ) {
            // A path with no regular object metadata is retried as a link. metadataResult is
            // replaced here, so the error returned at the end reflects this second call.
            metadataResult = clientApi.GetLinkStat(namespace, bucket, path, credential);
            if ( metadataResult.error() == ObjectAccessException.Error.ERROR_OK ) {
                metadata = metadataResult.result();
                _log.debug("type \t\t\t: {}", metadata.get("type"));
                if (metadata.get("type").equals("symlink")) {
                    String target = metadata.get("targetPath");
                    // A symlink's size is the character length of its target path; for example,
                    // targetPath "a/b.txt" gives size "7".
                    metadata.put("size", Integer.toString(target.length()));
                }
            } else {
                _log.error("ClientApi.GetLinkStat failed with error {}", metadataResult.error());
            }
        } else {
            _log.error("ClientApi.GetSystemMetadata failed with error {}",
                      metadataResult.error());
        }
        return new Result<Map<String,String>>(metadata, metadataResult.error());
	}
	
	/**
	 * Same flow as getSystemMetadata but keyed by blob handle instead of path. When the link-stat
	 * fallback also fails, its error is returned without being logged here.
	 */
	public static Result<Map<String,String>> getSystemMetadataByHandle(ClientAPIWrapper clientApi, String namespace, 
                                                                          String bucket, String blobHandle, Credential credential) {
	    Map<String,String> metadata = null;
	    Result<Map<String,String>> metadataResult  = clientApi.GetSystemMetadataByHandle(namespace, bucket, blobHandle, credential);
	    if (metadataResult.error() == ObjectAccessException.Error.ERROR_OK )  {
	        metadata = metadataResult.result();
	        if(_log.isDebugEnabled()) {
	            _log.debug("=======================================");
	            _log.debug("Metadata for {}", (namespace+"/"+bucket+"/oid:"+blobHandle));
                for (String key : metadata.keySet()) {
                    if(key.equalsIgnoreCase("acl2")) {
                        Acl acl = Acl.unmarshal(metadata.get(key));
                        _log.debug("{}\t\t\t: {}", key, acl.toString()+"{"+metadataResult.result().get("setuid")+"," +acl.isSgid()+","+acl.isSticky()+"}");
                    } else {
                        _log.debug("{}\t\t\t: {}", key, metadata.get(key));
                    }
                }
	            _log.debug("=======================================");
	        }
	    } else if (metadataResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND ) {
	        metadataResult = clientApi.GetLinkStatByHandle(namespace, bucket, blobHandle, credential);
	        if ( metadataResult.error() == ObjectAccessException.Error.ERROR_OK ) {
	            metadata = metadataResult.result();
	            _log.debug("type \t\t\t: {}", metadata.get("type"));
	            if (metadata.get("type").equals("symlink")) {
	                String target = metadata.get("targetPath");
	                metadata.put("size", Integer.toString(target.length()));
	            }
	        }
	    } else {
	        _log.error("ClientApi.GetSystemMetadata failed with error {}",
	                  metadataResult.error());
	    }
	    return new Result<Map<String,String>>(metadata, metadataResult.error());
	}
	
	/**
	 * Goes straight to the link stat by handle without first asking for system metadata, and
	 * applies the same symlink size rule. The map stays null unless the call returns OK.
	 */
	public static Result<Map<String,String>> getLinkStatByHandle(ClientAPIWrapper clientApi, String namespace, 
                                                                     String bucket, String blobHandle, Credential credential) {
	    Map<String,String> metadata = null;
	    Result<Map<String,String>> metadataResult = clientApi.GetLinkStatByHandle(namespace, bucket, blobHandle, credential);
	    if ( metadataResult.error() == ObjectAccessException.Error.ERROR_OK ) {
	        metadata = metadataResult.result();
            _log.debug("type \t\t\t: {}", metadata.get("type"));
            if (metadata.get("type").equals("symlink")) {
                String target = metadata.get("targetPath");
                metadata.put("size", Integer.toString(target.length()));
            }	        
	    }
	    return new Result<Map<String,String>>(metadata, metadataResult.error());	    
	}
	
	/**
	 * Reads metadata through getSystemMetadataByHandle, so a link is also found through its
	 * fallback, using the tenant, bucket, credential and client API carried by engineParams. Only
	 * an OK result is converted to attributes; on any other result the attributes are null and the
	 * error is passed through.
	 */
	public static Result<FileObjectAttributes> getLatestFileObjectAttributes(String blobHandle, EngineParams engineParams) 
	                                            throws Exception {
	    
	    FileObjectAttributes fileObjectAttributes = null;
	    
	    _log.info("Fetching latest attributes for {}",blobHandle);
        Result<Map<String,String>> metadataResult = getSystemMetadataByHandle(engineParams.getClientAPIWrapper(),
                engineParams.getTenant(),engineParams.getBucket(),blobHandle,engineParams.getCredential());
        if(metadataResult.error() == ObjectAccessException.Error.ERROR_OK ) {
            fileObjectAttributes = Nfs3Utils.convertToFileObjectAttributes(metadataResult.result());
        } else {
            _log.error("{} fetching attributes for {}",metadataResult.error(),blobHandle);
        }
        
        return new Result<FileObjectAttributes>(fileObjectAttributes, metadataResult.error());
	}
	
	/**
	 * Looks a file up by name under a parent handle and asks only for the attribute names that
	 * Nfs3Utils lists. Unlike the other readers it has no link fallback, so a not-found error is
	 * logged and returned unchanged.
	 */
	public static Result<Map<String,String>> getSystemMetadataByParent(ClientAPIWrapper clientApi, String namespace, 
	                                                                                String bucket, String parentHandle, String fileName, 
	                                                                                Credential credential) {
	    Map<String,String> metadata = null;
	    Result<Map<String,String>> metadataResult  = clientApi.GetSystemMetadata(namespace, bucket, parentHandle, fileName, credential,
                                                                                Nfs3Utils.getFileAttributeNames());
        if (metadataResult.error() == ObjectAccessException.Error.ERROR_OK )  {
            metadata = metadataResult.result();
            if(_log.isDebugEnabled()) {
        		_log.debug("=======================================");
        		_log.debug("Metadata for {}", (namespace+"/"+bucket+"/"+parentHandle+"/"+fileName));
        		for(String key : metadata.keySet()) {
        			if(key.equalsIgnoreCase("acl2")) {
        		        Acl acl = Acl.unmarshal(metadata.get(key));
        				_log.debug("{}\t\t\t: {}", key, acl.toString()+"{"+metadataResult.result().get("setuid")+","+acl.isSgid()+","+acl.isSticky()+"}");
        		    } else {
        		    	_log.debug("{}\t\t\t: {}", key, metadata.get(key));
        		    }
                }
        		_log.debug("=======================================");
        	}
        } else {
            _log.error("ClientApi.GetSystemMetadata failed with error {}",
                      metadataResult.error());
        }
        return new Result<Map<String,String>>(metadata, metadataResult.error());
	}
	
}
