package com.emc.storageos.nfs.common.mount;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MOUNT v3 replies. Each writer starts with the accepted reply header.
 */
public class MountResponse {
    public static final int AUTH_SYS = 1;
    public static final int RPCSEC_GSS_KRB5 = 390003;
    public static final int RPCSEC_GSS_KRB5I = 390004;
    public static final int RPCSEC_GSS_KRB5P = 390005;

    private MountResponse() {
    }

    /**
     * mountres3: the status, then on NFS3_OK the handle and the auth flavors the export allows.
     */
    public static XDR writeMNTResponse(int status, XDR xdr, int xid, byte[] handle, MountOptions options) {
        RpcAcceptedReply.getAcceptInstance(xid, new VerifierNone()).write(xdr);
        xdr.writeInt(status);
        if (status == Nfs3Status.NFS3_OK.getValue()) {
            xdr.writeVariableOpaque(handle);
            List<Integer> flavors = new ArrayList<>();
            if (options.isAuthSys()) {
                flavors.add(AUTH_SYS);
            }
            if (options.isKrb5()) {
                flavors.add(RPCSEC_GSS_KRB5);
            }
            if (options.isKrb5i()) {
                flavors.add(RPCSEC_GSS_KRB5I);
            }
            if (options.isKrb5p()) {
                flavors.add(RPCSEC_GSS_KRB5P);
            }
            xdr.writeInt(flavors.size());
            for (int flavor : flavors) {
                xdr.writeInt(flavor);
            }
        }
        return xdr;
    }

    /**
     * mountlist: host name and directory of each mount; null (a client with no mounts) is an empty list.
     */
    public static XDR writeMountList(XDR xdr, int xid, List<MountEntry> mounts) {
        RpcAcceptedReply.getAcceptInstance(xid, new VerifierNone()).write(xdr);
        for (MountEntry mountEntry : mounts == null ? new ArrayList<MountEntry>() : mounts) {
            xdr.writeBoolean(true);
            xdr.writeString(mountEntry.host().getHostAddress());
            xdr.writeString(mountEntry.path());
        }
        xdr.writeBoolean(false);
        return xdr;
    }

    /**
     * exports: each export path with the host groups it is exported to.
     */
    public static XDR writeExportList(XDR xdr, int xid, Map<String, ExportEntry> exports) {
        RpcAcceptedReply.getAcceptInstance(xid, new VerifierNone()).write(xdr);
        for (ExportEntry export : exports.values()) {
            xdr.writeBoolean(true);
            xdr.writeString(export.getPath());
            for (String group : export.getGroups().getHostGroupList()) {
                xdr.writeBoolean(true);
                xdr.writeString(group);
            }
            xdr.writeBoolean(false);
        }
        xdr.writeBoolean(false);
        return xdr;
    }
}
