/*
 * Static entry points that build the NFSv3 or NLM4 request object for a parsed RPC call; each one
 * simply runs that class's constructor, which does the decoding.
 */
package com.emc.storageos.nfs.common.oncrpc.request;

import com.emc.storageos.nfs.common.oncrpc.RpcInfo;

public class RpcRequestFactory {
    public static Nfs3RpcRequest createNfs3RpcRequest(RpcInfo rpcInfo)
    {
        Nfs3RpcRequest nfs3RpcRequest = new Nfs3RpcRequest(rpcInfo);
        return nfs3RpcRequest;
    }

    public static Nlm4RpcRequest createNlm4RpcRequest(RpcInfo rpcInfo)
    {
        Nlm4RpcRequest nlm4RpcRequest = new Nlm4RpcRequest(rpcInfo);
        return nlm4RpcRequest;
    }
}
