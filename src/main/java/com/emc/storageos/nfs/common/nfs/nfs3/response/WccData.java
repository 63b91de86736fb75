/*
 * Pairs an optional pre-operation WccAttr with optional post-operation file attributes and writes
 * both as XDR optional values: a boolean flag, then the value when it is present.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * wcc_data: the attributes before (pre_op_attr) and after (post_op_attr) an operation, each
 * optional.
 */
public class WccData {
    private final WccAttr _preOpAttr;
    private final Nfs3FileAttributes _postOpAttr;

    public WccData(WccAttr preOpAttr, Nfs3FileAttributes postOpAttr) {
        _preOpAttr = preOpAttr;
        _postOpAttr = postOpAttr;
    }

    /**
     * With both parts null, exactly two false flags are written. LINK3Response gets this form when
     * it is given no wcc data.
     */
    public void serialize(XDR out) {
        if (_preOpAttr != null) {
            out.writeBoolean(true);
            _preOpAttr.serialize(out);
        } else {
            out.writeBoolean(false);
        }
        if (_postOpAttr != null) {
            out.writeBoolean(true);
            _postOpAttr.serialize(out);
        } else {
            out.writeBoolean(false);
        }
    }

    @Override
    public String toString() {
        return "(WccData pre:" + _preOpAttr + " post:" + _postOpAttr + ")";
    }
}
