/*
 * IOException subtype that carries a FileSvcErrorCode alongside the message and the optional
 * cause.
 */
package com.emc.storageos.nfs.common.exception;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * File Service Exception
 */
public class FileServiceException extends IOException {

    private final FileSvcErrorCode _error;

    public static enum FileSvcErrorCode {

        // Network Error
        NETWORK_ERROR(0);

        /**
         * Reverse lookup from numeric value to constant, filled by the static block below. Enum
         * constants are created before that block runs, so values() already holds all of them.
         */
        private static Map<Integer, FileSvcErrorCode> _map = new HashMap<>();
        private int _value;

        static {
            for (FileSvcErrorCode e : FileSvcErrorCode.values()) {
                _map.put(e.getValue(), e);
            }
        }

        private FileSvcErrorCode(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns the constant that has the given number, or null when none has it. For example, 0
         * gives NETWORK_ERROR and 1 gives null.
         */
        public FileSvcErrorCode fromInt(int value) {
            FileSvcErrorCode ret = _map.get(value);
            return ret;
        }
    }

    public FileServiceException(FileSvcErrorCode error, String msg) {
        super(msg);
        _error = error;
    }

    public FileServiceException(FileSvcErrorCode error, String s, Throwable cause) {
        super(s, cause);
        _error = error;
    }

    public FileSvcErrorCode getErrorCode() {
        return _error;
    }
}
