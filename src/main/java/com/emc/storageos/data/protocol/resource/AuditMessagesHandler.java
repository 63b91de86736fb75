package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.object.audit.Audit.AuditInfo;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;

/**
 * Builds the audit resource requests.
 */
public final class AuditMessagesHandler {

    private AuditMessagesHandler() {
    }

    public static AuditMessages.CreateRequest constructCreateRequest(AuditInfo auditInfo) {
        return AuditMessages.CreateRequest.newBuilder().setAuditInfo(auditInfo).build();
    }

    public static AuditMessages.GetRequest constructGetRequest(String auditId) {
        return AuditMessages.GetRequest.newBuilder().setAuditId(auditId).build();
    }

    /**
     * Lists at most limit audits under prefix from schemaToken on, up to endtime, of the namespace;
     * a null key or namespace leaves that field unset.
     */
    public static AuditMessages.ListRequest constructListRequest(SchemaKey prefix, SchemaKey schemaToken, int limit,
            long endtime, String namespace) {
        AuditMessages.ListRequest.Builder builder = AuditMessages.ListRequest.newBuilder()
                .setLimit(limit)
                .setEndtime(endtime);
        if (prefix != null) {
            builder.setPrefix(prefix);
        }
        if (schemaToken != null) {
            builder.setSchemaToken(schemaToken);
        }
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        return builder.build();
    }
}
