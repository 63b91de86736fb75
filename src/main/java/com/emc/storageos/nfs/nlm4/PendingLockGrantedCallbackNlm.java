/*
 * Reports a newly granted pending byte-range lock back to the NFS client that asked for it, using
 * an NLM4 GRANTED call. The stored requester bytes, file handle, cookie, offset and length are
 * rebuilt into an NLM4 lock and serialized. That request is sent to the client's lock daemon,
 * whose port is looked up through the portmapper, with retries, and the reply is decoded. If the
 * client does not answer NLM4_GRANTED, the lock is released in the lock manager so it stops
 * blocking other requests.
 */
package com.emc.storageos.nfs.nlm4;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Status;
import com.emc.storageos.nfs.common.nlm.nlm4.request.GRANTED4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.response.GRANTED4Response;
import com.emc.storageos.nfs.common.oncrpc.CommunicationManager;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.portmap.PortmapHelper;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NLM specific callback function invoked when a pending lock is granted.
 * Sends GRANTED message to the requester 
 * 
 */
public class PendingLockGrantedCallbackNlm implements LockManager.PendingLockGrantedCallback {
    private static final Logger _log = LoggerFactory.getLogger(PendingLockGrantedCallbackNlm.class);
    
    @Override
    public void onPendingLockGranted(ByteRangeLockRequest lock, LockManager lockManager) {
        // construct a GRANTED message and send it to client
        
        _log.debug("Lock granted callback received");
        
        // The requester buffer holds a serialized CallerInfo, which restores the caller name, IP,
        // owner handle and svid needed to rebuild the NLM4 lock.
        com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock.CallerInfo caller =  
                    com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock.CallerInfo.deserialize(lock.getRequester());
        
        NLM4Lock alock = new NLM4Lock(caller.getCallerName(), caller.getCallerIP(),
                new NLM4NetObj(lock.getRequesterFileHandle().array()), caller.getOh(),
                 caller.getSvid(), lock.getOffset(), lock.getLength());
        
        // The cookie is the one saved from the original request, so the GRANTED call carries the
        // same cookie the client sent.
        com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj cookie = 
                new com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj(lock.getRequesterCookie().array());
        int lockdPort = 0;
         
        GRANTED4Request request = null;
        request = new GRANTED4Request(cookie, lock.isExclusive(), alock, InetAddress.getLoopbackAddress());
        
        XDR xdr = new XDR();
        xdr = request.serialize(xdr);
        
        int MAX_RETRIES = 5; // We need to take this parameter from config file
        boolean lockAcceptedByRequester = false;
        
        try {
            
            // The lock daemon port is resolved on the caller's host at each callback rather than
            // kept, so a restarted client daemon on a new port is still reached.
            lockdPort = PortmapHelper.getLockdPortFromPortMapper(caller.getCallerIP()); 
            // Blocks until a reply arrives or the retries run out; running out surfaces here as an
            // IOException and leaves the lock unaccepted.
            RpcInfo response = CommunicationManager.getInstance().sendAndWaitWithRetries(caller.getCallerIP(), lockdPort, xdr, MAX_RETRIES);
            XDR respXdr = new XDR(response.getDataBytes()); 
            GRANTED4Response granted4Response = GRANTED4Response.deserialize(respXdr);
            
            _log.debug("GRANTED4RESPONSE status for lock {} is {}", alock, granted4Response.getStat());
            // Only NLM4_GRANTED counts as acceptance; any other status in the reply falls through
            // to the unlock below.
            if (granted4Response.getStat() == NLM4Status.NLM4_GRANTED) {
                lockAcceptedByRequester = true;
            }
        } catch (IOException e) {
           _log.error(String.format("IOException while sending NLM_GRANTED message to %s. Lock: %s", caller.getCallerIP(), alock), e);
        }
        finally {
            // Because this sits in finally, the unlock also runs when an unchecked exception
            // leaves the try block, not only after a caught IOException or a non-granted reply.
            if (lockAcceptedByRequester == false) {
                // lock not accepted by requester
                // remove the lock from lock manager and dont block this request anymore
                _log.info("Lock {} not accepted by remote. So, we will remove this lock.", lock);
                // The same request object that was granted is handed back to the lock manager, so
                // the range it covers is freed for other waiters.
                lockManager.unlock(lock);
            } 
        }
    }

}
