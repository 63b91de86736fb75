/*
 * Round-trips failures through ExceptionRecordsHandler: constructExceptionRecord encodes an
 * exception as a ByteString, and constructException rebuilds one from it. An
 * ObjectControllerException comes back with its error and message, and any other exception comes
 * back as some other type whose message keeps the original text.
 */
package com.emc.storageos.data.protocol.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.google.protobuf.ByteString;

import org.junit.Test;

public class ExceptionRecordsHandlerTest {

    @Test
    public void aFailureReachesTheClientWithItsErrorCode() {
        // The message is formatted from "key %s" and "k1", and the rebuilt message puts the error
        // name, a colon and a space before it.
        ByteString record = ExceptionRecordsHandler.constructExceptionRecord(
                new ObjectControllerException(ObjectControllerException.Error.ERROR_FILEKEY_NOT_FOUND, "key %s", "k1"));
        Exception e = ExceptionRecordsHandler.constructException(record);
        assertTrue(e instanceof ObjectControllerException);
        assertEquals(ObjectControllerException.Error.ERROR_FILEKEY_NOT_FOUND, ((ObjectControllerException) e).getError());
        assertEquals("ERROR_FILEKEY_NOT_FOUND: key k1", e.getMessage());

        // any other failure is no controller error, which the resource client reports as internal
        Exception other = ExceptionRecordsHandler.constructException(
                ExceptionRecordsHandler.constructExceptionRecord(new IllegalStateException("broken")));
        // Only the message text is checked for a foreign exception, as its type is not rebuilt.
        assertFalse(other instanceof ObjectControllerException);
        assertTrue(other.getMessage().contains("broken"));
    }
}
