package com.emc.storageos.nfs.common.rpcsec_gss.utils.krb5;

/**
 * A Kerberos message that is well-formed DER but not what is expected.
 */
public class Krb5Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Krb5Exception(String message) {
        super(message);
    }
}
