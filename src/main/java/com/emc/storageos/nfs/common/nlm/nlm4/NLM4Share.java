/*
 * Holds an NLM version 4 share request: caller name, file handle, owner handle, deny mode and
 * requested access, read from XDR in that order by deserialize. The two nested enums map the wire
 * integers 0 to 3 to named values through static lookup tables and reject any other integer.
 */
package com.emc.storageos.nfs.common.nlm.nlm4;

import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class NLM4Share {

    /*
     * fsm: A FileShareMode - deny read, write, etc fsa: A FileShareAccess -
     * desired read, write, etc This lock is designed to mimic Windows file
     * locking behavior.
     * 
     * <pre>
     * struct share {
     *     string	caller_name&lt;LM_MAXSTRLEN&gt;;
     *     netobj	fh;
     *     netobj	oh;
     *     fsm_mode mode;
     *     fsa_mode access;
     * };
     * </pre>
     */

    private final String _callerName;
    private final NLM4NetObj _fh;
    private final NLM4NetObj _oh;
    private final FileShareMode _mode;
    private final FileShareAccess _access;

    /**
     * Stores the arguments as given, with no length or null checks of its own.
     */
    public NLM4Share(String callerName, NLM4NetObj fh, NLM4NetObj oh, FileShareMode mode, FileShareAccess access) {
        _callerName = callerName;
        _fh = fh;
        _oh = oh;
        _mode = mode;
        _access = access;
    }

    /**
     * Wire values 0 to 3 are reverse-mapped through _map, which the static block fills once all
     * constants exist.
     */
    public enum FileShareMode {
        DenyNone(0), DenyRead(1), DenyWrite(2), DenyReadWrite(3);

        private final int _value;
        private static Map<Integer, FileShareMode> _map = new HashMap<>();
        static {
            for (FileShareMode mode : FileShareMode.values()) {
                _map.put(mode.getValue(), mode);
            }
        }

        FileShareMode(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * An integer outside 0 to 3, such as 4, has no entry and fails with
         * IllegalArgumentException.
         */
        public static FileShareMode fromInt(int value) {
            FileShareMode mode = _map.get(value);
            Preconditions.checkArgument(mode != null);
            return mode;
        }
    }

    public enum FileShareAccess {
        NoAccess(0), ReadOnly(1), WriteOnly(2), ReadWrite(3);

        private final int _value;
        private static Map<Integer, FileShareAccess> _map = new HashMap<>();
        static {
            for (FileShareAccess flag : FileShareAccess.values()) {
                _map.put(flag.getValue(), flag);
            }
        }

        FileShareAccess(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Same lookup rule as FileShareMode: a value such as -1 or 4 is rejected with
         * IllegalArgumentException.
         */
        public static FileShareAccess fromInt(int value) {
            FileShareAccess access = _map.get(value);
            Preconditions.checkArgument(access != null);
            return access;
        }
    }
    
    public static NLM4Share deserialize(XDR xdr) {
        // read caller_name, fh, oh, mode and access
        String callerName = xdr.readString();
        NLM4NetObj fh = NLM4NetObj.deserialize(xdr);
        NLM4NetObj oh = NLM4NetObj.deserialize(xdr);
        // Mode is read before access; an unknown value in either aborts the whole decode.
        FileShareMode mode = FileShareMode.fromInt(xdr.readInt());
        FileShareAccess access = FileShareAccess.fromInt(xdr.readInt());
        return new NLM4Share(callerName, fh, oh, mode, access);
    }

    @Override
    public String toString() {
        // Produces text like NLM4Share{_callerName='host1', _fh=..., ...}, with both handles shown
        // in hex.
        final StringBuilder sb = new StringBuilder("NLM4Share{");
        sb.append("_callerName='").append(_callerName).append('\'');
        sb.append(", _fh=").append(_fh);
        sb.append(", _oh=").append(_oh);
        sb.append(", _mode=").append(_mode);
        sb.append(", _access=").append(_access);
        sb.append('}');
        return sb.toString();
    }
}
