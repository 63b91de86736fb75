package com.emc.storageos.data.protocol.exception;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The payload of a RESPONSE_FAILURE: the exception a request failed with, written as the class
 * name, the controller error name (empty for other exceptions) and the message, each as modified
 * UTF-8.
 */
public final class ExceptionRecordsHandler {

    private ExceptionRecordsHandler() {
    }

    /**
     * Written by the serving side when a request fails.
     */
    public static ByteString constructExceptionRecord(Exception exception) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(exception.getClass().getName());
            out.writeUTF(exception instanceof ObjectControllerException
                    ? ((ObjectControllerException) exception).getError().name() : "");
            out.writeUTF(exception.getMessage() == null ? "" : exception.getMessage());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write exception record", e);
        }
        return ByteString.copyFrom(bytes.toByteArray());
    }

    /**
     * An ObjectControllerException comes back with its error and message; any other exception as
     * a plain Exception with its class name and message. A payload that cannot be read becomes an
     * internal error.
     */
    public static Exception constructException(ByteString payload) {
        try (DataInputStream in = new DataInputStream(payload.newInput())) {
            String className = in.readUTF();
            String errorName = in.readUTF();
            String message = in.readUTF();
            if (!errorName.isEmpty()) {
                Error error;
                try {
                    error = Error.valueOf(errorName);
                } catch (IllegalArgumentException e) {
                    error = Error.ERROR_INTERNAL;
                }
                // the message already starts with the error name, which the constructor adds again
                String prefix = errorName + ": ";
                return new ObjectControllerException(error, "%s",
                        message.startsWith(prefix) ? message.substring(prefix.length()) : message);
            }
            return new Exception(className + ": " + message);
        } catch (IOException e) {
            return new ObjectControllerException(Error.ERROR_INTERNAL, e, "unreadable exception record");
        }
    }
}
