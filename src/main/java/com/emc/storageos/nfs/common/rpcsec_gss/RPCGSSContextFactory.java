/*
 * Keeps RPCGSS contexts in a local map keyed by handle and backs them with the shared
 * GSSContextStore, which setGSSStore must supply before accept, get or destroy run. accept builds
 * a context from a client token and caches it. get finds a handle locally or rebuilds the context
 * from its stored export token, then reloads the sequence state from the store. destroy disposes
 * the local context and deletes the stored entry.
 */
package com.emc.storageos.nfs.common.rpcsec_gss;

import com.emc.storageos.db.client.model.GSSContextExport;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCGSSContextFactory
{
    private static final int HANDLE_LEN = 4;

    public static final Logger _log = LoggerFactory.getLogger(RPCGSSContextFactory.class);

    private static RPCGSSContextFactory _instance = null;
    private static class ContextFactoryHolder {
		private static final RPCGSSContextFactory instance = new RPCGSSContextFactory();
    }
	public static RPCGSSContextFactory getInstance() {
		return ContextFactoryHolder.instance;
	}

	private GSSContextStore _gssStore;

    /**
     * ByteBuffer keys compare by content, so wrapping equal handle bytes again finds the same
     * entry.
     */
    private final HashMap<ByteBuffer, RPCGSSContext> _map = new HashMap<ByteBuffer, RPCGSSContext>();

    // Initializes the gss acceptor and returns a context
    public RPCGSSContext accept(byte[] token, RPCGSSContext.GSSStatus error) {
        RPCGSSContext context = RPCGSSContext.newInstance(token, error);
        if (context == null) {
            return null;
        }
        if(_log.isDebugEnabled()) {
        	_log.debug("Inserting {} into local GssMap.", Hex.encodeHexString(context.getHandle()));
        }
        _map.put(ByteBuffer.wrap(context.getHandle()), context);
        return context;
    }

    public RPCGSSContext get(byte[] handle) {
    	if (handle == null) {
    		_log.error("get context, handle == null");
    		return null;
    	}
    	else if (handle.length != HANDLE_LEN) {
    		_log.error("get context, handle.length != {}, handle={}", HANDLE_LEN, Hex.encodeHexString(handle));
    		return null;
    	}
    	RPCGSSContext context = _map.get(ByteBuffer.wrap(handle));
    	// The store is consulted even for a local hit; a handle missing from the store yields
    	// null.
    	GSSContextExport gssExport = _gssStore.getContext(handle);
    	if (gssExport == null) {
    		return null;
    	}
    	if(context == null) {
    		// When the context is not cached here, it is rebuilt from the stored export token and
    		// then cached.
    		context = TokenAuthenticator.getContextFromToken(gssExport.getExportToken());
    		if (context == null) {
    			return null;
    		}
    		context.setHandle(handle);
    		_map.put(ByteBuffer.wrap(handle), context);
    		if(_log.isDebugEnabled()) {
    			_log.debug("GssContext not available locally. Obtained from GssStore.");
    		}
    	}
    	// Sequence state is taken from the store on each get, so replay checks see what
    	// updateContext last wrote.
    	context.setLastSeqNum(gssExport.getSequenceNumber());
    	context.setSequenceWindow(gssExport.getSequenceWindow());
    	if(_log.isDebugEnabled()) {
    		_log.debug("Updated GssContext from GssStore.");
    	}
        return context;
    }

    // remove gss context from map
    public void destroy(byte[] context) {
        if (context == null || context.length != HANDLE_LEN) {
            _log.error("context == null || context.length != 4");
			return;
		}
		ByteBuffer key = ByteBuffer.wrap(context);
		if (!_map.containsKey(key)) {
			_log.error("context not found in hashmap");
		}
		else {
			_map.remove(key).destroy();
		}

		// The store entry is deleted even when no local context existed.
		_gssStore.deleteContext(context);
	}

    public void setGSSStore(GSSContextStore gssContextStore) {

    	_gssStore = gssContextStore;
    }

    public GSSContextStore getGSSStore() {
    	return _gssStore;
    }
}
