/*
 * Contract for persisting RPCSEC_GSS contexts by their handle bytes, together with each context's
 * exported token and replay sequence state.
 */
package com.emc.storageos.nfs.common.rpcsec_gss;

import com.emc.storageos.db.client.model.GSSContextExport;

public interface GSSContextStore {

	public void insertContext(byte[] handle, byte[] exportToken, byte[] clientToken, int seqnum, byte[] seqWindow);

	public void updateContext(byte[] handle, int seqnum, byte[] seqWindow);

	public GSSContextExport getContext(byte[] handle);

	public void deleteContext(byte[] handle);

}
