package com.emc.storageos.nfs.common.portmap;

/**
 * Procedures of the portmap protocol, program 100000 version 2 (RFC 1833).
 */
public interface PortmapInterface {

    public enum Procedure {
        PMAPPROC_NULL(0),
        PMAPPROC_SET(1),
        PMAPPROC_UNSET(2),
        PMAPPROC_GETPORT(3),
        PMAPPROC_DUMP(4),
        PMAPPROC_CALLIT(5);

        private final int _value;

        private Procedure(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns null for a number with no procedure.
         */
        public static Procedure fromValue(int value) {
            if (value < 0 || value >= values().length) {
                return null;
            }
            return values()[value];
        }
    }
}
