package com.emc.storageos.nfs.common.tenant;

import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.kv.KeyValueCacheLoader;
import com.emc.storageos.kv.KeyValueLister;
import com.emc.storageos.kv.KeyValueSerializers;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.nfs.common.mount.ExportEntry;
import com.emc.storageos.nfs.common.mount.HostGroupsList;
import com.emc.storageos.nfs.common.mount.MountOptions;
import com.emc.storageos.nfs.common.nfs.AccessPrivilege;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.utils.CommonUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Wrapper of an exports cache.
 */
public class ExportsService {
    /**
     * These static caches are null until setKeyValueStore runs. Any instance method called before
     * that fails with a NullPointerException.
     */
    private static Cache<String, Map<String, ExportEntry>> _exportsCache;
    private static KeyValueStore _keyValueStore;
    private static LoadingCache<String, String> _exportPathIdsCache;
    private static LoadingCache<String, ExportEntry> _exportPathEntryMappingCache;
    public static KeyValueLister<String, String> _exportLister;
    private static final Logger _log = LoggerFactory.getLogger(ExportsService.class);

    public static void setKeyValueStore(KeyValueStore keyValueStore) {
        _keyValueStore = keyValueStore;

        // This cache has no loader, so it is filled only by LoadExportList. All three caches share
        // the same size and expiry settings.
        _exportsCache = CacheBuilder.newBuilder().maximumSize(FileServiceProperties.getExportsCacheMaxSize())
                .expireAfterWrite(FileServiceProperties.getExportsCacheExpirationSec(),
                        TimeUnit.SECONDS).build();
        KeyValueCacheLoader<String, String> dbExportPathIds = new KeyValueCacheLoader(_keyValueStore,
                KeyValueStore.DbType.ExportPathIds,
                KeyValueSerializers.StringSer,
                KeyValueSerializers.StringDeser);
        _exportPathIdsCache = CacheBuilder.newBuilder().
                maximumSize(FileServiceProperties.getExportsCacheMaxSize())
                .expireAfterWrite(FileServiceProperties.getExportsCacheExpirationSec(),
                        TimeUnit.SECONDS).build(dbExportPathIds);

        KeyValueCacheLoader<String, ExportEntry> exportMappings = new KeyValueCacheLoader(_keyValueStore,
                KeyValueStore.DbType.ExportEntry,
                KeyValueSerializers.StringSer,
                Nfs3Utils.ExportEntryDeserializer);
        _exportPathEntryMappingCache = CacheBuilder.newBuilder()
                .maximumSize(FileServiceProperties.getExportsCacheMaxSize())
                .expireAfterWrite(FileServiceProperties.getExportsCacheExpirationSec(),
                        TimeUnit.SECONDS).build(exportMappings);

        _exportLister = new KeyValueLister(_keyValueStore,
                KeyValueStore.DbType.ExportEntry,
                KeyValueSerializers.StringSer,
                KeyValueSerializers.StringDeser,
                KeyValueSerializers.StringDeser);
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread safe.
     */
    private static class TenantExportListMapHolder {
        private static final ExportsService instance = new ExportsService();
    }

    public static ExportsService getInstance() {
        return TenantExportListMapHolder.instance;
    }

    private ExportsService() {

    }

    /**
     * Any failure is logged and swallowed. If getExportEntryList fails, nothing is cached for the
     * path.
     */
    private void LoadExportList(String pathTillBucket) {
        try {
            Map<String, ExportEntry> exportList = getExportEntryList(pathTillBucket);
            _exportsCache.put(pathTillBucket, exportList);
            _log.info("added key {} to the cache", pathTillBucket);
        } catch (Exception e) {
            _log.error("No export list for the path :" + pathTillBucket, e);
        }
    }

    public void reloadExportList(String path) {
        LoadExportList(Nfs3Utils.chopPathTillBucket(path));
    }

    /**
     * Cached per bucket-level prefix of the path. A miss loads synchronously and then reads the
     * cache again.
     */
    public Map<String, ExportEntry> getExportListByPath(String path) {

        String choppedPath = Nfs3Utils.chopPathTillBucket(path);
        _log.debug("path {} is chopped to {}", path, choppedPath);
        Map<String, ExportEntry> exportList = _exportsCache.getIfPresent(choppedPath);
        if (exportList == null) {
            LoadExportList(choppedPath);
            Map<String, ExportEntry> loaded = _exportsCache.getIfPresent(choppedPath);
            return loaded != null ? loaded : new HashMap<>();
        }
        return exportList;
    }

    /**
     * Two cached steps: export id to path, then path to entry. Any failure, including a key that
     * is not found, yields null.
     */
    public ExportEntry getExportEntryByExportId(String exportId) {
        String exportPath = null;
        try {
            exportPath = _exportPathIdsCache.get(exportId);
            if (exportPath == null) {
                return null;
            } else {
                _log.debug("Found the exportPath {} for exportId {}", exportPath, exportId);
                return _exportPathEntryMappingCache.get(exportPath);
            }
        } catch (Exception e) {
            _log.error("No export with the given export ID :" + exportId, e);
            return null;
        }
    }

    /**
     * An id whose path cannot be resolved gets a fresh default MountOptions, not null.
     */
    public MountOptions getMountOptionsByExportId(String exportId, InetAddress client) {
        String exportPath = null;
        MountOptions mountOptions = new MountOptions();
        exportPath = getExportPathByExportId(exportId);
        if (exportPath == null) {
            return mountOptions;
        }
        try {
            ExportEntry exportEntry = _exportPathEntryMappingCache.get(exportPath);
            return exportEntry.getMountOptions(client);
        } catch (ExecutionException e) {
            _log.error("Could not find mountOptions for the given exportId {}", exportId);
            return mountOptions;
        }
    }

    /**
     * Lists with "/" as the path argument, so this pages through every export entry. The result is
     * not cached.
     */
    public Map<String, ExportEntry> getAllExports() {
        return getExportEntryList("/");
    }

    /**
     * The first whitespace-separated token is the path: "/t/b/ h1(rw)" gives "/t/b/". A line with
     * leading whitespace gives "" because split keeps the leading empty token.
     */
    public static String getExportPathFromExportEntry(String exportEntry) {
        assert (exportEntry != null);
        return exportEntry.split("\\s+")[0];
    }

    public String getTenantByExportId(String exportId) {
        String exportPath = getExportPathByExportId(exportId);
        if (exportPath == null) {
            return null;
        }
        return Nfs3Utils.getTenantFromPath(exportPath);
    }

    public String getExportPathByExportId(String exportId) {
        String exportPath = null;
        try {
            exportPath = _exportPathIdsCache.get(exportId);
            return exportPath;
        } catch (Exception e) {
            _log.error("No export path with the given export ID :" + exportId, e);
            return null;
        }
    }

    /**
     * Get the ExportEntry list for a given path.
     * @param path - file/bucket path
     * @return map of export path to {@link ExportEntry}
     */
    public Map<String, ExportEntry> getExportEntryList(String path) {
        // Pages of up to 1000 entries. Comment lines starting with "#" are skipped. A repeated
        // export path overwrites the earlier entry.
        Pair<String, Map<String, String>> listKeyValueInfoPairResult = null;
        Map<String, String> listKeyValueInfo = null;
        Map<String, ExportEntry> exportEntryMap = new HashMap<>();
        String token = null;
        try {
            do {
                listKeyValueInfoPairResult = _exportLister
                        .list(token, path, 1000);

                listKeyValueInfo = listKeyValueInfoPairResult.getRight();
                for (Map.Entry entry : listKeyValueInfo.entrySet()) {

                    _log.debug("The current entry being processed {} ", entry);

                    String line = (String) entry.getValue();
                    if (line.trim().startsWith("#")) {
                        continue;
                    }

                    String[] sExportEntry = line.split("\\s+");
                    String exportPath = sExportEntry[0];
                    StringBuilder hostsMatch = new StringBuilder();
                    // The remaining tokens are joined with ";", so "/t/b/ h1 h2" gives hosts
                    // "h1;h2;".
                    for (int i = 1; i < sExportEntry.length; i++) {
                        hostsMatch = hostsMatch.append(sExportEntry[i]).append(";");
                    }

                    // Each entry gets its own HostGroupsList with these limits.
                    final int cacheSize = 512;
                    // 15 minutes in nanoseconds: 900 s x 10^9 = 900,000,000,000. The 1000L
                    // operands make the product a long, which exceeds the int range.
                    final long expirationPeriodNano = 15 * 60 * 1000L * 1000L * 1000L;
                    HostGroupsList hgl = new HostGroupsList(cacheSize, expirationPeriodNano,
                            hostsMatch.toString());

                    exportEntryMap.put(exportPath, new ExportEntry(exportPath, hgl));
                }

                token = listKeyValueInfoPairResult.getLeft();
                // An empty token ends paging just as null does.
                if(token != null && token.isEmpty()) {
                    token = null;
                }

            } while (token != null);
        } catch (Exception e) {
            // The loop stops on the first exception, and the failure is passed to the caller.
            _log.error("Failed to get an export entry for the {} path", path, e);
            throw new RuntimeException("Failed to get export entries for the path " + path, e);
        }
        return exportEntryMap;
    }

    /**
     * Get the path from which the mount will happen.
     * @param exportEntryMap - export Entry Map
     * @param path - mount path
     * @return {@link String}
     */
    public static String getIfMountPathExists(Map<String, ExportEntry> exportEntryMap, String path) {
        // find the export path from where this mount is happening
        String newPath = findExportPath(exportEntryMap, path);
        if (newPath == null) {
            _log.error("Mount path {} not found.", path);
        }
        return newPath;
    }

    /**
     * Find the path from which the mount will happen.
     * @param exportEntryMap - export Entry Map
     * @param path - mount Path
     * @return path
     */
    public static String findExportPath(Map<String, ExportEntry> exportEntryMap, String path) {

        // Walks toward the root one component at a time and returns the longest exported ancestor.
        // For "/t/b/d/" it tries "/t/b/d/", "/t/b/", "/t/", "/", then returns null. Map keys must
        // use the same trailing-slash form to match.
        String newPath = CommonUtils.addTrailingSlashes(path);

        while (newPath != null && !newPath.isEmpty()) {
            // check path inside the map
            if (exportEntryMap.containsKey(newPath)) {
                return newPath;
            }
            newPath = findParent(newPath);
        }

        return null;
    }

    /**
     * Expects a trailing slash and a non-empty input, which the caller's loop guarantees. It drops
     * the last character and cuts after the previous slash: "/a/b/" gives "/a/", and "/" gives
     * null.
     */
    private static String findParent(String path) {
        String parent = null;
        // Chop off last slash add a trailing one towards end to get the parent
        path = path.substring(0, path.length() - 1);
        final int lastSlash = path.lastIndexOf("/");
        if (lastSlash == -1) {
            return parent;
        }
        parent = path.substring(0, lastSlash + 1);
        return parent;
    }

    /**
     * Get access Privilege for the given client.
     * @param exportEntry - Export Entry
     * @param client - Client for which privilege is being checked
     * @return {@link AccessPrivilege}
     */
    public static AccessPrivilege getAccessPrivilege(ExportEntry exportEntry, InetAddress client) {
        // NONE is returned when the client has no mount options.
        AccessPrivilege accessPrivilege = AccessPrivilege.NONE;
        MountOptions mountOptions = exportEntry.getMountOptions(client);
        if (mountOptions != null) {
            return mountOptions.getAccessPrivilege();
        }
        return accessPrivilege;
    }

    /**
     * check if a mount is allowed on the given path. If mounting the
     * exported path itself, allow.
     * If mountPath is under exportPath, allow only if alldirs
     * is set for the mounting client.
     * @param mountPath - path on which the pass mount is happening
     * @param exportPath - path which is exported
     * @param exportEntry - ExportEntry
     * @param client - IP address of the passmount client
     * @return true - if mounting is allowed.
     */
    public static boolean isMountAllowed(String mountPath, String exportPath,
            ExportEntry exportEntry, InetAddress client) {
        // An exact match is always allowed. A mount below the export path needs alldir set for
        // this client.
        boolean isMountAllowed = false;

        if (exportPath == null) {
            _log.error("Mount path {} not found for {}", mountPath, client);
            return false;
        }

        if (!exportPath.equals(mountPath) && !exportEntry.getMountOptions(client).isAllDir()) {
            _log.info("Mount is not allowed as alldir option is not set for {} on {} using {}",
                   client, exportPath, mountPath);
        } else {
            isMountAllowed = true;
        }
        return isMountAllowed;
    }

    /**
     * Get the export Entry of a path.
     * also, checks if the client is allowed to do the passmount
     * on the given path.
     * @param mountPath {@link String}
     * @param client {@link java.net.InetAddress}
     * @return the export entry, or null if none is found or access is not allowed
     */
    public ExportEntry getExportEntryForPath(String mountPath, InetAddress client) {
        // The first attempt uses the cached list for the bucket.
        Map<String, ExportEntry> exportEntryMap = getExportListByPath(mountPath);
        ExportEntry exportEntry = null;

        if (exportEntryMap.isEmpty()) {
            _log.error("No exports were found in tenant: {} for {}",
                     Nfs3Utils.getTenantFromPath(mountPath), client);
            return null;
        }

        String exportPath = getIfMountPathExists(exportEntryMap, mountPath);

        if (exportPath == null) {
            _log.debug("ExportList not found in cache retrying {}", mountPath);
            // A miss may come from a stale cache, so the list is reloaded once and the lookup
            // retried.
            reloadExportList(mountPath);

            exportEntryMap = getExportListByPath(mountPath);
            exportPath = getIfMountPathExists(exportEntryMap, mountPath);

            if (exportPath == null) {
                _log.error("Could not find {} even after cache refresh for {}. ", mountPath, client);
                return null;
            } else {
                _log.debug("ExportList found in cache after retrying for {}", mountPath);
                exportEntry = exportEntryMap.get(exportPath);
            }
        } else {
            exportEntry = exportEntryMap.get(exportPath);
        }

        if (!isMountAllowed(mountPath, exportPath, exportEntry, client)) {
            _log.error("Path {} is not shared for {}", mountPath, client);
            return null;
        }

        // check the access privilege for this IP address
        AccessPrivilege accessPrivilege = ExportsService.getAccessPrivilege(exportEntry, client);
        // A match is not enough; a client with NONE privilege is refused.
        if (accessPrivilege == AccessPrivilege.NONE) {
            _log.error("Access not allowed for {}", client);
            return null;
        }
        return exportEntry;
    }
}
