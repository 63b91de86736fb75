/*
 * Declares the procedures of the MOUNT v3 service and their wire numbers. MNTPROC turns a call's
 * procedure number into a constant. Each operation gets the output XDR, the call's xid and the
 * client address. Only mnt and umnt also get the call's XDR, because only those two read arguments
 * from it.
 */
package com.emc.storageos.nfs.common.mount;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * The MOUNT protocol, program 100005 version 3 (RFC 1813 appendix I).
 */
public interface MountInterface {

    public static enum MNTPROC {
        NULL(0),
        MNT(1),
        DUMP(2),
        UMNT(3),
        UMNTALL(4),
        EXPORT(5),
        EXPORTALL(6);

        private final int _value;

        private MNTPROC(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns null for a number with no procedure.
         */
        public static MNTPROC fromValue(int value) {
            if (value < 0 || value >= values().length) {
                return null;
            }
            // Indexing values() by the number works only while the constants stay declared in
            // order from 0 with no gaps. Reordering them would break this lookup.
            return values()[value];
        }
    }

    public XDR nullOp(XDR out, int xid, InetAddress client);

    public XDR mnt(XDR xdr, XDR out, int xid, InetAddress client);

    public XDR dump(XDR out, int xid, InetAddress client);

    public XDR umnt(XDR xdr, XDR out, int xid, InetAddress client);

    public XDR umntall(XDR out, int xid, InetAddress client);

    public XDR export(XDR out, int xid, InetAddress client);
}
