/*
 * Builds a node from the same Spring file as ObjectNodeClientsTest but starts only its transport
 * server, never its directory owner. The test checks that the file key-value client reports its
 * table as not ready and that a read fails with ERROR_DT_NOT_READY_YET rather than returning null.
 * The zone scanner is stopped and the context closed in finally, so a failed assertion does not
 * leave the node running.
 */
package com.emc.storageos.data.object.directoryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.ZoneScanner;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A node whose transport runs but whose directory owner has not started: the resource tables have
 * no owner yet.
 */
public class OwnerNotReadyTest {

    @Test
    public void requestsBeforeTheOwnerStartsFailNotReady() throws Exception {
        ClassPathXmlApplicationContext node = new ClassPathXmlApplicationContext(ObjectNodeClientsTest.NODE_XML);
        try {
            node.getBean(CommunicationManager.class).startServer();
            FileKeyValueClient client = node.getBean(FileKeyValueClient.class);
            assertFalse(client.checkTableReady());
            try {
                client.getFileKey("export/a");
                fail("served without an owner");
            } catch (ObjectControllerException e) {
                assertEquals(ObjectControllerException.Error.ERROR_DT_NOT_READY_YET, e.getError());
            }
        } finally {
            node.getBean(ZoneScanner.class).stop();
            node.close();
        }
    }
}
