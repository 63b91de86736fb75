// Stand-in for the blob service's resource-table commands on this node, and for the record/resource
// manager's knowledge of zones and replication groups: file key/values, buckets and their settings,
// namespaces, object users, audit entries, auth providers, alerts, configuration values, replication
// groups with their update records and the temp failed zones of each group are records in this node's
// resource and event directory tables (the table-engine stand-in; ResourceRecordCommands and
// BucketCommands serve most of them); the zones, replication groups and buckets of the cluster are
// loaded into them from a settings file at start. The owner of a resource table also keeps the reports
// that the table's bootstrap is complete and that it is being reconfigured.
package com.emc.storageos.data.object.impl.resource;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ResourceTableBootstrapCompletenessRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ResourceTableBootstrapCompletenessResponse;
import com.emc.storageos.data.object.directoryclient.TempFailedZoneClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.filesvc.FileSvc.FileKeyValInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupUpdate;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneInfos;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.ConfigIndexKey;
import com.emc.storageos.data.object.types.FileKeyValIndexKey;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.RGIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.zone.Zone.ZoneInfo;
import com.emc.storageos.data.protocol.exception.ExceptionRecordsHandler;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReconfigStatus;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigRequest;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigResponse;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempFailedZone;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempFailedZoneList;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempOutageStatus;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.ZoneAndTempOutageStatusPair;
import com.emc.storageos.data.protocol.resource.BucketMessages;
import com.emc.storageos.data.protocol.resource.FileSvcMessages;
import com.emc.storageos.data.protocol.resource.RGMessages;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.TempFailedZoneOperationStatus;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Settings file (a properties file): {@code zone.<name>}, {@code rg.<name>} and {@code bucket.<name>}
 * each hold one record in protobuf text format (ZoneInfo, ReplicationGroupInfo, BucketInfo). The
 * system replication group is made from the zones, each mapped to the system virtual array.
 */
public class ResourceTableRequestProcessor extends AbstractRequestProcessor {

    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    @Autowired
    private DirectoryKeyHandler directoryKeyHandler;

    @Autowired
    private SystemVirtualArrayModule systemVirtualArrayModule;

    private static final String BOOTSTRAP_COMPLETE = "ResourceTableBootstrapComplete";
    private static final String RECONFIG_TASK = "ResourceTableReconfigTask";

    private final String settingsFile;
    private volatile boolean loaded;

    private final ResourceRecordCommands records = new ResourceRecordCommands(this);
    private final BucketCommands buckets = new BucketCommands(this);

    public ResourceTableRequestProcessor(String settingsFile) {
        this.settingsFile = settingsFile;
    }

    @Override
    public Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation, boolean isLocal)
            throws ObjectControllerException {
        ByteString reply;
        try {
            switch (operation.getCommandType()) {
                case REQUEST_FILEKEYVAL_CREATE:
                case REQUEST_FILEKEYVAL_GET:
                case REQUEST_FILEKEYVAL_UPDATE:
                case REQUEST_FILEKEYVAL_DELETE:
                case REQUEST_FILEKEYVAL_LIST:
                case REQUEST_BUCKET_CREATE:
                case REQUEST_BUCKET_GET:
                case REQUEST_RG_GET:
                case REQUEST_RG_LIST:
                case REQUEST_RG_LIST_UPDATE:
                case REQUEST_TEMP_FAILED_ZONE_SET:
                case REQUEST_TEMP_FAILED_ZONE_UNSET:
                case REQUEST_TEMP_FAILED_ZONE_GET:
                case REQUEST_TEMP_FAILED_ZONE_CHANGE_STATUS:
                case REQUEST_BUCKET_LIST:
                case REQUEST_BUCKET_QUERY:
                case REQUEST_BUCKET_UPDATE:
                case REQUEST_BUCKET_DELETE:
                case REQUEST_BUCKET_SET_ACL:
                case REQUEST_BUCKET_GET_ACL:
                case REQUEST_BUCKET_CHANGE_OWNER:
                case REQUEST_BUCKET_CHANGE_ISSTALEALLOWED:
                case REQUEST_BUCKET_SET_VERSIONING:
                case REQUEST_BUCKET_SET_VERSIONING_SOURCE:
                case REQUEST_BUCKET_SET_CORS_CONF:
                case REQUEST_BUCKET_DELETE_CORS_CONF:
                case REQUEST_BUCKET_SET_EXPIRATION_POLICY:
                case REQUEST_BUCKET_DELETE_EXPIRATION_POLICY:
                case REQUEST_BUCKET_SET_METADATA:
                case REQUEST_BUCKET_GET_METADATA:
                case REQUEST_BUCKET_SET_HEAD_METADATA:
                case REQUEST_BUCKET_GET_HEAD_METADATA:
                case REQUEST_BUCKET_SET_LOCK:
                case REQUEST_SET_BUCKET_QUOTA:
                case REQUEST_NAMESPACE_CREATE:
                case REQUEST_NAMESPACE_GET:
                case REQUEST_NAMESPACE_UPDATE:
                case REQUEST_NAMESPACE_DELETE:
                case REQUEST_NAMESPACE_LIST:
                case REQUEST_NAMESPACE_FOR_USER:
                case REQUEST_USER_CREATE:
                case REQUEST_USER_GET:
                case REQUEST_USER_DELETE:
                case REQUEST_USER_LIST:
                case REQUEST_USER_PASSWD_SET:
                case REQUEST_USER_PASSWD_DELETE:
                case REQUEST_USER_METADATA_GET:
                case REQUEST_USER_METADATA_SET:
                case REQUEST_SET_USER_LOCK:
                case REQUEST_AUDIT_CREATE:
                case REQUEST_AUDIT_GET:
                case REQUEST_AUDIT_LIST:
                case REQUEST_AUTHPROVIDER_CREATE:
                case REQUEST_AUTHPROVIDER_GET:
                case REQUEST_AUTHPROVIDER_UPDATE:
                case REQUEST_AUTHPROVIDER_DELETE:
                case REQUEST_AUTHPROVIDER_LIST:
                case REQUEST_ALERT_CREATE:
                case REQUEST_ALERT_GET:
                case REQUEST_CONFIG_ENCKEY_GET:
                case REQUEST_CONFIG_USER_SCOPE_GET:
                case REQUEST_CONFIG_USER_SCOPE_SET:
                case REQUEST_CONFIG_HAS_USER_SET:
                case REQUEST_RG_CREATE:
                case REQUEST_RG_UPDATE:
                case REQUEST_RG_DELETE:
                case REQUEST_RG_ZONE_ADD:
                case REQUEST_RG_ZONE_DEL:
                case REQUEST_RG_GET_UPDATE:
                case REQUEST_RG_UPD_UPDATE:
                case REQUEST_RG_DEL_UPDATE:
                    load();
                    reply = serve(operation.getCommandType(), table(operation), operation.getPayload()).toByteString();
                    break;
                case REQUEST_RESOURCE_TABLE_INSERT_COMPLETE:
                    load();
                    reply = bootstrapComplete(ResourceTableBootstrapCompletenessRequest.parseFrom(operation.getPayload()))
                            .toByteString();
                    break;
                case REQUEST_REPGROUP_RECONFIG: {
                    // the reconfiguration of a resource table; the other tables' owners answer for theirs
                    ReplicationGroupReconfigRequest request = ReplicationGroupReconfigRequest.parseFrom(operation.getPayload());
                    if (OwnershipUtil.getDirectoryTypeFromDirectoryId(request.getDirectoryId()) != DirectoryType.RESOURCE_DIRECTORY) {
                        return null;
                    }
                    load();
                    ResourceRecords.put(tableOf(request.getDirectoryId()), ConfigIndexKey.createIndexKey(RECONFIG_TASK), request);
                    reply = ReplicationGroupReconfigResponse.newBuilder().setStatus(ReconfigStatus.SUCCESS).build().toByteString();
                    break;
                }
                default:
                    return null;
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(Error.ERROR_INVALID_ARGUMENT, e, "invalid %s request %s",
                    operation.getCommandType(), operation.getRequestId());
        } catch (ObjectControllerException e) {
            if (isRoutingError(e.getError())) {
                throw e;
            }
            // the error of the command itself goes back to the client as a failure record
            return reply(operation, CommandType.RESPONSE_FAILURE, ExceptionRecordsHandler.constructExceptionRecord(e));
        } catch (IOException e) {
            return reply(operation, CommandType.RESPONSE_FAILURE, ExceptionRecordsHandler.constructExceptionRecord(
                    new ObjectControllerException(Error.ERROR_INTERNAL, e, "resource table failure")));
        }
        return reply(operation, operation.getCommandType(), reply);
    }

    private static boolean isRoutingError(Error error) {
        return error.name().startsWith("ERROR_DIRECTORYTABLE_");
    }

    private static Response reply(FileOperationsPayload operation, CommandType type, ByteString payload) {
        return new Response(FileOperationsPayloadsHandler.constructFileOperationsPayload(type, operation.getRequestId(),
                operation.getCos(), operation.getType(), operation.getKeyHash(), operation.getLevel(), payload),
                operation.getResponsePort());
    }

    private Message serve(CommandType type, DirectoryTableInterface table, ByteString payload)
            throws IOException, ObjectControllerException {
        switch (type) {
            case REQUEST_FILEKEYVAL_CREATE: {
                FileKeyValInfo info = FileSvcMessages.CreateRequest.parseFrom(payload).getKeyValInfo();
                table.putIfAbsent(FileKeyValIndexKey.createIndexKey(info.getKeyId()), value(info), null);
                return FileSvcMessages.CreateResponse.getDefaultInstance();
            }
            case REQUEST_FILEKEYVAL_GET: {
                String keyId = FileSvcMessages.GetRequest.parseFrom(payload).getKeyId();
                return FileSvcMessages.GetResponse.newBuilder().setKeyValInfo(getFileKey(table, keyId)).build();
            }
            case REQUEST_FILEKEYVAL_UPDATE: {
                // An update writes the key whether or not it is there: the key-value store's put sends only updates.
                FileKeyValInfo info = FileSvcMessages.UpdateRequest.parseFrom(payload).getKeyValInfo();
                table.put(FileKeyValIndexKey.createIndexKey(info.getKeyId()), value(info), null);
                return FileSvcMessages.UpdateResponse.newBuilder().setKeyValInfo(info).build();
            }
            case REQUEST_FILEKEYVAL_DELETE: {
                String keyId = FileSvcMessages.DeleteRequest.parseFrom(payload).getKeyId();
                getFileKey(table, keyId);
                table.remove(FileKeyValIndexKey.createIndexKey(keyId));
                return FileSvcMessages.DeleteResponse.getDefaultInstance();
            }
            case REQUEST_FILEKEYVAL_LIST: {
                FileSvcMessages.ListRequest request = FileSvcMessages.ListRequest.parseFrom(payload);
                FileSvcMessages.ListResponse.Builder response = FileSvcMessages.ListResponse.newBuilder();
                String prefix = request.hasPrefix() ? request.getPrefix() : "";
                for (Map.Entry<SchemaKey, ByteString> entry : list(table, SchemaKeyType.FILE_KEYVAL_KEY,
                        request.hasSchemaToken() ? request.getSchemaToken() : null).entrySet()) {
                    FileKeyValInfo info = FileKeyValInfo.parseFrom(entry.getValue());
                    if (!info.getKeyId().startsWith(prefix)) {
                        continue;
                    }
                    if (request.getLimit() > 0 && response.getKeyValInfoCount() == request.getLimit()) {
                        response.setSchemaToken(entry.getKey());
                        break;
                    }
                    response.addKeyValInfo(info);
                }
                return response.build();
            }
            case REQUEST_BUCKET_CREATE: {
                BucketInfo bucket = BucketMessages.CreateRequest.parseFrom(payload).getBucketInfo().toBuilder()
                        .setCreationTime(System.currentTimeMillis()).setEtag("1").build();
                table.putIfAbsent(NamespaceIndexKey.createIndexKey(bucket.getId()), value(bucket), null);
                return BucketMessages.CreateResponse.newBuilder().setEtag(bucket.getEtag()).setCtime(bucket.getCreationTime())
                        .build();
            }
            case REQUEST_BUCKET_GET: {
                String bucketId = BucketMessages.GetRequest.parseFrom(payload).getBucketId();
                IndexValue value = table.get(NamespaceIndexKey.createIndexKey(bucketId));
                if (value == null) {
                    throw new ObjectControllerException(Error.ERROR_KEYPOOL_NOT_FOUND, "bucket %s not found", bucketId);
                }
                return BucketMessages.GetResponse.newBuilder().setBucketInfo(BucketInfo.parseFrom(value.serializeToByteString()))
                        .build();
            }
            case REQUEST_RG_GET: {
                String rgId = RGMessages.GetRequest.parseFrom(payload).getRgId();
                IndexValue value = table.get(RGIndexKey.createIndexKey(rgId));
                if (value == null) {
                    throw new ObjectControllerException(Error.ERROR_RG_NOT_FOUND, "replication group %s not found", rgId);
                }
                return RGMessages.GetResponse.newBuilder().setRgInfo(ReplicationGroupInfo.parseFrom(value.serializeToByteString()))
                        .build();
            }
            case REQUEST_RG_LIST: {
                RGMessages.ListRequest request = RGMessages.ListRequest.parseFrom(payload);
                RGMessages.ListResponse.Builder response = RGMessages.ListResponse.newBuilder();
                for (Map.Entry<SchemaKey, ByteString> entry : list(table, SchemaKeyType.REP_GROUP_KEY,
                        request.hasSchemaToken() ? request.getSchemaToken() : null).entrySet()) {
                    if (request.getLimit() > 0 && response.getRgInfoCount() == request.getLimit()) {
                        response.setSchemaToken(entry.getKey());
                        break;
                    }
                    response.addRgInfo(ReplicationGroupInfo.parseFrom(entry.getValue()));
                }
                return response.build();
            }
            case REQUEST_RG_LIST_UPDATE: {
                RGMessages.ListUpdateRecordRequest request = RGMessages.ListUpdateRecordRequest.parseFrom(payload);
                RGMessages.ListUpdateRecordResponse.Builder response = RGMessages.ListUpdateRecordResponse.newBuilder();
                for (Map.Entry<SchemaKey, ByteString> entry : list(table, SchemaKeyType.REP_GROUP_UPDATE_KEY,
                        request.hasSchemaToken() ? request.getSchemaToken() : null).entrySet()) {
                    if (request.getLimit() > 0 && response.getUpdateInfoCount() == request.getLimit()) {
                        response.setSchemaToken(entry.getKey());
                        break;
                    }
                    response.addUpdateInfo(ReplicationGroupUpdate.parseFrom(entry.getValue()));
                }
                return response.build();
            }
            case REQUEST_TEMP_FAILED_ZONE_SET: {
                TempFailedZoneMessages.SetTempFailedZoneRecordRequest request =
                        TempFailedZoneMessages.SetTempFailedZoneRecordRequest.parseFrom(payload);
                TempFailedZoneList list = getTempFailedZones(table, request.getRgId());
                TempFailedZoneOperationStatus status = TempFailedZoneOperationStatus.SUCCESS;
                if (list != null && indexOf(list, request.getTempFailedZoneId()) >= 0) {
                    status = TempFailedZoneOperationStatus.ERROR_TEMP_FAILED_ZONE_ALREADY_SET;
                } else {
                    // every other zone of the group starts its handling of the outage
                    TempFailedZone.Builder zone = TempFailedZone.newBuilder().setZoneId(request.getTempFailedZoneId());
                    IndexValue rg = tableFor(RGIndexKey.createIndexKey(request.getRgId())).get(RGIndexKey.createIndexKey(request.getRgId()));
                    if (rg != null) {
                        for (ZoneCosInfo zoneCos : ReplicationGroupInfo.parseFrom(rg.serializeToByteString()).getZoneCosList()) {
                            if (!zoneCos.getZoneId().equals(request.getTempFailedZoneId())) {
                                zone.addZoneAndStatusPairs(ZoneAndTempOutageStatusPair.newBuilder().setZoneId(zoneCos.getZoneId())
                                        .setTempOutageStatus(TempOutageStatus.TEMP_OUTAGE_INIT));
                            }
                        }
                    }
                    TempFailedZoneList.Builder updated = list == null ? TempFailedZoneList.newBuilder() : list.toBuilder();
                    table.put(tempFailedZoneKey(request.getRgId()), value(updated.addTempFailedZones(zone).build()), null);
                }
                return TempFailedZoneMessages.SetTempFailedZoneRecordResponse.newBuilder().setStatus(status).build();
            }
            case REQUEST_TEMP_FAILED_ZONE_UNSET: {
                TempFailedZoneMessages.UnsetTempFailedZoneRecordRequest request =
                        TempFailedZoneMessages.UnsetTempFailedZoneRecordRequest.parseFrom(payload);
                TempFailedZoneList list = getTempFailedZones(table, request.getRgId());
                int index = list == null ? -1 : indexOf(list, request.getTempFailedZoneId());
                if (index >= 0) {
                    table.put(tempFailedZoneKey(request.getRgId()), value(list.toBuilder().removeTempFailedZones(index).build()),
                            null);
                }
                return TempFailedZoneMessages.UnsetTempFailedZoneRecordResponse.newBuilder()
                        .setStatus(TempFailedZoneOperationStatus.SUCCESS).build();
            }
            case REQUEST_TEMP_FAILED_ZONE_GET: {
                String rgId = TempFailedZoneMessages.GetTempFailedZoneRecordRequest.parseFrom(payload).getRgId();
                TempFailedZoneList list = getTempFailedZones(table, rgId);
                TempFailedZoneMessages.GetTempFailedZoneRecordResponse.Builder response =
                        TempFailedZoneMessages.GetTempFailedZoneRecordResponse.newBuilder();
                if (list == null) {
                    response.setStatus(TempFailedZoneOperationStatus.ERROR_TEMP_FAILED_ZONE_NOT_EXIST);
                } else {
                    response.setStatus(TempFailedZoneOperationStatus.SUCCESS).setTempFailedZoneList(list);
                }
                return response.build();
            }
            default: {
                Message reply = records.serve(type, table, payload);
                if (reply == null) {
                    reply = buckets.serve(type, table, payload);
                }
                if (reply == null) {
                    throw new ObjectControllerException(Error.ERROR_UNKNOWN_REQUEST, "not a resource command: %s", type);
                }
                return reply;
            }
        }
    }

    /**
     * The owner of a resource table hears that the records bootstrapped into the table are all in: it keeps
     * that as a record of the table. A table this node does not serve is refused.
     */
    private Message bootstrapComplete(ResourceTableBootstrapCompletenessRequest request)
            throws IOException, ObjectControllerException {
        ResourceRecords.put(tableOf(request.getDirectoryId()), ConfigIndexKey.createIndexKey(BOOTSTRAP_COMPLETE), request);
        return ResourceTableBootstrapCompletenessResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
    }

    /**
     * The table of a directory id; a table this node does not serve is refused.
     */
    private DirectoryTableInterface tableOf(String directoryId) throws ObjectControllerException {
        return table(directoryKeyHandler.buildDirectoryKey(OwnershipUtil.getCoSFromDirectoryId(directoryId),
                OwnershipUtil.getDirectoryTypeFromDirectoryId(directoryId).name(), OwnershipUtil.getNumberFromDirectoryId(directoryId),
                OwnershipUtil.getLevelFromDirectoryId(directoryId)));
    }

    private static FileKeyValInfo getFileKey(DirectoryTableInterface table, String keyId)
            throws IOException, ObjectControllerException {
        IndexValue value = table.get(FileKeyValIndexKey.createIndexKey(keyId));
        if (value == null) {
            throw new ObjectControllerException(Error.ERROR_FILEKEY_NOT_FOUND, "file key %s not found", keyId);
        }
        return FileKeyValInfo.parseFrom(value.serializeToByteString());
    }

    private static ConfigIndexKey tempFailedZoneKey(String rgId) {
        return ConfigIndexKey.createIndexKey(TempFailedZoneClient.constructFailedZoneId(rgId));
    }

    /**
     * The temp failed zones of the group, or null when none was ever set.
     */
    private static TempFailedZoneList getTempFailedZones(DirectoryTableInterface table, String rgId)
            throws IOException, ObjectControllerException {
        IndexValue value = table.get(tempFailedZoneKey(rgId));
        return value == null ? null : TempFailedZoneList.parseFrom(value.serializeToByteString());
    }

    private static int indexOf(TempFailedZoneList list, String zoneId) {
        for (int i = 0; i < list.getTempFailedZonesCount(); i++) {
            if (list.getTempFailedZones(i).getZoneId().equals(zoneId)) {
                return i;
            }
        }
        return -1;
    }

    private static IndexValue value(Message record) {
        return new ByteIndexValue(record.toByteString());
    }

    /**
     * The records of one key type in the table, in key order, from the token on (token included).
     */
    static Map<SchemaKey, ByteString> list(DirectoryTableInterface table, SchemaKeyType type, SchemaKey token)
            throws IOException, ObjectControllerException {
        final SchemaKey prefix = SchemaKey.newBuilder().setType(type).setKey(ByteString.EMPTY).build();
        IndexKey prefixKey = new IndexKey() {
            @Override
            public ByteString serializeToByteString() {
                return prefix.toByteString();
            }
        };
        final SchemaKey from = token;
        IndexKey tokenKey = from == null ? null : new IndexKey() {
            @Override
            public ByteString serializeToByteString() {
                return from.toByteString();
            }
        };
        DirectoryTableListResult result = table.list(prefixKey, tokenKey, 0, null);
        Map<SchemaKey, ByteString> records = new TreeMap<>(SchemaKeyBase::compareSchemaKey);
        for (Map.Entry<IndexKey, IndexValue> entry : result.entryList.entrySet()) {
            records.put(SchemaKey.parseFrom(entry.getKey().serializeToByteString()), entry.getValue().serializeToByteString());
        }
        return records;
    }

    private DirectoryTableInterface table(FileOperationsPayload operation) throws ObjectControllerException {
        return table(directoryKeyHandler.buildDirectoryKey(operation.getCos(), operation.getType(), operation.getKeyHash(),
                operation.getLevel()));
    }

    private DirectoryTableInterface table(DirectoryKey key) throws ObjectControllerException {
        DirectoryActionsInterface actions = directoryOwnershipRecordMap.getDirectoryTableForKey(key);
        DirectoryTableInterface table = actions == null ? null : actions.getDirectoryTable();
        if (table == null) {
            throw new ObjectControllerException(Error.ERROR_DIRECTORYTABLE_NOT_SERVED, "this node does not serve %s", key);
        }
        return table;
    }

    /**
     * The records of one key type in all the resource tables of the system virtual array, in key order,
     * from the token on (token included): for the commands that one table answers for all.
     */
    Map<SchemaKey, ByteString> listAll(SchemaKeyType type, SchemaKey token) throws IOException, ObjectControllerException {
        Map<SchemaKey, ByteString> records = new TreeMap<>(SchemaKeyBase::compareSchemaKey);
        for (DirectoryOwnershipRecord record : directoryOwnershipRecordMap.getAllDirectoriesOfTypeByCos(
                systemVirtualArrayModule.getSystemVirtualPool(), DirectoryType.RESOURCE_DIRECTORY).values()) {
            records.putAll(list(table(directoryKeyHandler.buildDirectoryKey(record.getCoS(), record.getType(),
                    record.getRemainder(), record.getLevel())), type, token));
        }
        return records;
    }

    DirectoryTableInterface tableFor(SchemaKeyBase key) throws ObjectControllerException {
        return table(directoryKeyHandler.buildDirectoryKey(systemVirtualArrayModule.getSystemVirtualPool(), key.getKeyType(),
                key.getKVRoutingKey(), 0));
    }

    /**
     * Loads the settings into the tables, once, when the first command comes (the tables are served
     * from then on).
     */
    private synchronized void load() throws ObjectControllerException, IOException {
        if (loaded) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        List<ZoneInfo> zones = new ArrayList<>();
        for (String name : new TreeMap<>(settings).keySet().toArray(new String[0])) {
            String text = settings.getProperty(name);
            if (name.startsWith("zone.")) {
                ZoneInfo.Builder zone = ZoneInfo.newBuilder();
                TextFormat.merge(text, zone);
                zones.add(zone.build());
            } else if (name.startsWith("rg.")) {
                ReplicationGroupInfo.Builder rg = ReplicationGroupInfo.newBuilder();
                TextFormat.merge(text, rg);
                putRecord(RGIndexKey.createIndexKey(rg.getId()), rg.build());
            } else if (name.startsWith("bucket.")) {
                BucketInfo.Builder bucket = BucketInfo.newBuilder();
                TextFormat.merge(text, bucket);
                putRecord(NamespaceIndexKey.createIndexKey(bucket.getId()), bucket.build());
            }
        }
        URI systemVarray = systemVirtualArrayModule.getSystemVirtualPool();
        ReplicationGroupInfo.Builder systemRg = ReplicationGroupInfo.newBuilder().setId(RepGroupHelper.SYSTEM_RG_ID_STR)
                .setName("SYSTEM").setZoneInfos(ZoneInfos.newBuilder().addAllZoneInfo(zones));
        for (ZoneInfo zone : zones) {
            ZoneCosInfo.Builder zoneCos = ZoneCosInfo.newBuilder().setZoneId(zone.getVdcId());
            if (systemVarray != null) {
                zoneCos.setVArray(systemVarray.toString());
            }
            systemRg.addZoneCos(zoneCos);
        }
        putRecord(RGIndexKey.createIndexKey(RepGroupHelper.SYSTEM_RG_ID_STR), systemRg.build());
        loaded = true;
    }

    private void putRecord(SchemaKeyBase key, Message record) throws ObjectControllerException, IOException {
        tableFor(key).put(key, value(record), null);
    }
}
