/*
 * Starts the storage side of the file service from its Spring XML wiring and then drives each
 * directory-table client through a short round of calls against that one running process, printing
 * what each call returns. main calls start, runs the step methods in a fixed order inside try, and
 * calls stop in finally. The steps get their clients from the shared context in three ways: as
 * context beans, as new instances built on the routing client, the system virtual array module and
 * the directory ownership map, or as beans the context creates and autowires on the spot. All
 * steps share the constants below and the temporary data directory that start sets up.
 */
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.alert.Alert.AlertInfo;
import com.emc.storageos.data.object.alert.Alert.Severity;
import com.emc.storageos.data.object.audit.Audit.AuditInfo;
import com.emc.storageos.data.object.auth.AuthProvider.AuthProviderInfo;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.directoryService.PaxosClientProperties;
import com.emc.storageos.data.object.directoryclient.AlertClient;
import com.emc.storageos.data.object.directoryclient.AuditClient;
import com.emc.storageos.data.object.directoryclient.BucketClient;
import com.emc.storageos.data.object.directoryclient.ChunkGcScanGeoClient;
import com.emc.storageos.data.object.directoryclient.CdomClient;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.directoryclient.DTAuthProviderClient;
import com.emc.storageos.data.object.directoryclient.DirectoryClientBase;
import com.emc.storageos.data.object.directoryclient.EncryptionKeyClient;
import com.emc.storageos.data.object.directoryclient.MtClient;
import com.emc.storageos.data.object.directoryclient.NamespaceClient;
import com.emc.storageos.data.object.directoryclient.OwnershipInfoClient;
import com.emc.storageos.data.object.directoryclient.PaxosClientImpl;
import com.emc.storageos.data.object.directoryclient.RepGroupClient;
import com.emc.storageos.data.object.directoryclient.RmClient;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.directoryclient.TempFailedZoneClient;
import com.emc.storageos.data.object.directoryclient.UserClient;
import com.emc.storageos.data.object.directoryclient.UserScopeConfig;
import com.emc.storageos.data.object.directoryclient.ZoneInfoClient;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetFloorKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetObTableCCMarkerRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetReferencedRepoFromBTreeRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ResourceTableBootstrapCompletenessRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.namespace.Namespace.NamespaceInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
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
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.MTStorageStatKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.user.User;
import com.emc.storageos.data.object.utils.Cred.Credential;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.object.zone.Zone.ZoneInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobDoneRequest;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobSubmitRequest;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigRequest;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempOutageStatus;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.db.client.DbClient;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.HeadMetaData;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.MetaDataEntry;
import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsConfig;
import com.emc.storageos.objcontrol.object.shared.policy.KeypoolExpirationPolicy;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;

/**
 * The directory-table clients on the file service's own wiring (conf/fileservice.xml with the cluster's stand-ins, transport on
 * 127.0.0.1:9241, geo command endpoint on 127.0.0.1:9251, no NFS ports): one call of each client group with records of its own (create, read back, list,
 * delete), printing what comes back. Run from the repository root:
 *
 *     java -cp target/classes:$(cat cp.txt) examples/ObjectClientsExample.java
 */
public class ObjectClientsExample {

    /**
     * Varray URN passed to every CmClient and RmClient call and used as the base for the
     * directory-table ids those steps build with OwnershipUtil.getDirectoryId.
     */
    private static final URI VARRAY = URI.create("urn:storageos:VirtualArray:va1");
    /**
     * Zone URN used as the source zone in the bootstrap status query and as the zone that the geo
     * command step reads from and writes to.
     */
    private static final String ZONE1 = "urn:storageos:VirtualDataCenterData:zone1";
    /**
     * Zone URN used as the remote zone in region, B+tree marker, cleanup and recovery requests,
     * and as the destination zone of the bootstrap status query.
     */
    private static final String ZONE2 = "urn:storageos:VirtualDataCenterData:zone2";
    /**
     * Credential with only a uid set, passed to the create, update and delete calls of the
     * namespace, user, auth provider and replication group clients.
     */
    private static final Credential ADMIN = Credential.newBuilder().setUid("admin").build();

    /**
     * Each step prints its own results and does not catch general failures, so the first exception
     * from a step skips every later step, still runs stop in finally, and leaves main before
     * System.exit is reached.
     */
    public static void main(String[] args) throws Exception {
        // start is called before the try block, so if startup throws there is no context and stop
        // is never called on a missing one.
        FileSystemXmlApplicationContext ctx = start();
        try {
            // Each step uses its own names and ids, such as example-ns, chunk-a or directory
            // numbers that no other step passes. Reordering the steps therefore changes only the
            // output order, except where a step reads records left by start.
            namespaces(ctx);
            users(ctx);
            auditsAndAlerts(ctx);
            authProviders(ctx);
            configuration(ctx);
            replicationGroups(ctx);
            tempFailedZones(ctx);
            buckets(ctx);
            chunkJobs(ctx);
            keyValues(ctx);
            chunkLifeCycle(ctx);
            geoCopy(ctx);
            progressQueries(ctx);
            bPlusTreesAndRegions(ctx);
            markers(ctx);
            recovery(ctx);
            ownership(ctx);
            paxosWriteAndRead(ctx);
            geoCommands(ctx);
        } finally {
            // stop runs whether the steps finish or throw, so the services that start began are
            // always shut down before the context is closed.
            stop(ctx);
        }
        // the zone scanner and the replication-group observer see their stop flag only between two scans
        System.exit(0);
    }

    /** The file service's storage side, started as the file service starts it, without its NFS programs. */
    static FileSystemXmlApplicationContext start() throws Exception {
        // a data directory of its own, so that each run starts empty and leaves the file service's data alone
        System.setProperty("storageos.db.dir", Files.createTempDirectory("example").toString());
        // The two XML files are loaded as one context, the file service's wiring first and the
        // cluster file second. Under Spring's default bean-definition overriding, a bean defined
        // under the same name in both files takes the second file's definition.
        FileSystemXmlApplicationContext ctx =
                new FileSystemXmlApplicationContext("file:conf/fileservice.xml", "file:stubs/conf/fileservice-cluster.xml");
        // The server port returned here is passed to StatisticClient.start and
        // DirectoryOwner.start further down, so the communication server has to be started before
        // either of them.
        int port = ctx.getBean(CommunicationManager.class).startServer();
        // The database client is started before the zone UUID manager is waited on and before any
        // client below is used, because each later step reads or writes through it.
        ctx.getBean(DbClient.class).start();
        // Blocks startup at this point, so the statistic client and the directory owner are only
        // started once this call returns.
        ctx.getBean(ZoneUUIDManager.class).waitInitialized();
        ctx.getBean(StatisticClient.class).start(port);
        ctx.getBean(DirectoryOwner.class).start(port);
        // Waited on after the directory owner has started and before the replication group
        // observer starts, which keeps the zone scanner ready for the geo command step near the
        // end of main.
        ctx.getBean(ZoneScanner.class).waitInitialized();
        // The observer is started last and, in stop, stopped first.
        ctx.getBean(RepGroupObserver.class).start();
        return ctx;
    }

    /**
     * Shuts the services down roughly in the reverse of their start order and closes the context
     * last, so each service is stopped while the beans it was wired with still exist.
     */
    static void stop(FileSystemXmlApplicationContext ctx) {
        ctx.getBean(RepGroupObserver.class).stop();
        ctx.getBean(ZoneScanner.class).stop();
        ctx.getBean(ZoneUUIDManager.class).shutdown();
        ctx.getBean(StatisticClient.class).stop();
        ctx.getBean(DbClient.class).stop();
        ctx.close();
    }

    private static RoutingClientBase routing(FileSystemXmlApplicationContext ctx) {
        // Spring's getBean by type throws if the context holds no bean of this type or more than
        // one, so the lookup needs exactly one RoutingClientBase in the wiring. The same holds for
        // the two helpers below.
        return ctx.getBean(RoutingClientBase.class);
    }

    private static SystemVirtualArrayModule systemVarray(FileSystemXmlApplicationContext ctx) {
        // Supplies the system virtual array module that the directly constructed clients take as
        // their second argument, and that keyValues and chunkJobs ask for the system virtual pool.
        return ctx.getBean(SystemVirtualArrayModule.class);
    }

    private static DirectoryOwnershipRecordMap tables(FileSystemXmlApplicationContext ctx) {
        // The directory ownership map given to the namespace, audit, alert and resource clients,
        // and queried by keyValues for the resource tables of the system pool.
        return ctx.getBean(DirectoryOwnershipRecordMap.class);
    }

    /**
     * Builds a NamespaceClient by hand on the shared routing client, module and table map, then
     * runs one namespace through its life: create, read back, update, list and delete. The update
     * is passed the record returned by create, so it carries the etag that create produced rather
     * than the unset etag of the built request.
     */
    static void namespaces(FileSystemXmlApplicationContext ctx) throws Exception {
        NamespaceClient client = new NamespaceClient(routing(ctx), systemVarray(ctx), tables(ctx));
        NamespaceInfo created = client.createNamespace(NamespaceInfo.newBuilder().setName("example-ns").build(), ADMIN);
        System.out.println("namespace created: " + created.getName() + ", etag " + created.getEtag());
        System.out.println("namespace read back: " + client.getNamespace("example-ns").getName());
        System.out.println("namespace updated: etag " + client.updateNamespace(created, ADMIN).getEtag());
        // The null argument is passed straight to listNamespaces. Only the right side of the
        // returned pair, the namespace list, is joined for printing.
        System.out.println("namespaces: " + names(client.listNamespaces(null).getRight()));
        client.deleteNamespace("example-ns", null, ADMIN);
        // The read after delete is concatenated as is, so whatever getNamespace returns for a
        // deleted name appears in the output, printed as "null" if it is null.
        System.out.println("namespace deleted, read back: " + client.getNamespace("example-ns"));
    }

    /**
     * Joins the namespace names with a comma and a space, adding the separator before every name
     * except when the builder is still empty. For example, names a and b give "a, b", and an empty
     * list gives the empty string.
     */
    private static String names(List<NamespaceInfo> namespaces) {
        StringBuilder names = new StringBuilder();
        for (NamespaceInfo namespace : namespaces) {
            names.append(names.length() == 0 ? "" : ", ").append(namespace.getName());
        }
        return names.toString();
    }

    /**
     * Creates a user in namespace ns1 with one metadata pair (team=storage) and no passwords, sets
     * a password, locks the user, counts the users of ns1, deletes the user and reads it back.
     */
    static void users(FileSystemXmlApplicationContext ctx) throws Exception {
        UserClient client = new UserClient(routing(ctx), systemVarray(ctx));
        User.UserInfo user = client.createUser("example-user", "ns1",
                Collections.singletonList(User.Metadata.newBuilder().setKey("team").setValue("storage").build()),
                Collections.<User.Password>emptyList(), ADMIN);
        System.out.println("user created: " + user.getNamespace() + "/" + user.getName() + ", etag " + user.getEtag());
        // The password change is passed the etag from the create result and returns a new etag,
        // which is printed. The password bytes are built from the UTF-8 text with protobuf's
        // ByteString.copyFromUtf8.
        String etag = client.setPassword("example-user", "ns1", user.getEtag(),
                User.Password.newBuilder().setType("SecretKey").setPasswd(com.google.protobuf.ByteString.copyFromUtf8("s3cret")).build(),
                ADMIN);
        System.out.println("password set: etag " + etag + ", metadata " + client.getMetadata("example-user", "ns1").getRight());
        // setUserLock returns an etag, which is printed, and the lock flag is then read back
        // through a fresh getUserInfo call rather than taken from any earlier record.
        System.out.println("user locked: etag " + client.setUserLock("example-user", "ns1", true, ADMIN) + ", locked "
                + client.getUserInfo("example-user", "ns1").getLocked());
        System.out.println("users of ns1: " + client.getUsers("ns1").getRight().size());
        // The null argument is passed unchanged to deleteUser. The read after the delete is
        // printed as is.
        client.deleteUser("example-user", null, "ns1", ADMIN);
        System.out.println("user deleted, read back: " + client.getUserInfo("example-user", "ns1"));
    }

    /**
     * Creates one audit record for ns1 and reads it back by id, then lists the audits of ns1. The
     * current time passed to listAudits is taken after the create call has returned.
     */
    static void auditsAndAlerts(FileSystemXmlApplicationContext ctx) throws Exception {
        AuditClient audits = new AuditClient(routing(ctx), systemVarray(ctx), tables(ctx));
        AuditInfo audit = audits.createAudit(AuditInfo.newBuilder().setAuditId("example-audit").setNamespace("ns1").build());
        System.out.println("audit created at " + audit.getTimestamp() + ", read back: " + audits.getAudit("example-audit").getAuditId());
        System.out.println("audits of ns1: " + audits.listAudits(null, null, 10, System.currentTimeMillis(), "ns1").getRight().size());

        AlertClient alerts = new AlertClient(routing(ctx), systemVarray(ctx), tables(ctx));
        // The alert id comes from AlertClient.generateAlertId, and the built alert sets no
        // creation time. The read below therefore takes the creation time from the record that
        // createAlert returned, together with the id.
        AlertInfo alert = alerts.createAlert(AlertInfo.newBuilder().setAlertId(AlertClient.generateAlertId()).setAlertType("Example")
                .setAlertMsg("an example alert").setSeverityLevel(Severity.LOW).build());
        System.out.println("alert read back: " + alerts.getAlert(alert.getCreationTime(), alert.getAlertId()).getAlertMsg());
    }

    /**
     * Runs one auth provider, keyed by the same string as its id, through create, get, update,
     * list and remove. The update sends a whole new record with the label changed to "LDAP 2", and
     * the label is then read back to show the change.
     */
    static void authProviders(FileSystemXmlApplicationContext ctx) throws Exception {
        DTAuthProviderClient client = new DTAuthProviderClient(routing(ctx), systemVarray(ctx));
        client.create("example-ldap", AuthProviderInfo.newBuilder().setId("example-ldap").setLabel("LDAP").build(), ADMIN);
        System.out.println("auth provider read back: " + client.get("example-ldap").getLabel());
        client.update(AuthProviderInfo.newBuilder().setId("example-ldap").setLabel("LDAP 2").build(), ADMIN);
        System.out.println("auth providers: " + client.list().size() + ", updated label " + client.get("example-ldap").getLabel());
        client.remove("example-ldap", ADMIN);
        // After remove, the get result is printed as is, whatever the client returns for a missing
        // provider.
        System.out.println("auth provider removed, read back: " + client.get("example-ldap"));
    }

    /**
     * Reads the encryption key three times and prints only its length and whether two later reads
     * are equal, so the key itself never reaches the output.
     */
    static void configuration(FileSystemXmlApplicationContext ctx) throws Exception {
        EncryptionKeyClient keys = new EncryptionKeyClient(routing(ctx), systemVarray(ctx));
        System.out.println("encryption key: " + keys.getEnctryptionKey().length() + " characters, same again: "
                + keys.getEnctryptionKey().equals(keys.getEnctryptionKey()));
        UserScopeConfig scope = new UserScopeConfig(routing(ctx), systemVarray(ctx));
        // Sets the user uniqueness scope to NAMESPACE and reads it straight back through the same
        // UserScopeConfig instance.
        scope.setUserUniqueScope("NAMESPACE");
        System.out.println("user scope: " + scope.getUserUniqueScope());
    }

    /**
     * Uses the context's RepGroupClient bean rather than a new instance. It creates a replication
     * group mapping zone2 to va2, reads and counts groups, adds a zone3 mapping, prints the zone
     * counts of the group and of the update record, then deletes the update and the group.
     */
    static void replicationGroups(FileSystemXmlApplicationContext ctx) throws Exception {
        RepGroupClient client = ctx.getBean(RepGroupClient.class);
        List<ZoneCosInfo> mappings = Collections.singletonList(
                ZoneCosInfo.newBuilder().setZoneId("urn:storageos:VirtualDataCenterData:zone2").setVArray("urn:storageos:VirtualArray:va2").build());
        ReplicationGroupInfo rg = client.createRG("example-rg", "example-rg", "an example group", mappings, true, ADMIN);
        System.out.println("replication group created: " + rg.getId() + ", read back: " + client.getRG(rg.getId()).getName());
        System.out.println("replication groups: " + client.listRG().size());
        // addToVPool returns a separate update record. Its id is used to read the update back and,
        // with its etag, to delete it before the group itself is deleted.
        ReplicationGroupUpdate update = client.addToVPool(rg.getId(), Collections.singletonList(
                ZoneCosInfo.newBuilder().setZoneId("urn:storageos:VirtualDataCenterData:zone3").setVArray("urn:storageos:VirtualArray:va3").build()),
                ADMIN);
        System.out.println("zone added: update " + update.getId() + ", zones now " + client.getRG(rg.getId()).getZoneCosCount()
                + ", update read back: " + client.getUpdateRG(update.getId()).getZoneCosCount() + " zone(s)");
        client.deleteUpdateRG(update.getId(), update.getEtag());
        // The null argument is passed unchanged to deleteRG. The following read shows what getRG
        // returns once the group is gone.
        client.deleteRG(rg.getId(), null);
        System.out.println("replication group deleted, read back: " + client.getRG(rg.getId()));

        // Inserts zone9 with varray va9 through the context's ZoneInfoClient, reads its name back
        // from the left side of the returned pair, removes it, then prints the zone count and the
        // name of zone1.
        ZoneInfoClient zones = ctx.getBean(ZoneInfoClient.class);
        zones.insertZoneInfo(ZoneInfo.newBuilder().setVdcId("urn:storageos:VirtualDataCenterData:zone9").setVdcName("zone9").build(),
                "urn:storageos:VirtualArray:va9");
        System.out.println("zone9 joined the system group: " + zones.getZoneInfo("urn:storageos:VirtualDataCenterData:zone9").getLeft()
                .getVdcName());
        zones.removeZoneInfo("urn:storageos:VirtualDataCenterData:zone9");
        System.out.println("zones of the system group: " + zones.listAllZone().getLeft().size() + ", zone1: "
                + zones.getZoneInfo("urn:storageos:VirtualDataCenterData:zone1").getLeft().getVdcName());
    }

    /**
     * Marks zone2 as a temporarily failed zone of the global replication group rg1, changes its
     * outage status, prints the count of failed zones and the status as seen with zone1 as the
     * third argument, then unsets it. The whole sequence happens within this one call.
     */
    static void tempFailedZones(FileSystemXmlApplicationContext ctx) throws Exception {
        TempFailedZoneClient client = ctx.getBean(TempFailedZoneClient.class);
        String rg = "urn:storageos:ReplicationGroup:rg1:global";
        String zone = "urn:storageos:VirtualDataCenterData:zone2";
        client.setTempFailedZone(rg, zone);
        // Both the init and the in-progress status are passed to this call, so the status change
        // is requested with both values named.
        client.changeTempFailedZoneStatus(rg, zone, TempOutageStatus.TEMP_OUTAGE_INIT, TempOutageStatus.TEMP_OUTAGE_IN_PROGRESS);
        System.out.println("temp failed zones of rg1: " + client.getTempFailedZoneList(rg).getTempFailedZonesCount() + ", status "
                + client.getStatus(rg, zone, "urn:storageos:VirtualDataCenterData:zone1"));
        client.unsetTempFailedZone(rg, zone);
    }

    static void chunkJobs(FileSystemXmlApplicationContext ctx) throws Exception {
        // AutowireCapableBeanFactory.createBean builds a fresh CdomClient and injects its
        // dependencies without registering it as a context bean, so every call of this step gets a
        // new client.
        CdomClient client = ctx.getAutowireCapableBeanFactory().createBean(CdomClient.class);
        // The system virtual pool is used as the class of service for both the job submission and
        // the job completion.
        URI cos = systemVarray(ctx).getSystemVirtualPool();
        // The job for chunk example-chunk is submitted with the local address and the numbers
        // shown. The done call that follows passes the same chunk id, pool and the 1, so it refers
        // to the job just submitted.
        System.out.println("job submitted: " + client.submitJob(CmJobSubmitRequest.newBuilder().setChunkId("example-chunk").build(),
                cos, 1, "127.0.0.1", 0).getStatus());
        System.out.println("job done: " + client.doneJob(CmJobDoneRequest.newBuilder().setChunkId("example-chunk").build(), cos, 1)
                .getStatus());
    }

    /**
     * Writes a config key-value through ResourceClient and reads it back three ways: by key, as a
     * floor lookup, and as a list. It then removes the key and reports bootstrap completion and a
     * reconfiguration for a resource table. After that it runs an ownership record, a storage
     * statistic and an object table marker query.
     */
    static void keyValues(FileSystemXmlApplicationContext ctx) throws Exception {
        URI cos = systemVarray(ctx).getSystemVirtualPool();
        ResourceClient resources = new ResourceClient(routing(ctx), systemVarray(ctx), tables(ctx));
        SchemaKey key = ConfigIndexKey.createIndexKey("example-key").getSchemaKey();
        resources.put(key, "example value".getBytes(StandardCharsets.UTF_8), false);
        // The read builds a second ConfigIndexKey from the same name instead of reusing key, so it
        // finds the value only if equal names produce equal keys.
        System.out.println("key-value read back: " + resources.get(ConfigIndexKey.createIndexKey("example-key")).toStringUtf8());
        DirectoryClientBase directory = new DirectoryClientBase(routing(ctx));
        System.out.println("floor entry: " + directory.getFloorKV(DirectoryGetFloorKVRequest.newBuilder().setKey(key).build(), cos, true, 0,
                null).getEntry().getValue().toStringUtf8());
        // listKV returns an object whose public entryList field is read directly. Its size is
        // printed with the word entry whatever the count.
        System.out.println("listed: " + directory.listKV(DirectoryRecordsHandler.constructListKVRequest(key), cos, false, 0, null)
                .entryList.size() + " entry");
        resources.remove(key);
        // Takes the first key of the map of resource directories of the system pool. The
        // iterator's next throws NoSuchElementException if the pool has no resource directory, and
        // which table comes first depends on the map's iteration order.
        URI resourceTable = tables(ctx).getAllDirectoriesOfTypeByCos(cos, DirectoryType.RESOURCE_DIRECTORY).keySet().iterator().next();
        resources.insertCompletenessMessage(ResourceTableBootstrapCompletenessRequest.newBuilder()
                .setDirectoryId(resourceTable.toString()).build());
        System.out.println("bootstrap of " + resourceTable + " reported complete, reconfiguration: " + resources.insertReconfigTask(
                ReplicationGroupReconfigRequest.newBuilder().setDirectoryId(resourceTable.toString()).build()).getStatus());

        OwnershipInfoClient ownership = ctx.getAutowireCapableBeanFactory().createBean(OwnershipInfoClient.class);
        // The object-directory table id is built from the system pool with the numbers 99 and 2.
        // The same id, type name, pool and 2 are then passed to every ownership call below, so all
        // of them address one record.
        URI table = OwnershipUtil.getDirectoryId(cos, DirectoryType.OBJECT_DIRECTORY, 99, 2);
        OwnershipInfoRecord record = OwnershipInfoRecord.newBuilder().setDirectoryId(table.toString())
                .setDirectoryType(DirectoryType.OBJECT_DIRECTORY.name()).setOwnerIpAddress("127.0.0.1").setZkEpoch("1").build();
        ownership.insertOwnershipInfo("rg1", table, DirectoryType.OBJECT_DIRECTORY.name(), cos, 2, new OwnershipInfoRecordEx(record));
        ownership.updateOwnershipInfo(table, DirectoryType.OBJECT_DIRECTORY.name(), cos, 2, "127.0.0.1", "1", "127.0.0.2", "2", 1, true,
                new MutableBoolean());
        System.out.println("ownership read back: " + ownership.getOwnershipInfo(table, DirectoryType.OBJECT_DIRECTORY.name(), cos, 2));
        // The remove call is passed the record as it was first inserted, not the updated one.
        ownership.removeOwnershipInfo(table, DirectoryType.OBJECT_DIRECTORY.name(), cos, 2, new OwnershipInfoRecordEx(record));

        // The third constructor argument is null. This client is used only for the statistic write
        // and the two aggregate reads below.
        MtClient metering = new MtClient(routing(ctx), systemVarray(ctx), null);
        // Writes one completed statistic for resource ns1.bucket1 with size 100 and one object,
        // then aggregates. The printed aggregate is labelled as a count of objects.
        metering.writeIndividualStat(table, MTStorageStatKey.State.Completed, 1, StorageProtoBuf.StorageStats.newBuilder()
                .addStorageStat(StorageProtoBuf.ObjectCapacityStat.newBuilder().setResourceId("ns1.bucket1").setSize(100).setObjCount(1)),
                true);
        System.out.println("storage stats aggregated: " + metering.aggregateStorageStats() + " object(s), latest version "
                + metering.getLatestStorageAggregateVersion().getLeft());

        // Appends ":rg:" and the global rg1 replication group URN to the system pool URI. For a
        // pool urn:storageos:VirtualPool:p, this gives
        // urn:storageos:VirtualPool:p:rg:urn:storageos:ReplicationGroup:rg1:global, the base used
        // for the object table below.
        URI obCos = URI.create(cos + ":rg:urn:storageos:ReplicationGroup:rg1:global");
        // The marker request names the object table built from the combined URI with numbers 0 and
        // 0, while the call itself is given the plain pool and the rg1 URN. The
        // referenced-repository query asks about the single object id example-object.
        System.out.println("object table marker: " + directory.getObDtCCMarker(GetObTableCCMarkerRequest.newBuilder()
                .setDirectoryId(OwnershipUtil.getDirectoryId(obCos, DirectoryType.OBJECT_DIRECTORY, 0, 0).toString()).build(), cos,
                URI.create("urn:storageos:ReplicationGroup:rg1:global"), null).getStatus() + ", referenced repositories: "
                + directory.getReferencedRepoFromBTree(obCos, GetReferencedRepoFromBTreeRequest.newBuilder().addObjectId("example-object")
                        .build()).getRepoCount());
    }

    /**
     * Runs bucket ns1.example-bucket through the context's BucketClient. It creates the bucket,
     * lists, sets and reads metadata, changes each setting, reads the whole record back, and then
     * removes CORS, expiration and the bucket itself, all as user nfsuser of ns1.
     */
    static void buckets(FileSystemXmlApplicationContext ctx) throws Exception {
        BucketClient client = ctx.getBean(BucketClient.class);
        // The two null arguments are passed to ApiUserContext as they stand. This one user context
        // is passed to every bucket call that takes one.
        ApiUserContext user = new ApiUserContext("nfsuser", null, null, "ns1");
        String id = "ns1.example-bucket";
        client.createBucket(BucketInfo.newBuilder().setId(id).setNamespace("ns1").setName("example-bucket").setOwner("nfsuser").build(),
                user);
        // The null and empty string arguments go unchanged to listBuckets, and only the size of
        // the returned list is printed.
        System.out.println("buckets of ns1: " + client.listBuckets("ns1", null, "", 10, user).getRight().size());
        Map<String, String> metadata = new HashMap<>();
        metadata.put("project", "example");
        client.setBucketMetadata(id, metadata, user);
        // An empty set is passed as the second argument, and the whole returned value is printed.
        System.out.println("bucket metadata read back: " + client.getBucketMetadata(id, Collections.<String>emptySet(), user));
        client.setHeadMetadata(id, HeadMetaData.newBuilder().setHeadType("S3")
                .addEntries(MetaDataEntry.newBuilder().setKey("region").setValue("local")).build());
        // getEntries(0) reads the first entry of the protobuf list and throws
        // IndexOutOfBoundsException if the head metadata comes back with no entries.
        System.out.println("head metadata read back: " + client.getHeadMetadata(id, "S3").getEntries(0).getValue());
        client.setBucketVersioning(id, com.emc.storageos.objcontrol.object.shared.VersioningStatus.OFF, user);
        // The owner changes to otheruser here, while later calls still pass the nfsuser context.
        // The read-back below shows the new owner.
        client.updateOwner(id, "otheruser", user);
        client.updateIsStaleAllowed(id, true, user);
        client.updateLock(id, true, user);
        // The values 10 and 8 are passed unchanged.
        client.updateQuota(id, 10, user, 8);
        client.setBucketVersioningSource(id, "ns1.bucket1");
        // The CORS and expiration settings are built by each config class's unmarshal from the
        // text shown, and they appear in the read-back below.
        client.setBucketCorsConfiguration(id, KeypoolCorsConfig.unmarshal("o:*,m:GET"), user);
        client.setBucketExpirationPolicy(id, KeypoolExpirationPolicy.unmarshal("enabled=true,prefix=logs%2F,days=7"), user);
        BucketInfo bucket = client.getBucketInfo(id);
        System.out.println("bucket settings read back: owner " + bucket.getOwner() + ", stale " + bucket.getIsStaleAllowed()
                + ", locked " + bucket.getIsLocked() + ", cors " + bucket.getCorsConfig() + ", lifecycle " + bucket.getExpirationPolicy()
                + ", etag " + bucket.getEtag());
        client.deleteBucketCorsConfiguration(id, user);
        client.deleteBucketExpirationPolicy(id, user);
        // The bucket id is passed as a URI here, unlike the plain string used by the other calls.
        // The following read shows what getBucketInfo returns once the bucket is gone.
        client.deleteBucketInfo(URI.create(id), null, user);
        System.out.println("bucket deleted, read back: " + client.getBucketInfo(id));
    }

    /**
     * CmClient: a chunk created, sealed, its status set, queried, then deleted; a chunk of another zone.
     */
    static void chunkLifeCycle(ApplicationContext ctx) throws ObjectControllerException {
        // Takes ApplicationContext because only getBean is used. Every request carries just a
        // chunk id, and each response is printed on one line with TextFormat.shortDebugString.
        CmClient cm = ctx.getBean(CmClient.class);
        System.out.println("== chunk life cycle");
        System.out.println("createChunk: " + TextFormat.shortDebugString(cm.createChunk(
                ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("sealChunk: " + TextFormat.shortDebugString(cm.sealChunk(
                ClientCmMessages.ChunkSealRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, "example", 0)));
        System.out.println("setChunkStatus: " + TextFormat.shortDebugString(cm.setChunkStatus(
                ClientCmMessages.SetChunkStatusRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1)));
        System.out.println("queryChunk: " + TextFormat.shortDebugString(cm.queryChunk(
                ClientCmMessages.ChunkQueryRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("extendChunkSealTimeoutLease: " + TextFormat.shortDebugString(cm.extendChunkSealTimeoutLease(
                ClientCmMessages.ChunkSealLeaseExtendRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1).getLeft()));
        System.out.println("completeClientEcEncode: " + TextFormat.shortDebugString(cm.completeClientEcEncode(
                ClientCmMessages.ClientEcEncodeCompletionRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY)));
        System.out.println("reportBlockError: " + TextFormat.shortDebugString(cm.reportBlockError(
                ClientCmMessages.ReportBlockErrorRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("dtQueryChunk: " + TextFormat.shortDebugString(cm.dtQueryChunk(
                ClientCmMessages.ChunkDtQueryRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("queryMaintenance: " + TextFormat.shortDebugString(cm.queryMaintenance(
                com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.MaintenanceQueryRequest.newBuilder()
                        .addChunkIds("chunk-a").build(), VARRAY, 1)));
        System.out.println("deleteChunk: " + TextFormat.shortDebugString(cm.deleteChunk(
                ClientCmMessages.ChunkDeleteRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1)));
        // This query after the delete is not wrapped in a try, so if it throws, the step ends and
        // the exception leaves main.
        System.out.println("queryChunk after delete: " + TextFormat.shortDebugString(cm.queryChunk(
                ClientCmMessages.ChunkQueryRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("insertRemoteChunk: " + TextFormat.shortDebugString(cm.insertRemoteChunk(
                ClientCmMessages.ChunkInsertRemoteRequest.newBuilder().setChunkId("chunk-r").build(), VARRAY, 1)));
        System.out.println("updateRemoteChunk: " + TextFormat.shortDebugString(cm.updateRemoteChunk(
                ClientCmMessages.ChunkUpdateRemoteRequest.newBuilder().setChunkId("chunk-r").build(), VARRAY, 1)));
        System.out.println("deleteRemoteChunk: " + TextFormat.shortDebugString(cm.deleteRemoteChunk(
                ClientCmMessages.ChunkDeleteRemoteRequest.newBuilder().setChunkId("chunk-r").build(), VARRAY, 1)));
        // Only ObjectControllerException is caught. If the query of the deleted remote chunk
        // succeeds, nothing is printed for it.
        try {
            cm.queryChunk(ClientCmMessages.ChunkQueryRequest.newBuilder().setChunkId("chunk-r").build(), VARRAY, 1, 0);
        } catch (ObjectControllerException e) {
            System.out.println("queryChunk of a deleted remote chunk: " + e.getError());
        }
    }

    /**
     * CmClient: a sealed chunk copied to another zone, and an open one copied in ranges.
     */
    static void geoCopy(ApplicationContext ctx) throws ObjectControllerException {
        // The chunk is created before any copy call, because every later request names chunk-g.
        CmClient cm = ctx.getBean(CmClient.class);
        System.out.println("== geo copy");
        cm.createChunk(ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1, 0);
        // The check request is built once and sent both before the copy and after the copy entry
        // is removed, so the two printed results refer to the same chunk.
        ClientCmMessages.ChunkReplicationCheckRequest check = ClientCmMessages.ChunkReplicationCheckRequest.newBuilder()
                .addChunkIds("chunk-g").build();
        System.out.println("checkChunkReplication: " + TextFormat.shortDebugString(cm.checkChunkReplication(check, VARRAY, 1)));
        System.out.println("startGeoCopy: " + TextFormat.shortDebugString(cm.startGeoCopy(
                ClientCmMessages.StartGeoCopyRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1)));
        // commitGeoCopy, removeGeoCopyEntry and deleteGeoCopyChunk have no result printed here.
        // "done" is printed once each call has returned without an exception.
        cm.commitGeoCopy(ClientCmMessages.CommitGeoCopyRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1);
        System.out.println("commitGeoCopy: done");
        cm.removeGeoCopyEntry(ClientCmMessages.RemoveGeoCopyEntryRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1);
        System.out.println("removeGeoCopyEntry: done");
        System.out.println("checkChunkReplication: " + TextFormat.shortDebugString(cm.checkChunkReplication(check, VARRAY, 1)));
        System.out.println("geoReplicateChunkForBootstrap: " + TextFormat.shortDebugString(cm.geoReplicateChunkForBootstrap(
                ClientCmMessages.ChunkGeoReplicateRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1)));
        cm.deleteGeoCopyChunk(ClientCmMessages.ChunkGeoDeleteRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1);
        System.out.println("deleteGeoCopyChunk: done");

        // A second chunk, chunk-u, is created and copied in the unsealed order: start, heartbeat,
        // range commit, then final commit.
        cm.createChunk(ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1, 0);
        System.out.println("startUnsealedGeoCopy: " + TextFormat.shortDebugString(cm.startUnsealedGeoCopy(
                ClientCmMessages.StartUnsealedGeoCopyRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1)));
        System.out.println("geoSendHeartBeating: " + TextFormat.shortDebugString(cm.geoSendHeartBeating(
                ClientCmMessages.GeoSendHeartBeatingRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1)));
        System.out.println("commitUnsealedGeoCopyRange: " + TextFormat.shortDebugString(cm.commitUnsealedGeoCopyRange(
                ClientCmMessages.CommitUnsealedGeoCopyRangeRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1)));
        System.out.println("commitUnsealedGeoCopy: " + TextFormat.shortDebugString(cm.commitUnsealedGeoCopy(
                ClientCmMessages.CommitUnsealedGeoCopyRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1)));
    }

    /**
     * CmClient and RmClient: progress of the chunk tables and of the record tables.
     */
    static void progressQueries(ApplicationContext ctx) throws ObjectControllerException {
        CmClient cm = ctx.getBean(CmClient.class);
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== progress queries");
        cm.createChunk(ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId("chunk-p").build(), VARRAY, 1, 0);
        // The chunk table is looked up in two forms, a DirectoryKey and a table URI. The two calls
        // take the chunk id in different argument positions, first in one and last in the other.
        DirectoryKey table = cm.getDirectoryKeyForChunk("chunk-p", VARRAY, 1);
        URI tableId = cm.getChunkTableIdForChunk(VARRAY, 1, "chunk-p");
        // getChunkTableProgress returns a list whose elements are each formatted on one line
        // before the list itself is printed.
        System.out.println("getChunkTableProgress: " + cm.getChunkTableProgress(table).stream()
                .map(TextFormat::shortDebugString).collect(java.util.stream.Collectors.toList()));
        // This result is printed through its toString rather than through TextFormat.
        System.out.println("getChunkGcProgress: " + cm.getChunkGcProgress(
                ClientCmMessages.GetChunkGcProgressRequest.newBuilder().setChunkId("chunk-p").build(), VARRAY, 1));
        System.out.println("listChunkGcScanStatus: " + TextFormat.shortDebugString(cm.listChunkGcScanStatus(
                ClientCmMessages.ListChunkGcScanStatusRequest.newBuilder().setCtId(tableId.toString()).setMaxKeys(10).build())));
        cm.putRefTableRebuildTaskMarker(table, ClientCmMessages.PutRebuildRefTableTaskTasksMarkerRequest.newBuilder().build());
        System.out.println("putRefTableRebuildTaskMarker: done");
        System.out.println("sendERCAHeartBeatToCM: " + TextFormat.shortDebugString(cm.sendERCAHeartBeatToCM(
                ClientCmMessages.ERCAHeartBeatRequest.newBuilder().setNodeId("node1").build(), "127.0.0.1",
                ctx.getBean(CommunicationManager.class).getServerPort())));
        System.out.println("insertReconfigTask (chunk manager): " + TextFormat.shortDebugString(cm.insertReconfigTask(
                ReplicationGroupReconfigRequest.newBuilder().setDirectoryId(tableId.toString()).build())));

        // The PR table id is built with the numbers 0 and 1, and the three reference and journal
        // progress queries below all name this one table.
        String prTable = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.PR_DIRECTORY, 0, 1).toString();
        System.out.println("getReferenceCollectionProgress: " + TextFormat.shortDebugString(rm.getReferenceCollectionProgress(
                ClientRmMessages.GetReferenceCollectionProgressRequest.newBuilder().setPrDtId(prTable).build())));
        System.out.println("getJournalConsumptionProgress: " + TextFormat.shortDebugString(rm.getJournalConsumptionProgress(
                ClientRmMessages.GetJournalConsumptionProgressRequest.newBuilder().setPrDtId(prTable).build())));
        System.out.println("getBPlusTreeReferenceCollectionProgress: " + TextFormat.shortDebugString(
                rm.getBPlusTreeReferenceCollectionProgress(ClientRmMessages.GetBPlusTreeReferenceCollectionProgressRequest
                        .newBuilder().setPrDtId(prTable).build())));
    }

    /**
     * RmClient: the journal regions and B+trees of a directory table.
     */
    static void bPlusTreesAndRegions(ApplicationContext ctx) throws ObjectControllerException {
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== B+trees and regions");
        // Builds an object-directory table id with the numbers 1 and 1. The region, B+tree, sync
        // and bootstrap requests below all name this table.
        String dt = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.OBJECT_DIRECTORY, 1, 1).toString();
        System.out.println("insertRegion: " + TextFormat.shortDebugString(rm.insertRegion(
                ClientRmMessages.InsertRegionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0)));
        // The remote region is keyed by the table, zone2 and sequence 1.
        System.out.println("insertRemoteRegion: " + TextFormat.shortDebugString(rm.insertRemoteRegion(
                ClientRmMessages.InsertRemoteRegionRequest.newBuilder().setRegionKey(ClientRmMessages.RegionKey.newBuilder()
                        .setDtId(dt).setZone(ZONE2).setSequence(1)).build(), VARRAY, 1, 0)));
        System.out.println("updateRegions: " + TextFormat.shortDebugString(rm.updateRegions(
                ClientRmMessages.UpdateRegionsRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0)));
        System.out.println("listRegions: " + TextFormat.shortDebugString(rm.listRegions(
                ClientRmMessages.ListRegionsRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0)));
        System.out.println("getLastJournalRegion: " + TextFormat.shortDebugString(rm.getLastJournalRegion(
                ClientRmMessages.LastRegionRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1)));
        System.out.println("getBPlusTree: " + TextFormat.shortDebugString(rm.getBPlusTree(
                ClientRmMessages.GetBPlusTreeRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0)));
        System.out.println("listBPlusTree: " + TextFormat.shortDebugString(rm.listBPlusTree(
                ClientRmMessages.ListBPlusTreeRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("cleanUpBPlusTrees: " + TextFormat.shortDebugString(rm.cleanUpBPlusTrees(
                ClientRmMessages.CleanUpBPlusTreesRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1)));
        System.out.println("sync: " + TextFormat.shortDebugString(rm.sync(
                ClientRmMessages.DTSyncRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        // The bootstrap status is asked for the copy from zone1 to zone2, and unlike the other
        // calls in this step only the varray is passed with the request.
        System.out.println("queryDTBootstrapStatus: " + TextFormat.shortDebugString(rm.queryDTBootstrapStatus(
                ClientRmMessages.DirectoryQueryBootstrapStatusRequest.newBuilder().setDirectoryId(dt).setSrcZone(ZONE1)
                        .setDstZone(ZONE2).build(), VARRAY)));
    }

    /**
     * RmClient: parser markers set, then read; B+tree markers inserted and removed.
     */
    static void markers(ApplicationContext ctx) throws ObjectControllerException {
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== markers");
        // The table number 3 is not used by any other step, so the marker reads here start from
        // the table's own state.
        String dt = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.OBJECT_DIRECTORY, 3, 1).toString();
        // The parser marker is read before it is set. Only ObjectControllerException is caught,
        // and if the read succeeds, nothing is printed for it.
        try {
            rm.getBPlusTreeParserMarker(ClientRmMessages.GetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(),
                    VARRAY, 1);
        } catch (ObjectControllerException e) {
            System.out.println("getBPlusTreeParserMarker before it is set: " + e.getError());
        }
        System.out.println("setBPlusTreeParserMarker: " + TextFormat.shortDebugString(rm.setBPlusTreeParserMarker(
                ClientRmMessages.SetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("getBPlusTreeParserMarker: " + TextFormat.shortDebugString(rm.getBPlusTreeParserMarker(
                ClientRmMessages.GetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("setJournalParserMarker: " + TextFormat.shortDebugString(rm.setJournalParserMarker(
                ClientRmMessages.SetJournalParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("getJournalParserMarker: " + TextFormat.shortDebugString(rm.getJournalParserMarker(
                ClientRmMessages.GetJournalParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("insertRemoteBTreeMarker: " + TextFormat.shortDebugString(rm.insertRemoteBTreeMarker(
                ClientRmMessages.InsertRemoteBTreeMarkerRequest.newBuilder().setKey(ClientRmMessages.RemoteBTreeMarkerKey
                        .newBuilder().setDtId(dt).setZone(ZONE2)).build(), VARRAY, 1, 0)));
        // The same marker key, the table plus collector1, is used for both the insert and the
        // remove.
        ClientRmMessages.OBBTreeMeteringCollectorMarkerKey marker = ClientRmMessages.OBBTreeMeteringCollectorMarkerKey.newBuilder()
                .setDtId(dt).setCollectorId("collector1").build();
        System.out.println("insertOBBTreeMeteringCollectorMarker: " + TextFormat.shortDebugString(
                rm.insertOBBTreeMeteringCollectorMarker(ClientRmMessages.InsertOBBTreeMeteringCollectorMarkerRequest.newBuilder()
                        .setKey(marker).build(), VARRAY, 1, 0)));
        System.out.println("removeOBBTreeMeteringCollectorMarker: " + TextFormat.shortDebugString(
                rm.removeOBBTreeMeteringCollectorMarker(ClientRmMessages.RemoveOBBTreeMeteringCollectorMarkerRequest.newBuilder()
                        .setKey(marker).build(), VARRAY, 1, 0)));
    }

    /**
     * RmClient: a recovery point inserted, then the tracker read; the index format version set, then read.
     */
    static void recovery(ApplicationContext ctx) throws ObjectControllerException {
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== recovery");
        // The table number 4 is not used by any other step. The recovery point, tracker and state
        // transition requests all name this table and zone2.
        String dt = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.OBJECT_DIRECTORY, 4, 1).toString();
        System.out.println("insertRecoveryPoint: " + TextFormat.shortDebugString(rm.insertRecoveryPoint(
                ClientRmMessages.InsertRecoveryPointRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1)));
        System.out.println("getIndexRecoveryTracker: " + TextFormat.shortDebugString(rm.getIndexRecoveryTracker(
                ClientRmMessages.GetIndexRecoveryTrackerRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1)));
        System.out.println("indexRecoveryStateTransition: " + TextFormat.shortDebugString(rm.indexRecoveryStateTransition(
                ClientRmMessages.IndexRecoveryStateTransitionRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(),
                VARRAY, 1)));
        System.out.println("getNextCheckerMarkerPosition: " + TextFormat.shortDebugString(rm.getNextCheckerMarkerPosition(
                ClientRmMessages.GetNextCheckerMarkerPositionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("setIndexFormatVersion: " + TextFormat.shortDebugString(rm.setIndexFormatVersion(
                ClientRmMessages.SetIndexFormatVersionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("getIndexFormatVersion: " + TextFormat.shortDebugString(rm.getIndexFormatVersion(
                ClientRmMessages.GetIndexFormatVersionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
    }

    /**
     * RmClient: the ownership record of a chunk table inserted, updated from its owner, listed by type,
     * removed.
     */
    static void ownership(ApplicationContext ctx) throws ObjectControllerException {
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== ownership");
        // Works on a chunk-table directory with number 5. The same type name is passed in every
        // request so that insert, update, list and remove all address the same record.
        String type = DirectoryType.CT_DIRECTORY.name();
        String dt = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.CT_DIRECTORY, 5, 1).toString();
        System.out.println("insertOwnershipInfo: " + TextFormat.shortDebugString(rm.insertOwnershipInfo(
                ClientRmMessages.InsertOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                        .setOwnershipInfo(OwnershipInfoRecord.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                                .setOwnerIpAddress("127.0.0.1").setZkEpoch("1")).build(), VARRAY, 1)));
        // The expected owner and epoch match what the insert wrote. The new owner is node2 at
        // epoch "2".
        System.out.println("updateOwnershipInfo: " + TextFormat.shortDebugString(rm.updateOwnershipInfo(
                ClientRmMessages.UpdateOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                        .setExpectedOwner("127.0.0.1").setExpectedZkEpoch("1").setNewOwner("node2").setZkEpoch("2").build(),
                VARRAY, 1)));
        System.out.println("getOwnershipInfoForTypes: " + TextFormat.shortDebugString(rm.getOwnershipInfoForTypes(
                ClientRmMessages.GetOwnershipInfoForTypesRequest.newBuilder().addType(type).build())));
        System.out.println("insertReconfigTask (record manager): " + TextFormat.shortDebugString(rm.insertReconfigTask(
                ReplicationGroupReconfigRequest.newBuilder().setDirectoryId(dt).build())));
        System.out.println("removeOwnershipInfo: " + TextFormat.shortDebugString(rm.removeOwnershipInfo(
                ClientRmMessages.RemoveOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type).build(),
                VARRAY, 1)));
        // The read after remove is wrapped because the step expects an ObjectControllerException.
        // If the read succeeds, nothing is printed.
        try {
            rm.getOwnershipInfo(ClientRmMessages.GetOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                    .build(), VARRAY, 1);
        } catch (ObjectControllerException e) {
            System.out.println("getOwnershipInfo after remove: " + e.getError());
        }
    }

    /**
     * The paxos client's steps are the engine's own (protected): this subclass, wired by the context as the
     * file service's PaxosClientImpl is, takes them on this zone.
     */
    static class ZonePaxos extends PaxosClientImpl {
        /**
         * Passes the properties straight to the PaxosClientImpl constructor. Wiring the other
         * fields is left to the caller, as paxosWriteAndRead does with autowireBean.
         */
        ZonePaxos(PaxosClientProperties properties) {
            super(properties);
        }

        /**
         * Sends one paxos request in the system replication group to this zone. The zone is this
         * client's local target, and the class of service is the one getCosForRG returns for that
         * group and zone. The payload is sent as given with the key's schema key and the request
         * type, labelled with the type, for example "example-commit".
         */
        DirectoryPaxosResponse step(String requestType, SchemaKeyBase key, ByteString payload) throws ObjectControllerException {
            String zone = getLocalTarget().toString();
            URI cos = getCosForRG(RepGroupHelper.SYSTEM_RG_ID, zone);
            return sendPaxosRequest(zone, payload, RepGroupHelper.SYSTEM_RG_ID, cos, 0, key.getSchemaKey(), requestType, false,
                    "example-" + requestType);
        }
    }

    /**
     * The geo command endpoint (object.GeoCmdPort) as another zone calls it over HTTP: this zone's id and system varray,
     * its authorization with the zone's key and with a wrong one, and a chunk's scan status written, read back and
     * listed among the replication group's scan tasks.
     */
    static void geoCommands(FileSystemXmlApplicationContext ctx) throws Exception {
        // Calls the geo command endpoint through ZoneInfoClient and a ChunkGcScanGeoClient, so
        // this step needs the zone scanner and the zone records that start left in place.
        ZoneInfoClient zones = ctx.getBean(ZoneInfoClient.class);
        Pair<String, String> ids = zones.getZoneIdAndSystemVarrayId("127.0.0.1");
        System.out.println("geo getvdcuuid: zone " + ids.getLeft() + ", system varray " + ids.getRight());
        // The secret key is read from zone1's record and passed straight to authorizeVdc, and it
        // is never printed.
        String key = zones.getZoneInfo(ZONE1).getLeft().getSecretKey();
        System.out.println("geo authorizevdc with the zone's key: zone " + zones.authorizeVdc("127.0.0.1", key));
        // Only ObjectAccessException is caught. If the wrong key is accepted, nothing is printed
        // for it.
        try {
            zones.authorizeVdc("127.0.0.1", "wrong-key");
        } catch (ObjectAccessException e) {
            System.out.println("geo authorizevdc with a wrong key: " + e.getError());
        }

        // The geo client is built on the context's zone scanner. The table id comes from the chunk
        // table for example-gc-chunk, so the status is written to the table that holds that chunk.
        ChunkGcScanGeoClient geo = new ChunkGcScanGeoClient(ctx.getBean(ZoneScanner.class));
        String table = ctx.getBean(CmClient.class).getChunkTableIdForChunk(VARRAY, 1, "example-gc-chunk").toString();
        // Progress is set to 60, and the read-back below prints the progress it finds.
        ClientCmMessages.ChunkGcScanStatusValue value = ClientCmMessages.ChunkGcScanStatusValue.newBuilder().setProgress(60)
                .setUpdateTime(System.currentTimeMillis()).build();
        geo.insertChunkGcScanStatusToZone(ZONE1, "example-gc-chunk", VARRAY.toString(), table, value, 1);
        System.out.println("geo chunk scan status inserted in " + table);
        System.out.println("geo chunk scan status read back: progress "
                + geo.getChunkGcScanStatusFromZone(ZONE1, "example-gc-chunk", VARRAY.toString(), table, 1).getLeft().get()
                .getProgress());
        // Lists the scan tasks of the global rg1 replication group from zone1 and prints each
        // task's chunk id and progress. Nothing is printed if the list is empty.
        for (ClientCmMessages.ChunkGcScanStatusEntry task : geo.getChunkGcScanTasksFromZone(ZONE1,
                "urn:storageos:ReplicationGroup:rg1:global", 1)) {
            System.out.println("geo chunk scan task: " + task.getChunkId() + ", progress " + task.getValue().getProgress());
        }
    }

    /**
     * Paxos: a bucket record committed under its key in the system replication group on this one zone, then read back.
     */
    static void paxosWriteAndRead(FileSystemXmlApplicationContext ctx) throws Exception {
        // The properties come from createBean and are therefore fully wired. autowireBean then
        // injects the annotated dependencies into the ZonePaxos instance, which was created with
        // new, before step is first called.
        ZonePaxos paxos = new ZonePaxos(ctx.getAutowireCapableBeanFactory().createBean(PaxosClientProperties.class));
        ctx.getAutowireCapableBeanFactory().autowireBean(paxos);
        // The same key is used for the commit and the read, so the read asks for the record just
        // written.
        SchemaKeyBase key = NamespaceIndexKey.createIndexKey("ns1.paxosbucket");
        BucketInfo bucket = BucketInfo.newBuilder().setId("ns1.paxosbucket").setNamespace("ns1").setName("paxosbucket")
                .setOwner("nfsuser").build();
        // The commit payload is a serialized insert request that carries the bucket's protobuf
        // bytes under the schema key. The read payload is a serialized get request for the same
        // key.
        DirectoryPaxosResponse commit = paxos.step("commit", key,
                DirectoryRecordsHandler.constructInsertKVRequest(key.getSchemaKey(), bucket.toByteString(), true).toByteString());
        DirectoryPaxosResponse read = paxos.step("read", key,
                DirectoryRecordsHandler.constructGetKVRequest(key.getSchemaKey()).toByteString());
        // The read response's payload is parsed as a BucketInfo. parseFrom throws
        // InvalidProtocolBufferException if those bytes do not parse as one.
        BucketInfo back = BucketInfo.parseFrom(read.getPayload());
        System.out.println("paxos: commit " + commit.getStatus() + ", read " + read.getStatus() + ": bucket " + back.getId()
                + " owner " + back.getOwner());
    }
}
