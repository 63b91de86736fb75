// Stand-in for the cluster's management side that provisions NFS exports and user/group maps into
// the file key-value records the file service reads (types ExportEntry, ExportPathIds and
// TenantUserGroupMap of KeyValueStore). The entries are written through the service's own
// KeyValueStore bean, in the forms ExportsService and UserGroupMappingCache read them, once this
// node's directory owner has started (the records live in directory tables it serves).
package com.emc.storageos.kv;

import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.utils.CommonUtils;
import com.emc.storageos.utils.TenantUserGroupKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A daemon thread started after injection polls every 100 ms, for at most two minutes, until the
 * directory owner has a local address. It then writes all exports and mappings, rewriting them
 * from the start each second while KvException persists, up to the same deadline. Only a full
 * write opens the latch that awaitSeeded waits on; a malformed mapping throws an unchecked
 * exception that ends the thread with the latch still closed.
 */
public class KeyValueSeed {
    private static final Logger _log = LoggerFactory.getLogger(KeyValueSeed.class);

    private static final long POLL_MILLIS = 100;
    private static final long GIVE_UP_MILLIS = 120_000;

    @Autowired
    private KeyValueStore keyValueStore;

    @Autowired
    private DirectoryOwner directoryOwner;

    private List<String> exports = new ArrayList<>();
    private Map<String, String> userMappings = new LinkedHashMap<>();
    private Map<String, String> groupMappings = new LinkedHashMap<>();

    private final CountDownLatch seeded = new CountDownLatch(1);

    /**
     * Export lines as in an exports file, "/namespace/bucket/ hosts(options)".
     */
    public void setExports(List<String> exports) {
        this.exports = exports;
    }

    /**
     * Namespace to "id:name[,id:name...]".
     */
    public void setUserMappings(Map<String, String> userMappings) {
        this.userMappings = userMappings;
    }

    public void setGroupMappings(Map<String, String> groupMappings) {
        this.groupMappings = groupMappings;
    }

    @PostConstruct
    public void start() {
        Thread thread = new Thread(this::seed, "KeyValueSeed");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits until the entries are written; false when that did not happen in time.
     */
    public boolean awaitSeeded(long timeout, TimeUnit unit) throws InterruptedException {
        return seeded.await(timeout, unit);
    }

    private void seed() {
        long deadline = System.currentTimeMillis() + GIVE_UP_MILLIS;
        try {
            while (directoryOwner.getLocalAddress() == null) {
                if (System.currentTimeMillis() > deadline) {
                    _log.error("directory owner not started; exports and user maps not written");
                    return;
                }
                Thread.sleep(POLL_MILLIS);
            }
            while (true) {
                try {
                    write();
                    seeded.countDown();
                    _log.info("wrote {} exports, the user maps of {} and the group maps of {} namespaces",
                            exports.size(), userMappings.size(), groupMappings.size());
                    return;
                } catch (KeyValueStore.KvException e) {
                    if (System.currentTimeMillis() > deadline) {
                        _log.error("exports and user maps not written", e);
                        return;
                    }
                    _log.warn("key-value store not ready ({}); retrying", e.getMessage());
                    Thread.sleep(POLL_MILLIS * 10);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void write() throws KeyValueStore.KvException {
        for (String line : exports) {
            String exportPath = ExportsService.getExportPathFromExportEntry(line.trim());
            put(KeyValueStore.DbType.ExportEntry, exportPath, KeyValueSerializers.StringSer.serialize(line.trim()));
            put(KeyValueStore.DbType.ExportPathIds, CommonUtils.generateMd5String(exportPath),
                    KeyValueSerializers.StringSer.serialize(exportPath));
        }
        writeMappings(userMappings, true);
        writeMappings(groupMappings, false);
    }

    private void writeMappings(Map<String, String> mappings, boolean isUser) throws KeyValueStore.KvException {
        for (Map.Entry<String, String> namespace : mappings.entrySet()) {
            // For "1001:Alice, 1002:Bob", the first part gives id 1001 and name "alice", stored
            // twice: the id key maps to the name string, and the name key maps to the integer id.
            for (String part : namespace.getValue().split(",")) {
                String[] kv = part.split(":");
                if (kv.length != 2) {
                    throw new IllegalArgumentException("mapping not of the form id:name: " + part);
                }
                TenantUserGroupKey key = new TenantUserGroupKey(namespace.getKey(), kv[1].trim().toLowerCase(),
                        Integer.parseInt(kv[0].trim()), isUser);
                put(KeyValueStore.DbType.TenantUserGroupMap, key.getIdKey(), KeyValueSerializers.StringSer.serialize(key.getName()));
                put(KeyValueStore.DbType.TenantUserGroupMap, key.getNameKey(), KeyValueSerializers.IntegerSer.serialize(key.getId()));
            }
        }
    }

    private void put(String type, String key, byte[] value) throws KeyValueStore.KvException {
        keyValueStore.put(type, KeyValueSerializers.StringSer.serialize(key), value);
    }
}
