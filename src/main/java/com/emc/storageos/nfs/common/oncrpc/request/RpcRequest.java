/*
 * Base for decoded RPC requests. The constructor copies the xid, client address and argument bytes
 * out of an RpcInfo. It then asks SecurityHelper for a security handler built from the call
 * header, the payload and the tenant user/group mapper. Subclass constructors run after this, so
 * they can already use securityHandler and rpcPayload. Each subclass supplies the file handle its
 * call targets.
 */
package com.emc.storageos.nfs.common.oncrpc.request;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHelper;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;

import io.netty.buffer.ByteBuf;

import java.net.InetAddress;

public abstract class RpcRequest
{
    protected SecurityHandler securityHandler;

    protected int xid;
    protected InetAddress clientIp;
    protected ByteBuf rpcPayload;

    protected RpcRequest(RpcInfo rpcInfo)
    {
        this.xid = rpcInfo.getXid();
        this.clientIp = rpcInfo.getClientIP();
        this.rpcPayload = rpcInfo.data();

        SecurityHandler.SecurityHandlerArgs securityHandlerArgs = new SecurityHandler.SecurityHandlerArgs(
                rpcInfo.getRpcCall(), rpcPayload,
                TenantUserGroupMapper.getInstance(), null);
        this.securityHandler = SecurityHelper.getSecurityHandler(securityHandlerArgs);
    }

    public abstract FileHandle getFileHandle();

    public SecurityHandler getSecurityHandler() {
        return securityHandler;
    }
    public InetAddress getClientIp() { return clientIp; }
    public int getXid() { return xid; }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // The security handler's text is appended right after the address with no separator.
        sb.append("xid:").append(xid)
                .append(" ip:").append(clientIp)
                .append(securityHandler);

        return sb.toString();
    }

}
