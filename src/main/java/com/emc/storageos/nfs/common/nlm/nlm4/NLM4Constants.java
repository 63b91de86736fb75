/*
 * Holds the NLM program and version numbers and the procedure numbers, with a lookup from a wire
 * number to its procedure constant.
 */
package com.emc.storageos.nfs.common.nlm.nlm4;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the network lock manager, program 100021 version 4.
 */
public class NLM4Constants {

    public static final int PROGRAM = 100021;
    public static final int VERSION = 4;

    /**
     * Numbers 16 to 19 have no constant, so the sequence jumps from 15 to 20.
     */
    public enum NLMPROC4 {
        NLMPROC4_NULL(0),
        NLMPROC4_TEST(1),
        NLMPROC4_LOCK(2),
        NLMPROC4_CANCEL(3),
        NLMPROC4_UNLOCK(4),
        NLMPROC4_GRANTED(5),
        NLMPROC4_TEST_MSG(6),
        NLMPROC4_LOCK_MSG(7),
        NLMPROC4_CANCEL_MSG(8),
        NLMPROC4_UNLOCK_MSG(9),
        NLMPROC4_GRANTED_MSG(10),
        NLMPROC4_TEST_RES(11),
        NLMPROC4_LOCK_RES(12),
        NLMPROC4_CANCEL_RES(13),
        NLMPROC4_UNLOCK_RES(14),
        NLMPROC4_GRANTED_RES(15),
        NLMPROC4_SHARE(20),
        NLMPROC4_UNSHARE(21),
        NLMPROC4_NM_LOCK(22),
        NLMPROC4_FREE_ALL(23),
        ;

        /**
         * Keyed by each constant's wire number. It is filled once during class initialization and
         * only read afterwards, and because the numbers are unique no entry overwrites another.
         */
        private static Map<Integer, NLMPROC4> _map = new HashMap<Integer, NLMPROC4>();

        static {
            for (NLMPROC4 proc : values()) {
                _map.put(proc.getValue(), proc);
            }
        }

        private final int _value;

        private NLMPROC4(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns null for a number with no constant, for example 16.
         */
        public static NLMPROC4 fromValue(int value) {
            // The lookup is by wire number, not by ordinal: fromValue(20) gives NLMPROC4_SHARE,
            // whose ordinal is 16.
            return _map.get(value);
        }
    }
}
