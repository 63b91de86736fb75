package com.emc.storageos.nfs.common.nlm.nlm4;

import java.util.HashMap;

/**
 * NLM4 protocol status definitions in NLM protocol
 */
public enum NLM4Status {
    NLM4_GRANTED(0), 
    NLM4_DENIED(1), 
    NLM4_DENIED_NOLOCKS(2), 
    NLM4_BLOCKED(3),
    NLM4_DENIED_GRACE_PERIOD(4), 
    NLM4_DEADLCK(5), 
    NLM4_ROFS(6), 
    NLM4_STALE_FH(7), 
    NLM4_FBIG(8), 
    NLM4_FAILED(9);
    
    private final int _value;
    private static HashMap<Integer, NLM4Status> _map = new HashMap<Integer, NLM4Status>();
    
    static {
        // Runs after every constant is built, so values() is complete here. Each wire value from 0
        // to 9 maps to exactly one constant, because no two constants share a value.
        for (NLM4Status s : NLM4Status.values()) {
            _map.put(s.getValue(), s);
        }
    }
    
    /**
     * Constructor
     * 
     * @param value
     *            - The value of the NLM4 Status
     */
    private NLM4Status(final int value) {
        _value = value;
    }
    
    /**
     * Return the value of the NLM4 status
     * 
     * @return The value of the NLM4 status
     */
    public int getValue() {
        return _value;
    }
    
    /**
     * Returns the NLM4 status as enum based on its value
     * 
     * @param val
     * @return NLM4Status - enum that match the value
     */
    public static NLM4Status fromValue(final int val) {
        NLM4Status status = _map.get(val);
        // Any value outside 0 to 9 has no entry, so it is rejected here and callers never get null
        // back.
        if (status == null) {
            throw new IllegalArgumentException(String.format("Invalid NLM4 status value %s cannot be mapped", val));
        }
        return status;
    }
}
