/*
 * Checks ExportsService's lookup of export entries by path and client address against an in-memory
 * KeyValueStore. Before each test, wire loads conf/fileservice.properties into a Spring context,
 * publishes the resulting FileServiceProperties through its static setter and installs the test's
 * store in ExportsService. unwire clears the properties and closes the context. Tests write export
 * lines straight into the store with addExport and then query ExportsService.getInstance().
 */
package com.emc.storageos.nfs.common.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.kv.KeyValueSerializers;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.nfs.common.mount.ExportEntry;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class ExportsServiceTest {

    /** The file key-value records, as the remote store keeps them: "type:key" to value. */
    private static class MapStore implements KeyValueStore {
        /**
         * Sorted by key, so the records of one type and prefix form a contiguous run that list can
         * walk from tailMap.
         */
        final TreeMap<String, byte[]> records = new TreeMap<>();

        /**
         * Joins the type and the UTF-8 key with a colon: type T and key /a/ give T:/a/.
         */
        private static String id(String type, byte[] key) {
            return type + ":" + new String(key, StandardCharsets.UTF_8);
        }

        @Override
        public void put(String type, byte[] key, byte[] data) {
            records.put(id(type, key), data);
        }

        @Override
        public byte[] get(String type, byte[] key) throws KvException {
            // A missing record is reported by throwing KeyNotFoundException, never by returning
            // null.
            byte[] value = records.get(id(type, key));
            if (value == null) {
                throw new KeyNotFoundException("no " + id(type, key));
            }
            return value;
        }

        @Override
        public void put(byte[] key, byte[] data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] get(byte[] key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remove(String type, byte[] key) {
            records.remove(id(type, key));
        }

        @Override
        public void remove(byte[] key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Pair<String, Map<byte[], byte[]>> list(String type, String token, String prefix, int limit) {
            // All matches come back in one page with a null token. The loop stops at the first key
            // without the type:prefix start, which in sorted order marks the end of the matches.
            Map<byte[], byte[]> page = new HashMap<>();
            for (Map.Entry<String, byte[]> e : records.tailMap(type + ":" + prefix).entrySet()) {
                if (!e.getKey().startsWith(type + ":" + prefix)) {
                    break;
                }
                // Drops the type and its colon, so T:/ns1/bucket1/a/ gives back the key
                // /ns1/bucket1/a/.
                page.put(e.getKey().substring(type.length() + 1).getBytes(StandardCharsets.UTF_8), e.getValue());
            }
            return new Pair<>(null, page);
        }
    }

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty store.
     */
    private final MapStore store = new MapStore();
    private AnnotationConfigApplicationContext ctx;

    @Before
    public void wire() throws Exception {
        // FileServiceProperties as the file service's Spring XML builds it from conf/fileservice.properties.
        ctx = new AnnotationConfigApplicationContext();
        ctx.getBeanFactory().registerSingleton("fileProperties",
                PropertiesLoaderUtils.loadProperties(new FileSystemResource("conf/fileservice.properties")));
        ctx.register(FileServiceProperties.class);
        ctx.refresh();
        FileServiceProperties.setFileServiceProperties(ctx.getBean(FileServiceProperties.class));
        ExportsService.setKeyValueStore(store);
    }

    @After
    public void unwire() {
        FileServiceProperties.set_fileServiceProperties(null);
        ctx.close();
    }

    /**
     * The record key is the path as ExportsService itself extracts it from the line; the value is
     * the whole line.
     */
    private void addExport(String line) {
        store.put(KeyValueStore.DbType.ExportEntry,
                KeyValueSerializers.StringSer.serialize(ExportsService.getExportPathFromExportEntry(line)),
                KeyValueSerializers.StringSer.serialize(line));
    }

    @Test
    public void exportAddedAfterTheBucketsListWasCachedIsFoundOnTheFirstMount() throws Exception {
        InetAddress client = InetAddress.getByName("127.0.0.1");
        ExportsService exports = ExportsService.getInstance();
        addExport("/ns1/bucket1/a/ *(rw)");
        assertNotNull(exports.getExportEntryForPath("/ns1/bucket1/a/", client));

        // b is stored only after the first lookup has run, and it must still be found; c is never
        // stored and must give null.
        addExport("/ns1/bucket1/b/ *(rw)");
        ExportEntry entry = exports.getExportEntryForPath("/ns1/bucket1/b/", client);
        assertNotNull(entry);
        assertEquals("/ns1/bucket1/b/", entry.getPath());

        assertNull(exports.getExportEntryForPath("/ns1/bucket1/c/", client));
    }

    @Test
    public void hostWildcardsMatchLikeShellPatterns() throws Exception {
        addExport("/ns1/bucket1/w/ *.example.com(ro) 127.0.0.?(rw)");
        assertNotNull(ExportsService.getInstance().getExportEntryForPath("/ns1/bucket1/w/", InetAddress.getByName("127.0.0.1")));
    }
}
