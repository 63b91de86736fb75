package com.emc.storageos.nfs.common.mount;

import com.emc.storageos.nfs.common.nfs.AccessPrivilege;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Entry in the exports table: an export path and the host groups it is exported to.
 */
public class ExportEntry {
    
    private static final Logger _log = LoggerFactory.getLogger(ExportEntry.class);
    
    /**
     * Holds the export path.
     */
    private final String _path;
    /**
     * Holds the host group list along with the export options presents for each entry.
     */
    private final HostGroupsList _groups;

    /**
     * Creates an export entry.
     * 
     * @param path
     *            The path string.
     * @param groups
     *            The request's client list.
     */
    public ExportEntry(final String path, final HostGroupsList groups) {
        _path = path;
        _groups = groups;
    }

    /**
     * Returns the path.
     * 
     * @return The export path string
     */
    public String getPath() {
        return _path;
    }

    /**
     * Returns the host groups list.
     * @return Host Groups List
     */
    public HostGroupsList getGroups() {
        return _groups;
    }

    /**
     * Compares the exports rows are equal or not.
     * 
     * @param o
     *            the input object being compared
     * @return true when equal
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ExportEntry)) {
            return false;
        } else {
            final ExportEntry m = (ExportEntry) o;
            return (getPath().equals(m.getPath()) && getGroups().equals(m.getGroups()));
        }

    }

    /**
     * Computes the hashcode of this object.
     * 
     * @return The hashcode value
     */
    @Override
    public int hashCode() {
        return getPath().hashCode() * 31 + getGroups().hashCode();
    }
    
/**
     * Get the access privilege.
     * @param client IP Address of the Client.
     * @return Access privilege of the client
     */
    public AccessPrivilege getAccessPrivilege(InetAddress client) {
    	AccessPrivilege accessPrivilege = AccessPrivilege.NONE;
    	
    	MountOptions mountOptions=getMountOptions(client);
    	if (mountOptions != null) {
    		return mountOptions.getAccessPrivilege();
    	}
    	return accessPrivilege;
    }
    
    /**
     * Get mount options for the export.
     * @param client IP Address of the Client.
     * @return Mount Options
     */
    public MountOptions getMountOptions(InetAddress client) {
    	MountOptions mountOptions = new MountOptions();
        HostGroupsList hostGroupsList = getGroups();
        if (hostGroupsList == null) {
        	_log.warn("No Host Group list found.");
        	return mountOptions;
        }
        mountOptions=hostGroupsList.getOptions(client);
        if (mountOptions == null) {
        	_log.warn("No mount options available and HostGroupsList:{}",new Object[]{hostGroupsList.getHostGroupList()});
        }
        return mountOptions;
        
    }

}
