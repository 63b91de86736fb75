/*
 * Value pair of client address and mount path, compared and hashed on both. One host with the same
 * path therefore counts once as a map key or set member.
 */
package com.emc.storageos.nfs.common.mount;

import java.net.InetAddress;

public class MountEntry {
    private final InetAddress host;
    private final String path;
    
    public MountEntry(final InetAddress host, final String path){
        this.host=host;
        this.path=path;
    }
    
    public InetAddress host(){
        return host;
    }
    public String path(){
        return path;
    }
    @Override
    public boolean equals(Object o){
        if (this==o){
            return true;
        } else if (!(o instanceof MountEntry)){
            return false;
        } else{
            final MountEntry m = (MountEntry) o;
            return host().equals(m.host()) && path().equals(m.path());
        }
    }
    @Override
    public int hashCode(){
        // Combines the two hashes as host*31 + path, which stays consistent with equals.
        return host.hashCode() * 31 + path.hashCode();
    }
}
