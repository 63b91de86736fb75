/*
 * Builds an NLM v4 request whose file handle is taken from the lock argument of the call. The
 * superclass constructor runs first and supplies rpcPayload, clientIp and securityHandler. The
 * arguments are decoded from a byte copy, so rpcPayload's indexes do not move.
 */
package com.emc.storageos.nfs.common.oncrpc.request;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock;
import com.emc.storageos.nfs.common.nlm.nlm4.request.CANCEL4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.request.LOCK4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.request.TEST4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.request.UNLOCK4Request;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import io.netty.buffer.ByteBufUtil;

import java.nio.ByteBuffer;

/**
 * An NLM v4 call. Its file handle is the one of the lock that TEST, LOCK, CANCEL and UNLOCK carry,
 * read from a copy of the arguments; other procedures, and arguments that need unwrapping, have
 * none.
 */
public class Nlm4RpcRequest extends RpcRequest {
    private final FileHandle _fileHandle;

    public Nlm4RpcRequest(RpcInfo rpcInfo) {
        super(rpcInfo);
        NLM4Lock lock = null;
        NLM4Constants.NLMPROC4 proc = NLM4Constants.NLMPROC4.fromValue(rpcInfo.getRpcProc());
        // A procedure number that fromValue does not know gives null and skips decoding. When the
        // arguments still have to be unwrapped they cannot be parsed yet, so the handle also stays
        // null.
        if (proc != null && !securityHandler.isUnwrapRequired()) {
            // ByteBufUtil.getBytes copies the readable bytes without moving the reader index, so
            // rpcPayload stays whole for later use.
            XDR xdr = new XDR(ByteBufUtil.getBytes(rpcPayload));
            switch (proc) {
                case NLMPROC4_TEST:
                    lock = new TEST4Request(xdr, clientIp).getAlock();
                    break;
                case NLMPROC4_LOCK:
                    lock = new LOCK4Request(xdr, clientIp).getAlock();
                    break;
                case NLMPROC4_CANCEL:
                    lock = new CANCEL4Request(xdr, clientIp).getAlock();
                    break;
                case NLMPROC4_UNLOCK:
                    lock = new UNLOCK4Request(xdr, clientIp).getAlock();
                    break;
                default:
                    break;
            }
        }
        if (lock != null) {
            // duplicate gives its own position and limit, so copying the bytes out does not
            // consume the lock's buffer. Exactly the remaining bytes become the handle.
            ByteBuffer fh = lock.getFileHandle().duplicate();
            byte[] content = new byte[fh.remaining()];
            fh.get(content);
            _fileHandle = new FileHandle(content);
        } else {
            _fileHandle = null;
        }
    }

    @Override
    public FileHandle getFileHandle() {
        return _fileHandle;
    }
}
