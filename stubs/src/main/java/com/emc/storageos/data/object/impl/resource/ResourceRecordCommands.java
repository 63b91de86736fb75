// Part of the resource-table stand-in (ResourceTableRequestProcessor): the resource service's commands on
// its own records in the node's resource and event tables: namespaces, object users, audit entries,
// authentication providers, alerts, configuration values (encryption key, user scope), replication groups
// with their zones and update records, and the outage status of temp failed zones.
package com.emc.storageos.data.object.impl.resource;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.alert.Alert.AlertInfo;
import com.emc.storageos.data.object.audit.Audit.AuditInfo;
import com.emc.storageos.data.object.auth.AuthProvider.AuthProviderInfo;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.config.ResourceConfig.UserScopeInfo;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.directoryclient.EncryptionKeyClient;
import com.emc.storageos.data.object.directoryclient.TempFailedZoneClient;
import com.emc.storageos.data.object.directoryclient.UserScopeConfig;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.namespace.Namespace.NamespaceInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupUpdate;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneInfos;
import com.emc.storageos.data.object.types.AlertIndexKey;
import com.emc.storageos.data.object.types.AuditIndexKey;
import com.emc.storageos.data.object.types.AuthProviderIndexKey;
import com.emc.storageos.data.object.types.ConfigIndexKey;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.RGIndexKey;
import com.emc.storageos.data.object.types.RGUpdateIndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.types.UserIndexKey;
import com.emc.storageos.data.object.user.User.BlobUserGPB;
import com.emc.storageos.data.object.user.User.Password;
import com.emc.storageos.data.object.user.User.UserInfo;
import com.emc.storageos.data.object.user.UserScopeType;
import com.emc.storageos.data.object.zone.Zone.ZoneInfo;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempFailedZone;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempFailedZoneList;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.ZoneAndTempOutageStatusPair;
import com.emc.storageos.data.protocol.resource.AlertMessages;
import com.emc.storageos.data.protocol.resource.AuditMessages;
import com.emc.storageos.data.protocol.resource.AuthProviderMessages;
import com.emc.storageos.data.protocol.resource.ConfigMessages;
import com.emc.storageos.data.protocol.resource.ConfigMessages.ConfigOperationStatus;
import com.emc.storageos.data.protocol.resource.NamespaceMessages;
import com.emc.storageos.data.protocol.resource.RGMessages;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.TempFailedZoneOperationStatus;
import com.emc.storageos.data.protocol.resource.UserMessages;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ResourceRecordCommands {

    private final ResourceTableRequestProcessor tables;

    ResourceRecordCommands(ResourceTableRequestProcessor tables) {
        this.tables = tables;
    }

    /**
     * The reply to a command on these records, or null for a command of another kind.
     */
    Message serve(CommandType type, DirectoryTableInterface table, ByteString payload)
            throws IOException, ObjectControllerException {
        switch (type) {
            case REQUEST_NAMESPACE_CREATE: {
                NamespaceInfo namespace = NamespaceMessages.CreateRequest.parseFrom(payload).getNamespaceInfo().toBuilder()
                        .setEtag("1").setCreationTime(System.currentTimeMillis()).build();
                ResourceRecords.create(table, NamespaceIndexKey.createIndexKey(namespace.getName()), namespace);
                return NamespaceMessages.CreateResponse.newBuilder().setEtag(namespace.getEtag())
                        .setCtime(namespace.getCreationTime()).build();
            }
            case REQUEST_NAMESPACE_GET: {
                String name = NamespaceMessages.GetRequest.parseFrom(payload).getNamespaceId();
                return NamespaceMessages.GetResponse.newBuilder().setNamespaceInfo(getNamespace(table, name)).build();
            }
            case REQUEST_NAMESPACE_UPDATE: {
                NamespaceInfo update = NamespaceMessages.UpdateRequest.parseFrom(payload).getNamespaceInfo();
                NamespaceInfo namespace = getNamespace(table, update.getName());
                NamespaceInfo updated = update.toBuilder().setEtag(ResourceRecords.nextEtag(namespace.getEtag()))
                        .setCreationTime(namespace.getCreationTime()).build();
                ResourceRecords.put(table, NamespaceIndexKey.createIndexKey(updated.getName()), updated);
                return NamespaceMessages.UpdateResponse.newBuilder().setEtag(updated.getEtag()).build();
            }
            case REQUEST_NAMESPACE_DELETE: {
                String name = NamespaceMessages.DeleteRequest.parseFrom(payload).getNamespaceId();
                getNamespace(table, name);
                table.remove(NamespaceIndexKey.createIndexKey(name));
                return NamespaceMessages.DeleteResponse.getDefaultInstance();
            }
            case REQUEST_NAMESPACE_LIST: {
                NamespaceMessages.ListRequest request = NamespaceMessages.ListRequest.parseFrom(payload);
                List<NamespaceInfo> page = new ArrayList<>();
                SchemaKey next = ResourceRecords.page(ResourceTableRequestProcessor.list(table, SchemaKeyType.NAMESPACE_KEY,
                        request.hasSchemaToken() ? request.getSchemaToken() : null), request.getLimit(),
                        (key, value) -> isBucket(value) ? null : NamespaceInfo.parseFrom(value), page);
                NamespaceMessages.ListResponse.Builder response = NamespaceMessages.ListResponse.newBuilder()
                        .addAllNamespaceInfo(page);
                if (next != null) {
                    response.setSchemaToken(next);
                }
                return response.build();
            }
            case REQUEST_NAMESPACE_FOR_USER: {
                // the namespaces in which this table holds a user of the name
                NamespaceMessages.UserNamespaceRequest request = NamespaceMessages.UserNamespaceRequest.parseFrom(payload);
                Set<String> namespaces = new HashSet<>();
                for (ByteString value : ResourceTableRequestProcessor.list(table, SchemaKeyType.USER_KEY, null).values()) {
                    UserInfo user = UserInfo.parseFrom(value);
                    if (user.getName().equals(request.getUsername()) && (!request.hasNamespaceInfo()
                            || request.getNamespaceInfo().getName().equals(user.getNamespace()))) {
                        namespaces.add(user.getNamespace());
                    }
                }
                return NamespaceMessages.UserNamespaceResponse.newBuilder().addAllNamespaces(namespaces).setAdmin(false).build();
            }
            case REQUEST_USER_CREATE: {
                UserMessages.CreateRequest request = UserMessages.CreateRequest.parseFrom(payload);
                UserInfo user = UserInfo.newBuilder().setName(request.getUserName()).setNamespace(request.getNamespace())
                        .setEtag("1").addAllMetadata(request.getMetadataList()).addAllPasswords(request.getPasswordsList())
                        .setLocked(false).build();
                ResourceRecords.create(table, UserIndexKey.createIndexKey(user.getName(), user.getNamespace()), user);
                return UserMessages.CreateResponse.newBuilder().setUserInfo(user).build();
            }
            case REQUEST_USER_GET: {
                UserMessages.GetRequest request = UserMessages.GetRequest.parseFrom(payload);
                return UserMessages.GetResponse.newBuilder()
                        .setUserInfo(getUser(table, request.getUserName(), request.getNamespace())).build();
            }
            case REQUEST_USER_DELETE: {
                UserMessages.DeleteRequest request = UserMessages.DeleteRequest.parseFrom(payload);
                getUser(table, request.getUserName(), request.getNamespace());
                table.remove(UserIndexKey.createIndexKey(request.getUserName(), request.getNamespace()));
                return UserMessages.DeleteResponse.getDefaultInstance();
            }
            case REQUEST_USER_PASSWD_SET: {
                UserMessages.SetPasswordRequest request = UserMessages.SetPasswordRequest.parseFrom(payload);
                UserInfo.Builder user = getUser(table, request.getUserName(), request.getNamespace()).toBuilder();
                removePassword(user, request.getPassword().getType());
                return UserMessages.SetPasswordResponse.newBuilder()
                        .setEtag(putUser(table, user.addPasswords(request.getPassword()))).build();
            }
            case REQUEST_USER_PASSWD_DELETE: {
                UserMessages.DeletePasswordRequest request = UserMessages.DeletePasswordRequest.parseFrom(payload);
                UserInfo.Builder user = getUser(table, request.getUserName(), request.getNamespace()).toBuilder();
                removePassword(user, request.getType());
                return UserMessages.DeletePasswordResponse.newBuilder().setEtag(putUser(table, user)).build();
            }
            case REQUEST_USER_METADATA_GET: {
                UserMessages.GetMetadataRequest request = UserMessages.GetMetadataRequest.parseFrom(payload);
                UserInfo user = getUser(table, request.getUserName(), request.getNamespace());
                return UserMessages.GetMetadataResponse.newBuilder().setEtag(user.getEtag()).addAllMetadata(user.getMetadataList())
                        .build();
            }
            case REQUEST_USER_METADATA_SET: {
                UserMessages.SetMetadataRequest request = UserMessages.SetMetadataRequest.parseFrom(payload);
                UserInfo.Builder user = getUser(table, request.getUserName(), request.getNamespace()).toBuilder()
                        .clearMetadata().addAllMetadata(request.getMetadataList());
                return UserMessages.SetMetadataResponse.newBuilder().setEtag(putUser(table, user)).build();
            }
            case REQUEST_SET_USER_LOCK: {
                UserMessages.SetUserLockRequest request = UserMessages.SetUserLockRequest.parseFrom(payload);
                UserInfo.Builder user = getUser(table, request.getUserName(), request.getNamespace()).toBuilder()
                        .setLocked(request.getIsLocked());
                return UserMessages.SetUserLockResponse.newBuilder().setEtag(putUser(table, user)).build();
            }
            case REQUEST_USER_LIST: {
                UserMessages.ListRequest request = UserMessages.ListRequest.parseFrom(payload);
                List<BlobUserGPB> page = new ArrayList<>();
                SchemaKey next = ResourceRecords.page(ResourceTableRequestProcessor.list(table, SchemaKeyType.USER_KEY,
                        request.hasSchemaToken() ? request.getSchemaToken() : null), request.getLimit(), (key, value) -> {
                            UserInfo user = UserInfo.parseFrom(value);
                            return request.hasNamespace() && !request.getNamespace().equals(user.getNamespace()) ? null
                                    : BlobUserGPB.newBuilder().setName(user.getName()).setNamespace(user.getNamespace()).build();
                        }, page);
                UserMessages.ListResponse.Builder response = UserMessages.ListResponse.newBuilder().addAllUsers(page);
                if (next != null) {
                    response.setSchemaToken(next);
                }
                return response.build();
            }
            case REQUEST_AUDIT_CREATE: {
                AuditInfo audit = AuditMessages.CreateRequest.parseFrom(payload).getAuditInfo();
                if (findAudit(table, audit.getAuditId()) != null) {
                    throw new ObjectControllerException(Error.ERROR_KEY_EXIST, "audit %s exists", audit.getAuditId());
                }
                audit = audit.toBuilder().setTimestamp(System.currentTimeMillis()).build();
                ResourceRecords.create(table, AuditIndexKey.createIndexKey(audit.getAuditId(), audit.getTimestamp()), audit);
                return AuditMessages.CreateResponse.newBuilder().setCtime(audit.getTimestamp()).build();
            }
            case REQUEST_AUDIT_GET: {
                String auditId = AuditMessages.GetRequest.parseFrom(payload).getAuditId();
                AuditInfo audit = findAudit(table, auditId);
                if (audit == null) {
                    throw new ObjectControllerException(Error.ERROR_AUDIT_NOT_FOUND, "audit %s not found", auditId);
                }
                return AuditMessages.GetResponse.newBuilder().setAuditInfo(audit).build();
            }
            case REQUEST_AUDIT_LIST: {
                // this table's entries up to the end time, oldest first
                AuditMessages.ListRequest request = AuditMessages.ListRequest.parseFrom(payload);
                List<AuditInfo> page = new ArrayList<>();
                SchemaKey next = ResourceRecords.page(ResourceTableRequestProcessor.list(table, SchemaKeyType.AUDIT_KEY,
                        request.hasSchemaToken() ? request.getSchemaToken() : null), request.getLimit(), (key, value) -> {
                            AuditInfo audit = AuditInfo.parseFrom(value);
                            boolean kept = (request.getEndtime() <= 0 || audit.getTimestamp() <= request.getEndtime())
                                    && (!request.hasNamespace() || request.getNamespace().equals(audit.getNamespace()));
                            return kept ? audit : null;
                        }, page);
                AuditMessages.ListResponse.Builder response = AuditMessages.ListResponse.newBuilder().addAllAuditInfo(page);
                if (next != null) {
                    response.setSchemaToken(next);
                }
                return response.build();
            }
            case REQUEST_AUTHPROVIDER_CREATE: {
                AuthProviderInfo provider = AuthProviderMessages.CreateRequest.parseFrom(payload).getProviderInfo();
                ResourceRecords.create(table, AuthProviderIndexKey.createIndexKey(provider.getId()), provider);
                return AuthProviderMessages.CreateResponse.newBuilder().setProviderInfo(provider).build();
            }
            case REQUEST_AUTHPROVIDER_GET: {
                String id = AuthProviderMessages.GetRequest.parseFrom(payload).getProviderId();
                return AuthProviderMessages.GetResponse.newBuilder().setProviderInfo(getAuthProvider(table, id)).build();
            }
            case REQUEST_AUTHPROVIDER_UPDATE: {
                AuthProviderInfo provider = AuthProviderMessages.UpdateRequest.parseFrom(payload).getProviderInfo();
                getAuthProvider(table, provider.getId());
                ResourceRecords.put(table, AuthProviderIndexKey.createIndexKey(provider.getId()), provider);
                return AuthProviderMessages.UpdateResponse.newBuilder().setProviderInfo(provider).build();
            }
            case REQUEST_AUTHPROVIDER_DELETE: {
                String id = AuthProviderMessages.DeleteRequest.parseFrom(payload).getProviderId();
                getAuthProvider(table, id);
                table.remove(AuthProviderIndexKey.createIndexKey(id));
                return AuthProviderMessages.DeleteResponse.getDefaultInstance();
            }
            case REQUEST_AUTHPROVIDER_LIST: {
                // the client asks one table: the answer holds the providers of every resource table
                AuthProviderMessages.ListRequest request = AuthProviderMessages.ListRequest.parseFrom(payload);
                List<AuthProviderInfo> page = new ArrayList<>();
                SchemaKey next = ResourceRecords.page(tables.listAll(SchemaKeyType.AUTH_PROVIDER_KEY,
                        request.hasSchemaToken() ? request.getSchemaToken() : null), request.getLimit(),
                        (key, value) -> AuthProviderInfo.parseFrom(value), page);
                AuthProviderMessages.ListResponse.Builder response = AuthProviderMessages.ListResponse.newBuilder()
                        .addAllProviderInfo(page);
                if (next != null) {
                    response.setSchemaToken(next);
                }
                return response.build();
            }
            case REQUEST_ALERT_CREATE: {
                AlertInfo alert = AlertMessages.CreateRequest.parseFrom(payload).getAlertInfo();
                if (findAlert(table, alert.getAlertId()) != null) {
                    throw new ObjectControllerException(Error.ERROR_KEY_EXIST, "alert %s exists", alert.getAlertId());
                }
                if (!alert.hasCreationTime() || alert.getCreationTime() == 0) {
                    alert = alert.toBuilder().setCreationTime(System.currentTimeMillis()).build();
                }
                ResourceRecords.create(table, AlertIndexKey.createIndexKey(alert.getCreationTime(), alert.getAlertId()), alert);
                return AlertMessages.CreateResponse.newBuilder().setCtime(alert.getCreationTime()).build();
            }
            case REQUEST_ALERT_GET: {
                String alertId = AlertMessages.GetRequest.parseFrom(payload).getAlertId();
                AlertInfo alert = findAlert(table, alertId);
                if (alert == null) {
                    throw new ObjectControllerException(Error.ERROR_ALERT_NOT_FOUND, "alert %s not found", alertId);
                }
                return AlertMessages.GetResponse.newBuilder().setAlertInfo(alert).build();
            }
            case REQUEST_CONFIG_ENCKEY_GET: {
                // the cluster's key is made at the first request and kept
                ConfigIndexKey key = ConfigIndexKey.createIndexKey(EncryptionKeyClient.ENC_KEY_CONFIG_ID);
                ConfigMessages.GetEncKeyResponse encKey = ResourceRecords.find(table, key, ConfigMessages.GetEncKeyResponse.parser());
                if (encKey == null) {
                    byte[] bytes = new byte[32];
                    new SecureRandom().nextBytes(bytes);
                    encKey = ConfigMessages.GetEncKeyResponse.newBuilder().setKey(Base64.getEncoder().encodeToString(bytes)).build();
                    try {
                        ResourceRecords.create(table, key, encKey);
                    } catch (ObjectControllerException e) {
                        if (e.getError() != Error.ERROR_KEY_EXIST) {
                            throw e;
                        }
                        encKey = ResourceRecords.find(table, key, ConfigMessages.GetEncKeyResponse.parser());
                    }
                }
                return encKey;
            }
            case REQUEST_CONFIG_USER_SCOPE_GET: {
                UserScopeInfo scope = ResourceRecords.find(table, userScopeKey(), UserScopeInfo.parser());
                if (scope == null || !scope.hasScope()) {
                    // a system that was never set up keeps user names unique in the whole system
                    scope = UserScopeInfo.newBuilder().setScope(UserScopeType.GLOBAL.toString())
                            .setHasUser(scope != null && scope.getHasUser()).build();
                }
                return ConfigMessages.GetUserScopeResponse.newBuilder().setUserScopeInfo(scope).build();
            }
            case REQUEST_CONFIG_USER_SCOPE_SET: {
                UserScopeInfo request = ConfigMessages.SetUserScopeRequest.parseFrom(payload).getUserScopeInfo();
                UserScopeInfo scope = ResourceRecords.find(table, userScopeKey(), UserScopeInfo.parser());
                ConfigOperationStatus status = ConfigOperationStatus.SUCCESS;
                if (UserScopeType.getTypeFromString(request.getScope()) == null) {
                    status = ConfigOperationStatus.NOUSERSCOPE;
                } else if (scope != null && scope.getHasUser()) {
                    status = ConfigOperationStatus.HASUSER;
                } else {
                    ResourceRecords.put(table, userScopeKey(), UserScopeInfo.newBuilder().setScope(request.getScope())
                            .setHasUser(false).build());
                }
                return ConfigMessages.SetUserScopeResponse.newBuilder().setStatus(status).build();
            }
            case REQUEST_CONFIG_HAS_USER_SET: {
                UserScopeInfo request = ConfigMessages.SetHasUserRequest.parseFrom(payload).getUserScopeInfo();
                UserScopeInfo scope = ResourceRecords.find(table, userScopeKey(), UserScopeInfo.parser());
                UserScopeInfo.Builder updated = scope == null ? UserScopeInfo.newBuilder() : scope.toBuilder();
                ResourceRecords.put(table, userScopeKey(), updated.setHasUser(request.getHasUser()).build());
                return ConfigMessages.SetHasUserResponse.newBuilder().setStatus(ConfigOperationStatus.SUCCESS).build();
            }
            case REQUEST_RG_CREATE: {
                ReplicationGroupInfo rg = RGMessages.CreateRequest.parseFrom(payload).getRgInfo().toBuilder()
                        .setEtag("1").setCreationTime(System.currentTimeMillis()).build();
                ResourceRecords.create(table, RGIndexKey.createIndexKey(rg.getId()), rg);
                return RGMessages.CreateResponse.newBuilder().setEtag(rg.getEtag()).setCtime(rg.getCreationTime()).build();
            }
            case REQUEST_RG_UPDATE: {
                RGMessages.UpdateRequest request = RGMessages.UpdateRequest.parseFrom(payload);
                ReplicationGroupInfo.Builder rg = getRg(table, request.getRgId()).toBuilder();
                if (request.hasName()) {
                    rg.setName(request.getName());
                }
                if (request.hasDescription()) {
                    rg.setDescription(request.getDescription());
                }
                if (request.hasUpdateCounter()) {
                    rg.setUpdateCounter(request.getUpdateCounter());
                }
                if (request.getMappingsCount() > 0) {
                    rg.clearZoneCos().addAllZoneCos(request.getMappingsList());
                }
                if (request.hasAllowAllNamespaces()) {
                    rg.setAllowAllNamespaces(request.getAllowAllNamespaces());
                }
                return RGMessages.UpdateResponse.newBuilder().setRgInfo(putRg(table, rg)).build();
            }
            case REQUEST_RG_DELETE: {
                String rgId = RGMessages.DeleteRequest.parseFrom(payload).getRgId();
                getRg(table, rgId);
                table.remove(RGIndexKey.createIndexKey(rgId));
                return RGMessages.DeleteResponse.getDefaultInstance();
            }
            case REQUEST_RG_ZONE_ADD:
            case REQUEST_RG_ZONE_DEL:
                return updateZones(table, RGMessages.ZoneUpdateRequest.parseFrom(payload), type == CommandType.REQUEST_RG_ZONE_ADD);
            case REQUEST_RG_GET_UPDATE: {
                String updateId = RGMessages.GetRequest.parseFrom(payload).getRgId();
                return RGMessages.GetUpdateRecordResponse.newBuilder().setUpdateInfo(getRgUpdate(table, updateId)).build();
            }
            case REQUEST_RG_UPD_UPDATE: {
                ReplicationGroupUpdate update = RGMessages.UpdateRecordUpdateRequest.parseFrom(payload).getUpdateInfo();
                ReplicationGroupUpdate updated = update.toBuilder()
                        .setEtag(ResourceRecords.nextEtag(getRgUpdate(table, update.getId()).getEtag())).build();
                ResourceRecords.put(table, RGUpdateIndexKey.createUpdateKey(updated.getId()), updated);
                return RGMessages.UpdateRecordUpdateResponse.newBuilder().setEtag(updated.getEtag()).build();
            }
            case REQUEST_RG_DEL_UPDATE: {
                String updateId = RGMessages.DeleteUpdateRecordRequest.parseFrom(payload).getRgUpdateId();
                getRgUpdate(table, updateId);
                table.remove(RGUpdateIndexKey.createUpdateKey(updateId));
                return RGMessages.DeleteUpdateRecordResponse.getDefaultInstance();
            }
            case REQUEST_TEMP_FAILED_ZONE_CHANGE_STATUS:
                return changeTempOutageStatus(table, TempFailedZoneMessages.ChangeTempFailedZoneStatusRequest.parseFrom(payload));
            default:
                return null;
        }
    }

    /**
     * Buckets share the namespaces' key type (BucketClient keys them by NamespaceIndexKey): a bucket
     * record names its namespace, a namespace record has no such field.
     */
    static boolean isBucket(ByteString value) throws InvalidProtocolBufferException {
        return BucketInfo.parseFrom(value).hasNamespace();
    }

    private static NamespaceInfo getNamespace(DirectoryTableInterface table, String name)
            throws IOException, ObjectControllerException {
        IndexValue value = table.get(NamespaceIndexKey.createIndexKey(name));
        if (value == null || isBucket(value.serializeToByteString())) {
            throw new ObjectControllerException(Error.ERROR_NAMESPACE_NOT_FOUND, "namespace %s not found", name);
        }
        return NamespaceInfo.parseFrom(value.serializeToByteString());
    }

    private static UserInfo getUser(DirectoryTableInterface table, String name, String namespace)
            throws IOException, ObjectControllerException {
        return ResourceRecords.get(table, UserIndexKey.createIndexKey(name, namespace), UserInfo.parser(),
                Error.ERROR_USER_NOT_FOUND, "user", namespace + "/" + name);
    }

    /**
     * Writes the user with the next etag.
     *
     * @return the new etag
     */
    private static String putUser(DirectoryTableInterface table, UserInfo.Builder user) throws IOException, ObjectControllerException {
        user.setEtag(ResourceRecords.nextEtag(user.getEtag()));
        ResourceRecords.put(table, UserIndexKey.createIndexKey(user.getName(), user.getNamespace()), user.build());
        return user.getEtag();
    }

    private static void removePassword(UserInfo.Builder user, String type) {
        for (int i = user.getPasswordsCount() - 1; i >= 0; i--) {
            Password password = user.getPasswords(i);
            if (password.getType().equalsIgnoreCase(type)) {
                user.removePasswords(i);
            }
        }
    }

    /**
     * Audit entries are keyed by time and id, so a read by id looks through the table's entries.
     */
    private static AuditInfo findAudit(DirectoryTableInterface table, String auditId)
            throws IOException, ObjectControllerException {
        for (ByteString value : ResourceTableRequestProcessor.list(table, SchemaKeyType.AUDIT_KEY, null).values()) {
            AuditInfo audit = AuditInfo.parseFrom(value);
            if (audit.getAuditId().equals(auditId)) {
                return audit;
            }
        }
        return null;
    }

    private static AlertInfo findAlert(DirectoryTableInterface table, String alertId)
            throws IOException, ObjectControllerException {
        for (ByteString value : ResourceTableRequestProcessor.list(table, SchemaKeyType.ALERT_KEY, null).values()) {
            AlertInfo alert = AlertInfo.parseFrom(value);
            if (alert.getAlertId().equals(alertId)) {
                return alert;
            }
        }
        return null;
    }

    private static AuthProviderInfo getAuthProvider(DirectoryTableInterface table, String id)
            throws IOException, ObjectControllerException {
        return ResourceRecords.get(table, AuthProviderIndexKey.createIndexKey(id), AuthProviderInfo.parser(),
                Error.ERROR_AUTHPROVIDER_NOT_FOUND, "auth provider", id);
    }

    private static ConfigIndexKey userScopeKey() {
        return ConfigIndexKey.createIndexKey(UserScopeConfig.USER_SCOPE_CONFIG_ID);
    }

    private static ReplicationGroupInfo getRg(DirectoryTableInterface table, String rgId)
            throws IOException, ObjectControllerException {
        return ResourceRecords.get(table, RGIndexKey.createIndexKey(rgId), ReplicationGroupInfo.parser(), Error.ERROR_RG_NOT_FOUND,
                "replication group", rgId);
    }

    private static ReplicationGroupInfo putRg(DirectoryTableInterface table, ReplicationGroupInfo.Builder rg)
            throws IOException, ObjectControllerException {
        ReplicationGroupInfo updated = rg.setEtag(ResourceRecords.nextEtag(rg.getEtag())).build();
        ResourceRecords.put(table, RGIndexKey.createIndexKey(updated.getId()), updated);
        return updated;
    }

    private ReplicationGroupUpdate getRgUpdate(DirectoryTableInterface table, String updateId)
            throws IOException, ObjectControllerException {
        return ResourceRecords.get(table, RGUpdateIndexKey.createUpdateKey(updateId), ReplicationGroupUpdate.parser(),
                Error.ERROR_RG_NOT_FOUND, "replication group update", updateId);
    }

    /**
     * Adds the zone-cos pairs (and zone infos) to the group or removes them from it, and keeps the change
     * as an update record of the group, numbered by the group's update counter.
     */
    private Message updateZones(DirectoryTableInterface table, RGMessages.ZoneUpdateRequest request, boolean add)
            throws IOException, ObjectControllerException {
        ReplicationGroupInfo.Builder rg = getRg(table, request.getRgId()).toBuilder();
        ZoneInfos.Builder zoneInfos = rg.getZoneInfos().toBuilder();
        if (add) {
            for (ZoneCosInfo mapping : request.getMappingsList()) {
                if (!rg.getZoneCosList().contains(mapping)) {
                    rg.addZoneCos(mapping);
                }
            }
            for (ZoneInfo zone : request.getZoneInfoList()) {
                if (indexOfZone(zoneInfos, zone.getVdcId()) < 0) {
                    zoneInfos.addZoneInfo(zone);
                }
            }
        } else {
            for (ZoneCosInfo mapping : request.getMappingsList()) {
                for (int i = rg.getZoneCosCount() - 1; i >= 0; i--) {
                    ZoneCosInfo zoneCos = rg.getZoneCos(i);
                    if (zoneCos.getZoneId().equals(mapping.getZoneId())
                            && (mapping.getVArray().isEmpty() || zoneCos.getVArray().equals(mapping.getVArray()))) {
                        rg.removeZoneCos(i);
                    }
                }
                if (request.getRemoveUnreferencedZone() && !referencesZone(rg, mapping.getZoneId())) {
                    int index = indexOfZone(zoneInfos, mapping.getZoneId());
                    if (index >= 0) {
                        zoneInfos.removeZoneInfo(index);
                    }
                }
            }
        }
        if (rg.hasZoneInfos() || zoneInfos.getZoneInfoCount() > 0) {
            rg.setZoneInfos(zoneInfos);
        }
        rg.setUpdateCounter(rg.getUpdateCounter() + 1);
        ReplicationGroupInfo updated = putRg(table, rg);
        ReplicationGroupUpdate update = ReplicationGroupUpdate.newBuilder()
                .setId(RepGroupHelper.createRGUpdateId(URI.create(updated.getId()),
                        String.valueOf(updated.getUpdateCounter())).toString())
                .addAllZoneCos(request.getMappingsList()).setEtag("1").build();
        RGUpdateIndexKey updateKey = RGUpdateIndexKey.createUpdateKey(update.getId());
        ResourceRecords.create(tables.tableFor(updateKey), updateKey, update);
        return RGMessages.ZoneUpdateResponse.newBuilder().setUpdateInfo(update).build();
    }

    private static boolean referencesZone(ReplicationGroupInfo.Builder rg, String zoneId) {
        for (ZoneCosInfo zoneCos : rg.getZoneCosList()) {
            if (zoneCos.getZoneId().equals(zoneId)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfZone(ZoneInfos.Builder zoneInfos, String vdcId) {
        for (int i = 0; i < zoneInfos.getZoneInfoCount(); i++) {
            if (zoneInfos.getZoneInfo(i).getVdcId().equals(vdcId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the outage status of the failed zone's pairs from the current status to the next one; a
     * status can only go forward (INIT, IN_PROGRESS, DONE).
     */
    private static Message changeTempOutageStatus(DirectoryTableInterface table,
            TempFailedZoneMessages.ChangeTempFailedZoneStatusRequest request) throws IOException, ObjectControllerException {
        ConfigIndexKey key = ConfigIndexKey.createIndexKey(TempFailedZoneClient.constructFailedZoneId(request.getRgId()));
        TempFailedZoneList list = ResourceRecords.find(table, key, TempFailedZoneList.parser());
        TempFailedZoneOperationStatus status = TempFailedZoneOperationStatus.ERROR_TEMP_FAILED_ZONE_NOT_EXIST;
        if (list != null) {
            TempFailedZoneList.Builder updated = list.toBuilder();
            for (TempFailedZone.Builder zone : updated.getTempFailedZonesBuilderList()) {
                if (!zone.getZoneId().equals(request.getTempFailedZoneId())) {
                    continue;
                }
                status = TempFailedZoneOperationStatus.ERROR_INVALID_STATUS_CHANGE_ARG;
                if (request.getNewStatus().getNumber() <= request.getCurStatus().getNumber()) {
                    break;
                }
                for (ZoneAndTempOutageStatusPair.Builder pair : zone.getZoneAndStatusPairsBuilderList()) {
                    if (pair.getTempOutageStatus() == request.getCurStatus()) {
                        pair.setTempOutageStatus(request.getNewStatus());
                        status = TempFailedZoneOperationStatus.SUCCESS;
                    }
                }
            }
            if (status == TempFailedZoneOperationStatus.SUCCESS) {
                ResourceRecords.put(table, key, updated.build());
            }
        }
        return TempFailedZoneMessages.ChangeTempFailedZoneStatusResponse.newBuilder().setStatus(status).build();
    }
}
