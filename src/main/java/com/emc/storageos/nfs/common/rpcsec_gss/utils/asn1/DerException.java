/*
 * Checked exception that the DER parsing code throws, carrying only a message.
 */
package com.emc.storageos.nfs.common.rpcsec_gss.utils.asn1;

/**
 * Malformed or unexpected DER data.
 */
public class DerException extends Exception {
    private static final long serialVersionUID = 1L;

    public DerException(String message) {
        super(message);
    }
}
