/*
 * Answers portmapper calls from a map held in memory: each call is dispatched on its procedure,
 * served against the map, and its reply written into a new XDR buffer that is returned. Only SET
 * and UNSET change the map, and for a caller without a loopback address they answer false without
 * touching it. NULL, GETPORT and DUMP are served to any caller, and procedures not matched get
 * PROC_UNAVAIL.
 */
package com.emc.storageos.nfs.portmap;

import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;
import com.emc.storageos.nfs.common.portmap.PortmapInterface;
import com.emc.storageos.nfs.common.portmap.PortmapMapping;
import com.emc.storageos.nfs.common.portmap.PortmapRequest;
import com.emc.storageos.nfs.common.portmap.PortmapResponse;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The portmapper, program 100000 version 2 (RFC 1833), with its mappings in memory. SET and UNSET
 * are accepted from this machine only.
 */
public class RpcProgramPortmap extends RpcProgram {
    private static final Logger _log = LoggerFactory.getLogger(RpcProgramPortmap.class);

    public static final int PROGRAM = 100000;
    public static final int VERSION = 2;

    /**
     * Keyed by PortmapMapping.key of each mapping; UNSET scans the values instead, since it
     * matches on program and version only.
     */
    private final ConcurrentHashMap<String, PortmapMapping> _map = new ConcurrentHashMap<>();

    public RpcProgramPortmap() {
        super("portmap", "localhost", PROGRAM, VERSION, VERSION);
    }

    @Override
    public XDR handleInternal(RpcInfo info) {
        RpcCall call = info.getRpcCall();
        int xid = call.getXid();
        XDR in = new XDR(info.data());
        XDR out = new XDR();
        PortmapInterface.Procedure proc = PortmapInterface.Procedure.fromValue(call.getProcedure());
        // A loopback client address is what the code takes as a call from this machine.
        boolean local = info.getClientIP().isLoopbackAddress();

        if (proc == PortmapInterface.Procedure.PMAPPROC_NULL) {
            PortmapResponse.voidReply(out, xid);
        } else if (proc == PortmapInterface.Procedure.PMAPPROC_SET) {
            PortmapMapping mapping = PortmapRequest.mapping(in);
            // putIfAbsent keeps the first mapping for a key, so a second SET for the same key
            // answers false and leaves the old port; the && short-circuits, so a non-local caller
            // never reaches the map.
            boolean set = local && _map.putIfAbsent(PortmapMapping.key(mapping), mapping) == null;
            _log.info("Portmap SET {} from {}: {}", mapping, info.getClientIP(), set);
            PortmapResponse.booleanReply(out, xid, set);
        } else if (proc == PortmapInterface.Procedure.PMAPPROC_UNSET) {
            // The transport and port of the request are ignored: every transport of the version goes.
            PortmapMapping mapping = PortmapRequest.mapping(in);
            boolean removed = false;
            if (local) {
                // Removing from a ConcurrentHashMap while iterating its values is allowed; the
                // iteration is weakly consistent and does not throw.
                for (PortmapMapping m : _map.values()) {
                    if (m.getProgram() == mapping.getProgram() && m.getVersion() == mapping.getVersion()) {
                        // The two-argument remove drops the entry only if it still holds m, so a
                        // mapping replaced in the meantime survives; removed becomes true once any
                        // one entry goes.
                        removed |= _map.remove(PortmapMapping.key(m), m);
                    }
                }
            }
            _log.info("Portmap UNSET {} from {}: {}", mapping, info.getClientIP(), removed);
            PortmapResponse.booleanReply(out, xid, removed);
        } else if (proc == PortmapInterface.Procedure.PMAPPROC_GETPORT) {
            // The port of the request is ignored, and 0 means no such mapping.
            PortmapMapping mapping = _map.get(PortmapMapping.key(PortmapRequest.mapping(in)));
            PortmapResponse.intReply(out, xid, mapping == null ? 0 : mapping.getPort());
        } else if (proc == PortmapInterface.Procedure.PMAPPROC_DUMP) {
            // The live values view goes to the reply writer, so mappings changed while it writes
            // may or may not appear.
            PortmapResponse.pmapList(out, xid, _map.values());
        } else {
            // Procedures not matched above get an accepted reply with PROC_UNAVAIL and an empty
            // verifier.
            RpcAcceptedReply.getInstance(xid, RpcAcceptedReply.AcceptState.PROC_UNAVAIL, new VerifierNone()).write(out);
        }
        return out;
    }

    @Override
    protected boolean isIdempotent(RpcCall call) {
        // Only the two procedures that change the map are reported as not idempotent; the others
        // just read it.
        return call.getProcedure() != PortmapInterface.Procedure.PMAPPROC_SET.getValue()
                && call.getProcedure() != PortmapInterface.Procedure.PMAPPROC_UNSET.getValue();
    }
}
