package com.emc.storageos.nfs.common.nlm.nlm4;

import com.emc.storageos.nfs.common.nlm.nlm4.response.CANCEL4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.LOCK4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.NULL4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.TEST4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.UNLOCK4Response;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Interface for NLM4
 */
public interface Nlm4Interface {


    /**
     * NLM NULL procedure
     * @return NULL4Response
     */
    public NULL4Response nullProcedure();

    /**
     * NLM LOCK procedure
     * @param xdr
     * @param handler
     * @param clientIP
     * @return LOCK4Response
     * @throws IOException
     */
    LOCK4Response lock (XDR xdr, SecurityHandler handler, InetAddress clientIP) throws IOException;


    /**
     * NLM UNLOCK procedure
     * @param xdr
     * @param handler
     * @param clientIP
     * @return UNLOCK4Response
     * @throws IOException
     */
    UNLOCK4Response unlock (XDR xdr, SecurityHandler handler, InetAddress clientIP) throws IOException;

    /**
     * NLM CANCEL procedure
     * @param xdr
     * @param handler
     * @param clientIP
     * @return CANCEL4Response
     * @throws IOException
     */
    CANCEL4Response cancel (XDR xdr, SecurityHandler handler, InetAddress clientIP) throws IOException;

    /**
     * NLM TEST procedure
     * @param xdr
     * @param handler
     * @param clientIP
     * @return TEST4Response
     * @throws IOException
     */
    TEST4Response test (XDR xdr, SecurityHandler handler, InetAddress clientIP) throws IOException;
}
