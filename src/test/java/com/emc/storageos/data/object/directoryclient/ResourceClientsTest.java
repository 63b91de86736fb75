/*
 * Runs the resource, user, audit, alert, configuration, replication-group, zone, ownership,
 * metering and chunk clients against one file service, which FileServiceWiring starts before the
 * first test and stops after the last. The routing client, the virtual array module and the
 * ownership record map are taken from that context once and passed to each client a test builds;
 * other clients come from the context or are made by its bean factory. Each test creates records,
 * reads them back, pages through lists and deletes them, then checks the error code a wrong call
 * raises. Some tests route candidate names through routing.getDirectoryId until a name lands on a
 * chosen table, so that paging within and across tables is exercised. All tests share the one
 * running service, so counts such as three auth providers or one user in ns1 depend on no other
 * test leaving such records behind.
 */
package com.emc.storageos.data.object.directoryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.object.alert.Alert.AlertInfo;
import com.emc.storageos.data.object.alerts.ObjectAlertTypes;
import com.emc.storageos.data.object.audit.Audit.AuditInfo;
import com.emc.storageos.data.object.auth.AuthProvider.AuthProviderInfo;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetFloorKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperation;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetObTableCCMarkerRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetReferencedRepoFromBTreeRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ResourceTableBootstrapCompletenessRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.namespace.Namespace.NamespaceInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecordEx;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupUpdate;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.statsProto.StorageProtoBuf;
import com.emc.storageos.data.object.types.ConfigIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.MTStorageStatKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.user.User;
import com.emc.storageos.data.object.utils.Cred.Credential;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkGcScanStatusEntry;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkGcScanStatusValue;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobDoneRequest;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobSubmitRequest;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReconfigStatus;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigRequest;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempOutageStatus;
import com.emc.storageos.data.object.zone.Zone.ZoneInfo;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.file.service.FileServiceWiring;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.google.protobuf.ByteString;

/**
 * The resource clients on the file service's wiring: the resource service's records (namespaces, users, audit
 * entries, alerts, auth providers, configuration, replication groups and zones, temp failed zones), the chunk
 * managers' jobs, and the key-value, ownership, metering and object-table calls that go to the tables as they are, each
 * group created, read back, listed and removed, with one mistake the code answers.
 */
public class ResourceClientsTest {
    /**
     * Acting credential handed to every create, update and delete call below that takes one.
     */
    private static final Credential ADMIN = Credential.newBuilder().setUid("admin").build();
    /**
     * Replication group id used by the temp-failed-zone, object-table marker and chunk-scan calls.
     */
    private static final String RG1 = "urn:storageos:ReplicationGroup:rg1:global";
    private static final String ZONE1 = "urn:storageos:VirtualDataCenterData:zone1";
    /**
     * Only ever named as a zone of a test replication group; getZoneInfo finds no record for it.
     */
    private static final String ZONE2 = "urn:storageos:VirtualDataCenterData:zone2";

    /**
     * Set in start and closed in stop; every test reads beans from it, so records persist from one
     * test to the next.
     */
    private static FileSystemXmlApplicationContext ctx;
    /**
     * Routing client shared by all clients built here; tests also call getDirectoryId on it to
     * learn which table a key falls in.
     */
    private static RoutingClientBase routing;
    private static SystemVirtualArrayModule varray;
    private static DirectoryOwnershipRecordMap tables;

    @BeforeClass
    public static void start() throws Exception {
        // The beans below can only be fetched once the wiring has started the service.
        ctx = FileServiceWiring.start();
        routing = ctx.getBean(RoutingClientBase.class);
        varray = ctx.getBean(SystemVirtualArrayModule.class);
        tables = ctx.getBean(DirectoryOwnershipRecordMap.class);
    }

    @AfterClass
    public static void stop() {
        FileServiceWiring.stop(ctx);
    }

    /**
     * Runs the call and fails the test if it returns normally; an ObjectControllerException with
     * another code fails the assertEquals, and any other exception type propagates and errors the
     * test.
     */
    private static void assertFails(ObjectControllerException.Error expected, Call call) throws Exception {
        try {
            call.run();
            fail("no " + expected);
        } catch (ObjectControllerException e) {
            assertEquals(expected, e.getError());
        }
    }

    /**
     * A lambda used as Runnable could not throw checked exceptions, so the assertFails calls take
     * this interface instead.
     */
    private interface Call {
        void run() throws Exception;
    }

    @Test
    public void namespacesAreCreatedListedPagedUpdatedAndDeletedOnce() throws Exception {
        NamespaceClient client = new NamespaceClient(routing, varray, tables);
        for (String name : new String[] { "test-ns-a", "test-ns-b", "test-ns-c" }) {
            // A fresh namespace starts at etag "1".
            assertEquals("1", client.createNamespace(NamespaceInfo.newBuilder().setName(name).build(), ADMIN).getEtag());
        }
        // Creating a name that already exists is refused with ERROR_KEY_EXIST instead of
        // overwriting it.
        assertFails(ObjectControllerException.Error.ERROR_KEY_EXIST,
                () -> client.createNamespace(NamespaceInfo.newBuilder().setName("test-ns-a").build(), ADMIN));

        NamespaceInfo read = client.getNamespace("test-ns-b");
        // Writing back the record just read, unchanged, still moves the etag from "1" to "2",
        // while the creation time stays as first stored.
        assertEquals("2", client.updateNamespace(read, ADMIN).getEtag());
        assertEquals(read.getCreationTime(), client.getNamespace("test-ns-b").getCreationTime());

        // buckets share the namespaces' key type and stay out of the list; every name is listed once over the pages
        List<String> names = new java.util.ArrayList<>();
        // A null token asks for the first page; each page returns the token for the next, and a
        // null token ends the loop.
        SchemaKey token = null;
        do {
            Pair<SchemaKey, List<NamespaceInfo>> page = client.listNamespaces(token);
            for (NamespaceInfo namespace : page.getRight()) {
                // Repeats are skipped here because this test only checks that every name is
                // reached; the next test is the one that rejects repeats.
                if (!names.contains(namespace.getName())) {
                    names.add(namespace.getName());
                }
            }
            token = page.getLeft();
        } while (token != null);
        assertTrue(names.containsAll(java.util.Arrays.asList("test-ns-a", "test-ns-b", "test-ns-c")));
        assertFalse(names.contains("ns1.bucket1"));

        // Once deleted, getNamespace answers null rather than throwing, but a second delete raises
        // ERROR_NAMESPACE_NOT_FOUND.
        client.deleteNamespace("test-ns-c", null, ADMIN);
        assertNull(client.getNamespace("test-ns-c"));
        assertFails(ObjectControllerException.Error.ERROR_NAMESPACE_NOT_FOUND, () -> client.deleteNamespace("test-ns-c", null, ADMIN));
    }

    @Test
    public void namespacesOfTablesThatStopAtDifferentTokensAreListedOnce() throws Exception {
        NamespaceClient client = new NamespaceClient(routing, varray, tables);
        // one table holds a page and one more, so it stops before "paged-ns-z" of another table
        URI table = routing.getDirectoryId(client.buildDirectoryKey("paged-ns-0"));
        int made = 0;
        // Names paged-ns-0, paged-ns-1 and so on are tried in order and only those routed to that
        // table are created; the loop ends when made reaches 101, so 101 namespaces share the
        // table.
        for (int i = 0; made <= 100; i++) {
            if (table.equals(routing.getDirectoryId(client.buildDirectoryKey("paged-ns-" + i)))) {
                client.createNamespace(NamespaceInfo.newBuilder().setName("paged-ns-" + i).build(), ADMIN);
                made++;
            }
        }
        String last = "paged-ns-z";
        // Appends "z" until the name routes to a different table, for example "paged-ns-z", then
        // "paged-ns-zz" if the first still lands in the filled table.
        while (table.equals(routing.getDirectoryId(client.buildDirectoryKey(last)))) {
            last += "z";
        }
        client.createNamespace(NamespaceInfo.newBuilder().setName(last).build(), ADMIN);

        List<String> names = new java.util.ArrayList<>();
        SchemaKey token = null;
        do {
            Pair<SchemaKey, List<NamespaceInfo>> page = client.listNamespaces(token);
            for (NamespaceInfo namespace : page.getRight()) {
                // Unlike the previous test, a name returned on two pages fails here.
                assertFalse(namespace.getName() + " listed twice", names.contains(namespace.getName()));
                names.add(namespace.getName());
            }
            token = page.getLeft();
        } while (token != null);
        // Reaching the name on the other table shows the listing moved past the filled table's
        // stopping point instead of ending there.
        assertTrue(names.contains(last));
    }

    @Test
    public void usersKeepPasswordsMetadataAndLockAndANamespaceForTheirName() throws Exception {
        UserClient client = new UserClient(routing, varray);
        // A user created with no metadata and no passwords starts at etag "1".
        User.UserInfo user = client.createUser("test-user", "ns1", Collections.<User.Metadata>emptyList(),
                Collections.<User.Password>emptyList(), ADMIN);
        assertEquals("1", user.getEtag());
        User.Password password = User.Password.newBuilder().setType("SecretKey").setPasswd(ByteString.copyFromUtf8("k1")).build();
        // setPassword takes the current etag and returns the new one, here "2".
        assertEquals("2", client.setPassword("test-user", "ns1", user.getEtag(), password, ADMIN));
        assertEquals("k1", client.getUserInfo("test-user", "ns1").getPasswords(0).getPasswd().toStringUtf8());
        // Deleting the SecretKey password with etag "2" returns "3" and leaves the user with no
        // passwords.
        assertEquals("3", client.deletePassword("test-user", "ns1", "2", "SecretKey", ADMIN));
        assertEquals(0, client.getUserInfo("test-user", "ns1").getPasswordsCount());

        client.setMetadata("test-user", "ns1", null,
                Collections.singletonList(User.Metadata.newBuilder().setKey("k").setValue("v").build()), ADMIN);
        // After the metadata write, getMetadata pairs the etag, now "4", with the stored entries.
        Pair<String, List<User.Metadata>> metadata = client.getMetadata("test-user", "ns1");
        assertEquals("4", metadata.getLeft());
        assertEquals("v", metadata.getRight().get(0).getValue());
        client.setUserLock("test-user", "ns1", true, ADMIN);
        assertTrue(client.getUserInfo("test-user", "ns1").getLocked());

        // ns1 holds exactly this one user, while a namespace with no users gives an empty list and
        // not an error.
        assertEquals(1, client.getUsers("ns1").getRight().size());
        assertEquals(0, client.getUsers("ns-without-users").getRight().size());
        NamespaceClient namespaces = new NamespaceClient(routing, varray, tables);
        // getUserNamespace finds ns1 as the namespace that holds test-user.
        assertEquals(Collections.singletonList("ns1"),
                namespaces.getUserNamespace("test-user", Collections.<String>emptyList(), null, null).getLeft());

        // After deletion getUserInfo answers null, and locking the missing user raises
        // ERROR_USER_NOT_FOUND.
        client.deleteUser("test-user", null, "ns1", ADMIN);
        assertNull(client.getUserInfo("test-user", "ns1"));
        assertFails(ObjectControllerException.Error.ERROR_USER_NOT_FOUND, () -> client.setUserLock("test-user", "ns1", false, ADMIN));
    }

    @Test
    public void auditEntriesAndAlertsAreReadBackByIdAndListedInTimeOrder() throws Exception {
        AuditClient audits = new AuditClient(routing, varray, tables);
        AuditInfo first = audits.createAudit(AuditInfo.newBuilder().setAuditId("test-audit-1").setNamespace("test-audit-ns").build());
        // The pause puts the second audit's timestamp after the first, so the time-ordered listing
        // below is fixed as 1 then 2.
        Thread.sleep(2);
        audits.createAudit(AuditInfo.newBuilder().setAuditId("test-audit-2").setNamespace("test-audit-ns").build());
        // An audit of another namespace, which the listing for test-audit-ns must leave out.
        audits.createAudit(AuditInfo.newBuilder().setAuditId("test-audit-3").setNamespace("other-ns").build());
        // getAudit returns the stored timestamp, equal to the one createAudit returned; an unknown
        // id gives null.
        assertEquals(first.getTimestamp(), audits.getAudit("test-audit-1").getTimestamp());
        assertNull(audits.getAudit("no-such-audit"));
        // The id alone decides duplication, since this second record carries no namespace and is
        // still refused with ERROR_KEY_EXIST.
        assertFails(ObjectControllerException.Error.ERROR_KEY_EXIST,
                () -> audits.createAudit(AuditInfo.newBuilder().setAuditId("test-audit-1").build()));

        // Each call here returns one audit of test-audit-ns, oldest first; the key of the first
        // page resumes the listing.
        Pair<SchemaKey, List<AuditInfo>> page = audits.listAudits(null, null, 1, System.currentTimeMillis(), "test-audit-ns");
        assertEquals("test-audit-1", page.getRight().get(0).getAuditId());
        page = audits.listAudits(null, page.getLeft(), 1, System.currentTimeMillis(), "test-audit-ns");
        assertEquals("test-audit-2", page.getRight().get(0).getAuditId());
        // A null key after test-audit-2 shows the list ends there, with test-audit-3 of other-ns
        // not counted.
        assertNull(page.getLeft());

        AlertClient alerts = new AlertClient(routing, varray, tables);
        // createAlert stamps a creation time, and an alert is then looked up by that time together
        // with its id.
        AlertInfo alert = alerts.createAlert(AlertInfo.newBuilder().setAlertId("test-alert").setAlertMsg("disk full").build());
        assertTrue(alert.getCreationTime() > 0);
        assertEquals("disk full", alerts.getAlert(alert.getCreationTime(), "test-alert").getAlertMsg());
        assertNull(alerts.getAlert(alert.getCreationTime(), "no-such-alert"));
    }

    @Test
    public void anAlertIdIsLoggedOnceAndANewIdOfTheSameTypeStillIs() throws Exception {
        AlertsHandler handler = new AlertsHandler();
        StringWriter log = new StringWriter();
        // With the "%m%n" layout each logged alert shows up as just its message and a newline, so
        // the output can be compared as text.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger logger = Logger.getLogger("SystemEvents");
        // The appender is removed in the finally block so later logging on SystemEvents is not
        // captured.
        logger.addAppender(appender);
        try {
            handler.logAlert(AlertsHandler.Severity.WARN, "disk a down", ObjectAlertTypes.DISK_FAILURE, "urn:ss1:a");
            // Repeating the same alert id is not logged a second time.
            handler.logAlert(AlertsHandler.Severity.WARN, "disk a down", ObjectAlertTypes.DISK_FAILURE, "urn:ss1:a");
            // A new id of the same alert type is still logged.
            handler.logAlert(AlertsHandler.Severity.WARN, "disk b down", ObjectAlertTypes.DISK_FAILURE, "urn:ss1:b");
        } finally {
            logger.removeAppender(appender);
        }
        // Exactly two lines: the first alert and the one with the new id.
        assertEquals("disk a down\ndisk b down\n", log.toString());
    }

    @Test
    public void auditsOfOneTableArePagedToTheLast() throws Exception {
        AuditClient audits = new AuditClient(routing, varray, tables);
        // paged-audit-0 fixes the table; the loop finds the smallest index from 1 whose id routes
        // to that same table.
        URI table = routing.getDirectoryId(audits.buildDirectoryKey("paged-audit-0"));
        int second = 1;
        while (!table.equals(routing.getDirectoryId(audits.buildDirectoryKey("paged-audit-" + second)))) {
            second++;
        }
        audits.createAudit(AuditInfo.newBuilder().setAuditId("paged-audit-0").setNamespace("paged-audit-ns").build());
        // The pause orders the two audits by time so the second page must hold the second one.
        Thread.sleep(2);
        audits.createAudit(AuditInfo.newBuilder().setAuditId("paged-audit-" + second).setNamespace("paged-audit-ns").build());

        Pair<SchemaKey, List<AuditInfo>> page = audits.listAudits(null, null, 1, System.currentTimeMillis(), "paged-audit-ns");
        assertEquals("paged-audit-0", page.getRight().get(0).getAuditId());
        page = audits.listAudits(null, page.getLeft(), 1, System.currentTimeMillis(), "paged-audit-ns");
        // The second page still returns the other audit of the same table, so paging does not stop
        // at that table's first entry.
        assertEquals("paged-audit-" + second, page.getRight().get(0).getAuditId());
    }

    @Test
    public void authProvidersAreListedFromEveryTableAndRemovedOnce() throws Exception {
        DTAuthProviderClient client = new DTAuthProviderClient(routing, varray);
        for (String id : new String[] { "test-ap-1", "test-ap-2", "test-ap-3" }) {
            client.create(id, AuthProviderInfo.newBuilder().setId(id).setLabel(id).build(), ADMIN);
        }
        // Three providers created one by one are all returned by a single list call.
        assertEquals(3, client.list().size());
        // update returns the stored record, and get then shows the new label as well.
        assertEquals("new", client.update(AuthProviderInfo.newBuilder().setId("test-ap-2").setLabel("new").build(), ADMIN).getLabel());
        assertEquals("new", client.get("test-ap-2").getLabel());
        for (String id : new String[] { "test-ap-1", "test-ap-2", "test-ap-3" }) {
            client.remove(id, ADMIN);
        }
        assertNull(client.get("test-ap-1"));
        // Once removed, get answers null and a second remove raises ERROR_AUTHPROVIDER_NOT_FOUND.
        assertFails(ObjectControllerException.Error.ERROR_AUTHPROVIDER_NOT_FOUND, () -> client.remove("test-ap-1", ADMIN));
    }

    @Test
    public void theEncryptionKeyIsKeptAndTheUserScopeCannotChangeOnceUsersExist() throws Exception {
        EncryptionKeyClient keys = new EncryptionKeyClient(routing, varray);
        String key = keys.getEnctryptionKey();
        // The key read back is 44 characters long.
        assertEquals(44, key.length());
        // A second client instance returns the same key, so it is read from stored configuration
        // rather than made per instance.
        assertEquals(key, new EncryptionKeyClient(routing, varray).getEnctryptionKey());

        UserScopeConfig scope = new UserScopeConfig(routing, varray);
        scope.setUserUniqueScope("NAMESPACE");
        assertEquals("NAMESPACE", scope.getUserUniqueScope());
        // Marks that users exist; a separate instance then sees this flag and the stored scope.
        scope.setHasUser(true);
        UserScopeConfig other = new UserScopeConfig(routing, varray);
        try {
            // With users present the scope change is refused with an ObjectAccessException and the
            // stored scope stays NAMESPACE.
            other.setUserUniqueScope("GLOBAL");
            fail("scope changed with users in the system");
        } catch (com.emc.storageos.objcontrol.object.exception.ObjectAccessException e) {
            assertEquals("NAMESPACE", other.getUserUniqueScope());
        } finally {
            // Clearing the flag lets later tests change the scope again.
            other.setHasUser(false);
        }
    }

    @Test
    public void theUserScopeCanChangeAgainOnceTheUsersAreGone() throws Exception {
        UserScopeConfig scope = new UserScopeConfig(routing, varray);
        // The current scope is kept so it can be put back after the change below.
        String before = scope.getUserUniqueScope();
        scope.setHasUser(true);
        // Setting and then clearing the flag leaves no users recorded, so the change to GLOBAL is
        // allowed.
        scope.setHasUser(false);
        UserScopeConfig other = new UserScopeConfig(routing, varray);
        try {
            other.setUserUniqueScope("GLOBAL");
            assertEquals("GLOBAL", other.getUserUniqueScope());
            // Restores the scope that was stored before this test.
            other.setUserUniqueScope(before);
        } finally {
            other.setHasUser(false);
        }
    }

    @Test
    public void replicationGroupsGainAndLoseZonesWithAnUpdateRecordEach() throws Exception {
        RepGroupClient client = ctx.getBean(RepGroupClient.class);
        ZoneCosInfo zone2 = ZoneCosInfo.newBuilder().setZoneId(ZONE2).setVArray("urn:storageos:VirtualArray:va2").build();
        ZoneCosInfo zone3 = ZoneCosInfo.newBuilder().setZoneId("urn:storageos:VirtualDataCenterData:zone3")
                .setVArray("urn:storageos:VirtualArray:va3").build();
        // A group created with one zone, zone2, starts at etag "1" and appears in listRG.
        ReplicationGroupInfo rg = client.createRG("test-rg", "test-rg", "", Collections.singletonList(zone2), false, ADMIN);
        assertEquals("1", rg.getEtag());
        assertTrue(client.listRG().stream().anyMatch(listed -> listed.getId().equals(rg.getId())));
        assertEquals("renamed", client.updateRG(rg.getId(), "renamed", null, null, ADMIN).getName());

        // Adding a zone returns an update record of its own; the group now has two zones and the
        // record's first zone is zone3.
        ReplicationGroupUpdate added = client.addToVPool(rg.getId(), Collections.singletonList(zone3), ADMIN);
        assertEquals(2, client.getRG(rg.getId()).getZoneCosCount());
        assertEquals(zone3, client.getUpdateRG(added.getId()).getZoneCos(0));
        assertTrue(client.listUpdateRecords().stream().anyMatch(update -> update.getId().equals(added.getId())));
        // Removing zone2 leaves zone3 as the group's only zone and yields a second update record.
        ReplicationGroupUpdate removed = client.removeFromVPool(rg.getId(), Collections.singletonList(zone2), ADMIN);
        assertEquals(Collections.singletonList(zone3), client.getRG(rg.getId()).getZoneCosList());
        // An update record can be rewritten on its own, here its update type set to 1.
        client.updateUpdateRG(removed.getId(), removed.toBuilder().setUpdateType(1).build());
        assertEquals(1, client.getUpdateRG(removed.getId()).getUpdateType());

        for (ReplicationGroupUpdate update : new ReplicationGroupUpdate[] { added, removed }) {
            // Each update record is deleted separately from the group, after which getUpdateRG
            // answers null.
            client.deleteUpdateRG(update.getId(), null);
            assertNull(client.getUpdateRG(update.getId()));
        }
        client.deleteRG(rg.getId(), null);
        assertNull(client.getRG(rg.getId()));
        // Deleting the group a second time raises ERROR_RG_NOT_FOUND.
        assertFails(ObjectControllerException.Error.ERROR_RG_NOT_FOUND, () -> client.deleteRG(rg.getId(), null));

        // the zones of the system group
        ZoneInfoClient zones = ctx.getBean(ZoneInfoClient.class);
        String zone9 = "urn:storageos:VirtualDataCenterData:zone9";
        zones.insertZoneInfo(ZoneInfo.newBuilder().setVdcId(zone9).setVdcName("zone9").build(), "urn:storageos:VirtualArray:va9");
        // Two zones are listed after adding zone9, so the system group held only ZONE1 before.
        assertEquals(2, zones.listAllZone().getLeft().size());
        zones.removeZoneInfo(zone9);
        // After removal the lookup's left side is null instead of an exception.
        assertNull(zones.getZoneInfo(zone9).getLeft());
        assertEquals("zone1", zones.getZoneInfo(ZONE1).getLeft().getVdcName());
        // ZONE2 was only named inside the replication group, so no zone record exists for it.
        assertNull(zones.getZoneInfo(ZONE2).getLeft());
    }

    @Test
    public void aTempFailedZoneMovesItsOutageStatusForwardOnly() throws Exception {
        TempFailedZoneClient client = ctx.getBean(TempFailedZoneClient.class);
        String zone = "urn:storageos:VirtualDataCenterData:test-zone";
        // The zone is unset in the finally block so a failed assertion does not leave it marked as
        // failed.
        client.setTempFailedZone(RG1, zone);
        try {
            // A newly set zone starts at TEMP_OUTAGE_INIT as seen from ZONE1.
            assertEquals(TempOutageStatus.TEMP_OUTAGE_INIT, client.getStatus(RG1, zone, ZONE1));
            client.changeTempFailedZoneStatus(RG1, zone, TempOutageStatus.TEMP_OUTAGE_INIT, TempOutageStatus.TEMP_OUTAGE_IN_PROGRESS);
            assertEquals(TempOutageStatus.TEMP_OUTAGE_IN_PROGRESS, client.getStatus(RG1, zone, ZONE1));
            // Moving back from IN_PROGRESS to INIT is refused with ERROR_INVALID_ARGUMENT.
            assertFails(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, () -> client.changeTempFailedZoneStatus(RG1, zone,
                    TempOutageStatus.TEMP_OUTAGE_IN_PROGRESS, TempOutageStatus.TEMP_OUTAGE_INIT));
        } finally {
            client.unsetTempFailedZone(RG1, zone);
        }
        // Once the zone is unset, a status change for it raises ERROR_INTERNAL.
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> client.changeTempFailedZoneStatus(RG1, zone,
                TempOutageStatus.TEMP_OUTAGE_IN_PROGRESS, TempOutageStatus.TEMP_OUTAGE_DONE));
    }

    @Test
    public void keyValuesOwnershipAndStorageStatsGoThroughTheTables() throws Exception {
        URI cos = varray.getSystemVirtualPool();
        ResourceClient resources = new ResourceClient(routing, varray, tables);
        DirectoryClientBase directory = new DirectoryClientBase(routing);
        SchemaKey key = ConfigIndexKey.createIndexKey("test-kv").getSchemaKey();
        // The key is written once with put; a second put of the same key is refused with
        // ERROR_KEY_EXIST.
        resources.put(key, "v1".getBytes(StandardCharsets.UTF_8), false);
        assertFails(ObjectControllerException.Error.ERROR_KEY_EXIST,
                () -> resources.put(key, "v2".getBytes(StandardCharsets.UTF_8), false));
        // The batch INSERT on the same key is not refused the way the second put was, and the
        // floor lookup at the key then returns "v3".
        resources.batchExec(Collections.singletonList(DirectoryOperation.newBuilder().setType(DirectoryOperation.OperationType.INSERT)
                .setEntry(DirectoryRecordsHandler.constructKVEntry(key, ByteString.copyFromUtf8("v3"))).build()), key, null);
        assertEquals("v3", directory.getFloorKV(DirectoryGetFloorKVRequest.newBuilder().setKey(key).build(), cos, true, 0, null)
                .getEntry().getValue().toStringUtf8());
        resources.remove(key);
        // After remove, get throws ERROR_KEY_NOT_FOUND rather than returning null.
        assertFails(ObjectControllerException.Error.ERROR_KEY_NOT_FOUND, () -> resources.get(ConfigIndexKey.createIndexKey("test-kv")));
        // Id of the first resource-directory table of the system pool, used by the
        // bootstrap-completeness and reconfiguration calls.
        String resourceTable = tables.getAllDirectoriesOfTypeByCos(cos, DirectoryType.RESOURCE_DIRECTORY).keySet().iterator().next()
                .toString();
        resources.insertCompletenessMessage(ResourceTableBootstrapCompletenessRequest.newBuilder().setDirectoryId(resourceTable).build());
        assertEquals(ReconfigStatus.SUCCESS, resources.insertReconfigTask(ReplicationGroupReconfigRequest.newBuilder()
                .setDirectoryId(resourceTable).build()).getStatus());

        // Built by the bean factory so that the context fills its dependencies, though it is not
        // fetched as a bean.
        OwnershipInfoClient ownership = ctx.getAutowireCapableBeanFactory().createBean(OwnershipInfoClient.class);
        String type = DirectoryType.OBJECT_DIRECTORY.name();
        URI table = OwnershipUtil.getDirectoryId(cos, DirectoryType.OBJECT_DIRECTORY, 42, 2);
        OwnershipInfoRecordEx record = new OwnershipInfoRecordEx(OwnershipInfoRecord.newBuilder().setDirectoryId(table.toString())
                .setDirectoryType(type).setOwnerIpAddress("127.0.0.1").setZkEpoch("1").build());
        ownership.insertOwnershipInfo("rg1", table, type, cos, 2, record);
        MutableBoolean updated = new MutableBoolean();
        ownership.updateOwnershipInfo(table, type, cos, 2, "127.0.0.1", "1", "127.0.0.2", "2", 1, true, updated);
        assertTrue(updated.booleanValue());
        assertEquals("127.0.0.2", ownership.getOwnershipInfo(table, type, cos, 2).toOwnershipInfoRecord().getOwnerIpAddress());
        // Removing with the originally inserted record still clears the entry, so getOwnershipInfo
        // answers null.
        ownership.removeOwnershipInfo(table, type, cos, 2, record);
        assertNull(ownership.getOwnershipInfo(table, type, cos, 2));

        MtClient metering = new MtClient(routing, varray, null);
        // One stat for test-bucket, with size 10 and 2 objects, written as completed collector
        // version 3.
        metering.writeIndividualStat(table, MTStorageStatKey.State.Completed, 3, StorageProtoBuf.StorageStats.newBuilder()
                .addStorageStat(StorageProtoBuf.ObjectCapacityStat.newBuilder().setResourceId("test-bucket").setSize(10).setObjCount(2)),
                true);
        assertEquals(3, metering.getLatestCollectorVersion(table));
        // The aggregate is 2, the object count of the one stat written, not its size of 10.
        assertEquals(2, metering.aggregateStorageStats());

        // The pool URI with ":rg:" and the group id appended, giving the object-table pool for
        // RG1.
        URI obCos = URI.create(cos + ":rg:" + RG1);
        assertEquals(DirectoryOperationStatus.SUCCESS, directory.getObDtCCMarker(GetObTableCCMarkerRequest.newBuilder()
                .setDirectoryId(OwnershipUtil.getDirectoryId(obCos, DirectoryType.OBJECT_DIRECTORY, 0, 0).toString()).build(), cos,
                URI.create(RG1), null).getStatus());
        // An object id that was never written is referenced by no repository.
        assertEquals(0, directory.getReferencedRepoFromBTree(obCos, GetReferencedRepoFromBTreeRequest.newBuilder()
                .addObjectId("test-object").build()).getRepoCount());
    }

    @Test
    public void aChunkJobIsDoneOnceAfterItIsSubmitted() throws Exception {
        // Built by the bean factory so the context fills its dependencies.
        CdomClient client = ctx.getAutowireCapableBeanFactory().createBean(CdomClient.class);
        URI cos = varray.getSystemVirtualPool();
        client.submitJob(CmJobSubmitRequest.newBuilder().setChunkId("test-chunk").build(), cos, 1, "127.0.0.1", 0);
        client.doneJob(CmJobDoneRequest.newBuilder().setChunkId("test-chunk").build(), cos, 1);
        // Finishing the same chunk's job a second time raises ERROR_INTERNAL.
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL,
                () -> client.doneJob(CmJobDoneRequest.newBuilder().setChunkId("test-chunk").build(), cos, 1));
    }
    @Test
    public void anotherZoneGetsThisZonesIdAuthorizationAndChunkScanStatusesOverHttp() throws Exception {
        ZoneInfoClient zones = ctx.getBean(ZoneInfoClient.class);
        // The local address resolves to ZONE1 and to the system virtual pool id.
        Pair<String, String> ids = zones.getZoneIdAndSystemVarrayId("127.0.0.1");
        assertEquals(ZONE1, ids.getLeft());
        assertEquals(varray.getSystemVirtualPool().toString(), ids.getRight());
        String key = zones.getZoneInfo(ZONE1).getLeft().getSecretKey();
        // The secret key stored in ZONE1's record authorizes the caller as ZONE1.
        assertEquals(ZONE1, zones.authorizeVdc("127.0.0.1", key));
        try {
            // A wrong key raises ObjectAccessException with ERROR_ZONE_NOT_ADDED, a type
            // assertFails does not catch, so it is checked by hand.
            zones.authorizeVdc("127.0.0.1", key + "-not");
            fail("a wrong zone key authorized");
        } catch (ObjectAccessException e) {
            assertEquals(ObjectAccessException.Error.ERROR_ZONE_NOT_ADDED, e.getError());
        }

        ChunkGcScanGeoClient geo = new ChunkGcScanGeoClient(ctx.getBean(ZoneScanner.class));
        URI cos = varray.getSystemVirtualPool();
        // The chunk table that chunk test-gc-chunk falls in within the system pool.
        String table = ctx.getBean(CmClient.class).getChunkTableIdForChunk(cos, 1, "test-gc-chunk").toString();
        ChunkGcScanStatusValue value = ChunkGcScanStatusValue.newBuilder().setProgress(25).setUpdateTime(7).build();
        geo.insertChunkGcScanStatusToZone(ZONE1, "test-gc-chunk", cos.toString(), table, value, 1);
        // The status written to ZONE1 is read back unchanged on the left side of the result.
        assertEquals(value, geo.getChunkGcScanStatusFromZone(ZONE1, "test-gc-chunk", cos.toString(), table, 1).getLeft().get());
        // the zone keeps its own scan's status only, so the remote zone's is absent
        assertFalse(geo.getChunkGcScanStatusFromZone(ZONE1, "test-gc-chunk", cos.toString(), table, 1).getRight().isPresent());
        // The written status is also listed among the scan tasks of RG1.
        assertTrue(geo.getChunkGcScanTasksFromZone(ZONE1, RG1, 1)
                .contains(ChunkGcScanStatusEntry.newBuilder().setChunkId("test-gc-chunk").setValue(value).build()));
        // An unknown replication group raises ERROR_INTERNAL.
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> geo.getChunkGcScanTasksFromZone(ZONE1, "no-such-rg", 1));
    }
}
