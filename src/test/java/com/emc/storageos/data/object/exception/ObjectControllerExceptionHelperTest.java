/*
 * Checks how ObjectControllerExceptionHelper turns internal errors into ObjectAccessException
 * errors and, through StatusHelper, into NFS3 statuses: codes the access API also has keep their
 * meaning, other codes become ERROR_INTERNAL with the original as cause, and the log-and-throw
 * path always throws.
 */
package com.emc.storageos.data.object.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.emc.storageos.blobengine.util.StatusHelper;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;

import org.junit.Test;

public class ObjectControllerExceptionHelperTest {

    private static ObjectAccessException mapped(ObjectControllerException.Error error) {
        // Builds an exception with a formatted message and the given code and returns the mapped
        // result.
        return ObjectControllerExceptionHelper.mapException(new ObjectControllerException(error, "object %s", "k1"));
    }

    @Test
    public void codesKnownToTheAccessApiKeepTheirMeaningUpToNfs() {
        assertEquals(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, mapped(ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND).getError());
        assertEquals(ObjectAccessException.Error.ERROR_KEY_NOT_FOUND, mapped(ObjectControllerException.Error.ERROR_KEY_NOT_FOUND).getError());
        assertEquals(ObjectAccessException.Error.ERROR_KEY_EXIST, mapped(ObjectControllerException.Error.ERROR_KEY_EXIST).getError());
        // Following the mapping through StatusHelper gives NFS3ERR_NOENT for a missing key,
        // NFS3ERR_ACCES for denied access and NFS3ERR_INVAL for an invalid range.
        assertEquals(Nfs3Status.NFS3ERR_NOENT, StatusHelper.convert(mapped(ObjectControllerException.Error.ERROR_KEY_NOT_FOUND).getError()));
        assertEquals(Nfs3Status.NFS3ERR_ACCES, StatusHelper.convert(mapped(ObjectControllerException.Error.ERROR_ACCESS_DENIED).getError()));
        assertEquals(Nfs3Status.NFS3ERR_INVAL, StatusHelper.convert(mapped(ObjectControllerException.Error.ERROR_INVALID_RANGE).getError()));
    }

    @Test
    public void otherCodesBecomeInternalAndKeepTheCause() {
        ObjectControllerException timeout = new ObjectControllerException(ObjectControllerException.Error.ERROR_TIMEOUT, "waited %d ms", 500);
        ObjectAccessException e = ObjectControllerExceptionHelper.mapException(timeout);
        assertEquals(ObjectAccessException.Error.ERROR_INTERNAL, e.getError());
        // The mapped exception keeps the very same timeout instance as its cause.
        assertSame(timeout, e.getCause());
        assertEquals(ObjectAccessException.Error.ERROR_INTERNAL, mapped(ObjectControllerException.Error.SSM_ALLOCATION_FAIL).getError());
        // ERROR_INTERNAL in turn converts to NFS3ERR_SERVERFAULT.
        assertEquals(Nfs3Status.NFS3ERR_SERVERFAULT, StatusHelper.convert(e.getError()));
    }

    @Test
    public void logAndThrowAlwaysThrowsTheMappedError() {
        try {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("readObject",
                    new ObjectControllerException(ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND, "gone"));
            fail("no exception");
        } catch (ObjectAccessException e) {
            assertEquals(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, e.getError());
        }
        try {
            // An exception that is not an ObjectControllerException, here an IOException, is
            // thrown as ERROR_INTERNAL.
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("readObject", new IOException("disk"));
            fail("no exception");
        } catch (ObjectAccessException e) {
            assertEquals(ObjectAccessException.Error.ERROR_INTERNAL, e.getError());
        }
    }
}
