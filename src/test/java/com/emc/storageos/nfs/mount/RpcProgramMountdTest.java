/*
 * Builds a MOUNT version 3 DUMP call with no credentials, passes it through the call parser and a
 * mount program built with null, and reads the reply. An accepted SUCCESS header followed by a
 * single false boolean is how XDR encodes an empty list of mounts.
 */
package com.emc.storageos.nfs.mount;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.emc.storageos.nfs.common.mount.MountInterface;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.codec.RpcMessageParser;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsNone;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;

import java.net.InetSocketAddress;

import org.junit.Test;

public class RpcProgramMountdTest {

    @Test
    public void dumpForAClientWithNoMountsIsAnEmptyList() throws Exception {
        // The call is written into a fresh XDR buffer; the xid 7 is never compared with the
        // reply's.
        XDR request = RpcCall.getInstance(7, RpcProgramMountd.PROGRAM, RpcProgramMountd.VERSION_3,
                MountInterface.MNTPROC.DUMP.getValue(), new CredentialsNone(), new VerifierNone()).write(new XDR());
        // The program is built with null, so the DUMP path for a client with no mounts must not
        // need that argument.
        XDR reply = new RpcProgramMountd(null).handleInternal(
                RpcMessageParser.parseMessage(request.buffer(), new InetSocketAddress("127.0.0.1", 800)));
        assertSame(RpcAcceptedReply.AcceptState.SUCCESS, ((RpcAcceptedReply) RpcReply.read(reply)).getAcceptState());
        // The first boolean of the body says whether a list entry follows; false ends the list at
        // once.
        assertFalse(reply.readBoolean());
    }
}
