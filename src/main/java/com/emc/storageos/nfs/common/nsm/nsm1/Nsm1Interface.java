/*
 * Contract for an NSM version 1 handler, together with an enum that maps wire procedure numbers to
 * named procedures. Each procedure handler takes the raw XDR request, the caller's security
 * handler and its address, and returns a typed response for the caller to serialize.
 */
package com.emc.storageos.nfs.common.nsm.nsm1;

import com.emc.storageos.nfs.common.nsm.nsm1.response.NOTIFY1Response;
import com.emc.storageos.nfs.common.nsm.nsm1.response.NULL1Response;
import com.emc.storageos.nfs.common.nsm.nsm1.response.STAT1Response;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public interface Nsm1Interface {

    public enum NSM1PROC {
        NULL(0),
        STAT(1),
        MON(2),
        UNMON(3),
        UNMON_ALL(4),
        SIMU_CRASH(5),
        NOTIFY(6),
        ;

        /**
         * Filled once by the static block from every constant, so a lookup by number is a single
         * map get.
         */
        private static Map<Integer, NSM1PROC> _map = new HashMap<Integer, NSM1PROC>();

        static {
            for (NSM1PROC proc : values()) {
                _map.put(proc.getValue(), proc);
            }
        }

        private final int _value;

        private NSM1PROC(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns null for a number that has no constant, for example fromValue(7), so callers
         * must check before dispatching.
         */
        public static NSM1PROC fromValue(int value) {
            return _map.get(value);
        }
    }

    /**
     * Takes no arguments, since the null call carries no request body.
     */
    NULL1Response nullProcedure();

    STAT1Response statProcedure(XDR request, SecurityHandler securityHandler, InetAddress clientAddress);

    NOTIFY1Response notifyProcedure(XDR request, SecurityHandler securityHandler, InetAddress clientAddress);
}
