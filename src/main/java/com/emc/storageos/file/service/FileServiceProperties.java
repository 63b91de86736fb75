/*
 * Holds the file service's configuration, injected by Spring from the fileProperties map through
 * @Value expressions or assigned through setters, and exposes it through static getters.
 * setFileServiceProperties publishes one instance into the static _fileServiceProperties and
 * parses its user and group mapping strings into two static id-to-name BiMaps. Every static getter
 * and the nested NfsdProperties, ReadDirProperties and LockdProperties classes then read that
 * shared instance or those maps. Most getters dereference the instance without a check, so it must
 * be published before they are called; only the four auth flag getters fall back to false while it
 * is unset.
 */
package com.emc.storageos.file.service;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.primitives.Ints;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * FileServiceProperties is used as settings for File Service properties.
 */
public class FileServiceProperties {

    /**
     * Used by populateMappings to log each mapping entry it adds and each parse error before that
     * error is thrown.
     */
    private static final Logger _log = LoggerFactory.getLogger(FileServiceProperties.class);
    /*
     * Define default values to be used for configuration settings.
     */
    private static final int DEFAULT_THREAD_COUNT = 4;

    /**
     * Define property values from fileProperties here.
     */
    @Value("#{fileProperties['file.engine.EnableAttributeCache']}")
    private boolean _enableAttributeCache;

    @Value("#{fileProperties['file.engine.EnableDirectoryAttributeCaching']}")
    private boolean _enableDirectoryAttributeCaching;

    @Value("#{fileProperties['file.engine.UseLocalBlobEngine']}")
    private boolean _useLocalBlobEngine;

    @Value("#{fileProperties['file.engine.LocalBlobEngineRoot']}")
    private String _localBlobEngineRoot;

    @Value("#{fileProperties['file.engine.FilenameMaxLength']}")
    private int _filenameMaxLength;

    @Value("#{fileProperties['file.auth.SupportAuthSys']}")
    private boolean _authSys;

    @Value("#{fileProperties['file.auth.AuthSysAllowUnknown']}")
    private boolean _authSysAllowUnknown;

    @Value("#{fileProperties['file.auth.AuthSysUnknownUser']}")
    private String _authSysUnknownUser;

    @Value("#{fileProperties['file.auth.SupportKrb5']}")
    private boolean _authKrb5;

    @Value("#{fileProperties['file.auth.SupportKrb5i']}")
    private boolean _authKrb5i;

    @Value("#{fileProperties['file.auth.SupportKrb5p']}")
    private boolean _authKrb5p;

    @Value("#{fileProperties['file.auth.GssKeytabPath']}")
    private String _gssKeytab;

    @Value("#{fileProperties['file.auth.GssServicePrincipal']}")
    private String _gssServicePrincipal;

    /**
     * Raw comma-separated id:name list with no getter; only setFileServiceProperties reads it,
     * parsing it into _userMap, which is what callers see through getUserMappings.
     */
    @Value("#{fileProperties['file.auth.UserMappings']}")
    private String _userMappings;

    /**
     * Same format as _userMappings; parsed into _groupMap, after the user list, by
     * setFileServiceProperties.
     */
    @Value("#{fileProperties['file.auth.GroupMappings']}")
    private String _groupMappings;

    @Value("#{fileProperties['file.clientapi.udsName']}")
    private String _udsName;

    @Value("#{fileProperties['file.clientapi.filePathShmfile']}")
    private String _filePathShmfile;

    @Value("#{fileProperties['file.clientapi.semaphorePrefix']}")
    private String _semaphorePrefix;

    @Value("#{fileProperties['file.clientapi.blockSize']}")
    private int _blockSize;

    @Value("#{fileProperties['file.clientapi.blockNum']}")
    private int _blockNum;

    @Value("#{fileProperties['file.engine.UserGroupMappingCacheMaxSize']}")
    private int _ugMappingCacheMaxSize;

    @Value("#{fileProperties['file.engine.UserGroupMappingCacheExpirationSec']}")
    private int _ugMappingCacheExpirationSec;

    @Value("#{fileProperties['file.engine.ExportsCacheMaxSize']}")
    private int _exportsCacheMaxSize;

    @Value("#{fileProperties['file.engine.ExportsCacheExpirationSec']}")
    private int _exportsCacheExpirationSec;

    /**
     * Setters write to this instance only, while the getters read the static instance, so a value
     * set here is seen only if this object is the one that gets published.
     */
    public void setUseLocalBlobEngine(boolean useLocalBlobEngine) {
        _useLocalBlobEngine = useLocalBlobEngine;
    }

    public void setLocalBlobEngineRoot(String localBlobEngineRoot) {
        _localBlobEngineRoot = localBlobEngineRoot;
    }

    public void setFilenameMaxLength(int filenameMaxLength) {
        _filenameMaxLength = filenameMaxLength;
    }

    public void setAuthSys(boolean authSys) {
        _authSys = authSys;
    }

    public void setAuthSysAllowUnknown(boolean authSysAllowUnknown) {
        _authSysAllowUnknown = authSysAllowUnknown;
    }

    public void setAuthSysUnknownUser(String authSysUnknownUser) {
        _authSysUnknownUser = authSysUnknownUser;
    }

    public void setAuthKrb5(boolean authKrb5) {
        _authKrb5 = authKrb5;
    }

    public void setAuthKrb5i(boolean authKrb5i) {
        _authKrb5i = authKrb5i;
    }

    public void setAuthKrb5p(boolean authKrb5p) {
        _authKrb5p = authKrb5p;
    }

    public void setGssKeytab(String gssKeytab) {
        _gssKeytab = gssKeytab;
    }

    public void setGssServicePrincipal(String gssServicePrincipal) {
        _gssServicePrincipal = gssServicePrincipal;
    }

    /**
     * Changing the string after setFileServiceProperties has run leaves _userMap as it is, because
     * the maps are filled only during that call.
     */
    public void setUserMappings(String userMappings) {
        _userMappings = userMappings;
    }

    public void setGroupMappings(String groupMappings) {
        _groupMappings = groupMappings;
    }

    public void setUdsName(String udsName) {
        _udsName = udsName;
    }

    public void setFilePathShmfile(String filePathShmfile) {
        _filePathShmfile = filePathShmfile;
    }

    public void setSemaphorePrefix(String semaphorePrefix) {
        _semaphorePrefix = semaphorePrefix;
    }

    public void setBlockSize(int blockSize) {
        _blockSize = blockSize;
    }

    public void setBlockNum(int blockNum) {
        _blockNum = blockNum;
    }

    public void setLockd_service_enableTcpPort(boolean lockd_service_enableTcpPort) {
        _lockd_service_enableTcpPort = lockd_service_enableTcpPort;
    }

    public void setLockd_service_enableUdpPort(boolean lockd_service_enableUdpPort) {
        _lockd_service_enableUdpPort = lockd_service_enableUdpPort;
    }

    public void setLockd_service_tcpPort(int lockd_service_tcpPort) {
        _lockd_service_tcpPort = lockd_service_tcpPort;
    }

    public void setLockd_service_udpPort(int lockd_service_udpPort) {
        _lockd_service_udpPort = lockd_service_udpPort;
    }

    public void setLockd_service_workerThreadCount(int lockd_service_workerThreadCount) {
        _lockd_service_workerThreadCount = lockd_service_workerThreadCount;
    }

    public void setLockd_service_asyncLockThreadCount(int lockd_service_asyncLockThreadCount) {
        _lockd_service_asyncLockThreadCount = lockd_service_asyncLockThreadCount;
    }

    public void setLockd_service_asyncLockMaxThreadCount(int lockd_service_asyncLockMaxThreadCount) {
        _lockd_service_asyncLockMaxThreadCount = lockd_service_asyncLockMaxThreadCount;
    }

    public void setLockd_service_threadIdleTimeoutSecs(int lockd_service_threadIdleTimeoutSecs) {
        _lockd_service_threadIdleTimeoutSecs = lockd_service_threadIdleTimeoutSecs;
    }

    /**
     * Publishes the shared instance without calling populateMappings, so _userMap and _groupMap
     * keep whatever they already held; setFileServiceProperties is the path that also fills them.
     */
    public static void set_fileServiceProperties(FileServiceProperties _fileServiceProperties) {
        FileServiceProperties._fileServiceProperties = _fileServiceProperties;
    }

    /**
     * Replaces the shared map object itself; a reference returned earlier by getUserMappings still
     * points at the old map.
     */
    public static void set_userMap(BiMap<Integer, String> _userMap) {
        FileServiceProperties._userMap = _userMap;
    }

    public static void set_groupMap(BiMap<Integer, String> _groupMap) {
        FileServiceProperties._groupMap = _groupMap;
    }

    /**
     * Define the properties which are used for Nfsd server processing.
     */
    public static class NfsdProperties {
        /**
         * Reads the shared instance directly, so a call before it is published throws
         * NullPointerException; the initializer of 20 on the field holds only when no injection
         * replaces it.
         */
        public static int getNfsdWorkerThreadCount() {
            return _fileServiceProperties._nfsd_service_workerThreadCount;
        }

        public static int getAsyncWritesThreadCount() {
            return _fileServiceProperties._nfsd_service_asyncwrites_workerThreadCount;
        }

        public static int getAsyncWritesMaxThreadCount() {
            return _fileServiceProperties._nfsd_service_asyncwrites_workerMaxThreadCount;
        }

        public static int getAsyncWritesQueueSize() {
            return _fileServiceProperties._nfsd_service_asyncwrites_queueSize;
        }

        public static int getAsyncWritesBatchIntervalMillis() {
            return _fileServiceProperties._nfsd_service_asyncwrites_batchIntervalMillis;
        }

        public static int getAsyncWritesMaxBatchSize() {
            return _fileServiceProperties._nfsd_service_asyncwrites_maxBatchSize;
        }

        public static int getAsyncWritesSleepIntervalWriteTasksMillis() {
            return _fileServiceProperties._nfsd_service_asyncwrites_sleepIntervalWriteTasksMillis;
        }

        public static float getAsyncWritesWriteQueueThreshold() {
            // Values above 1 are replaced by 0.9 rather than clamped to 1: a configured 1.5
            // returns 0.9, while 1.0 and 0.95 come back unchanged, and zero or negative values
            // pass through as they are.
            if (_fileServiceProperties._nfsd_service_asyncwrites_writeQueueThreshold > 1) {
                //When write queue threshold value set above 1, usage to be reset to 90%
                return 0.9f;
            }
            return _fileServiceProperties._nfsd_service_asyncwrites_writeQueueThreshold;
        }

        public static float getAsyncWriteTasksTotalMemorySizeThreshold() {
            // Clamps anything above 0.8 to exactly 0.8: a configured 0.85 returns 0.8 and 0.5
            // returns 0.5; values at or below 0.8, negatives included, pass through.
            if (_fileServiceProperties._nfsd_service_asyncwrites_totalMemorySizeThreshold > 0.8) {
                //Making sure value set for total memory threshold will not exceed 80%. Reset to 80% when above the value
                return 0.8f;
            }
            return _fileServiceProperties._nfsd_service_asyncwrites_totalMemorySizeThreshold;
        }


        public static int getAsyncWritesCleanupIntervalSec() {
            return _fileServiceProperties._nfsd_service_asyncwrites_cleanupIntervalSec;
        }

        public static boolean getReadDirSendAttributes() {
            return _fileServiceProperties._nfsd_service_readdir_sendAttributes;
        }

        public static boolean getReadDirEnableCookiePersist() {
            return _fileServiceProperties._nfsd_service_readdir_enableCookiePersist;
        }

        /**
         * Returns the stored value as is; the initializers 500, 300 seconds, 2 and 200 on the
         * readDir fields hold only when injection does not replace them.
         */
        public static int getReadDirMaxCookieListCacheSize() {
            return _fileServiceProperties._nfsd_service_readdir_maxCookieListCacheSize;
        }

        public static int getReadDirCookieListExpiryTimeSeconds() {
            return _fileServiceProperties._nfsd_service_readdir_cookieListExpiryTimeSeconds;
        }

        public static int getReadDirCookieListLookBackN() {
            return _fileServiceProperties._nfsd_service_readdir_cookieListLookBackN;
        }

        public static int getReadDirMaxCookiesToPersist() {
            return _fileServiceProperties._nfsd_service_readdir_maxCookiesToPersist;
        }
    }

    /**
     * Reads the same nfsd worker thread count field as NfsdProperties.getNfsdWorkerThreadCount, so
     * the two always agree.
     */
    public static class ReadDirProperties {
        public static int getNfsdWorkerThreadCount() {
            return _fileServiceProperties._nfsd_service_workerThreadCount;
        }
    }

    public static class LockdProperties {
        /**
         * The start flag has no setter, so only injection can set it; otherwise it keeps the Java
         * default of false.
         */
        public static boolean getStartService() {return _fileServiceProperties._lockd_service_start;}
        public static boolean getEnableTcpPort() {
            return _fileServiceProperties._lockd_service_enableTcpPort;
        }

        public static boolean getEnableUdpPort() {
            return _fileServiceProperties._lockd_service_enableUdpPort;
        }

        public static int getTcpPort() {
            return _fileServiceProperties._lockd_service_tcpPort;
        }

        public static int getUdpPort() {
            return _fileServiceProperties._lockd_service_udpPort;
        }

        public static int getWorkerThreadCount() {
            // Zero, which is also the Java default when nothing set the field, maps to
            // DEFAULT_THREAD_COUNT: configured 0 gives 4, configured 8 gives 8, and a negative
            // value is returned unchanged.
            if (_fileServiceProperties._lockd_service_workerThreadCount == 0) {
                return DEFAULT_THREAD_COUNT;
            } else {
                return _fileServiceProperties._lockd_service_workerThreadCount;
            }
        }

        /**
         * Unlike getWorkerThreadCount these return the stored value even when it is zero; the
         * initializers 4, 16 and 60 hold only when injection does not replace them.
         */
        public static int getAsyncLockThreadCount() {
            return _fileServiceProperties._lockd_service_asyncLockThreadCount;
        }

        public static int getAsyncLockMaxThreadCount() {
            return _fileServiceProperties._lockd_service_asyncLockMaxThreadCount;
        }

        public static int getThreadIdleTimeoutSecs() {
            return _fileServiceProperties._lockd_service_threadIdleTimeoutSecs;
        }
    }


    /**
     * Static and shared by every instance; populateMappings adds to it in place and it is never
     * cleared, so entries accumulate across calls.
     */
    private static BiMap<Integer, String> _userMap = HashBiMap.create();
    private static BiMap<Integer, String> _groupMap = HashBiMap.create();

    /**
     * Publishes the instance first, then parses its user mappings and after them its group
     * mappings. If parsing throws, the instance stays published and entries parsed before the bad
     * one stay in the map; a group error leaves the user map fully filled. Since the maps are not
     * cleared, a second call with the same mapping strings throws on the first repeated id.
     */
    public static final void setFileServiceProperties(final FileServiceProperties fileServiceProperties) throws IOException {
        _fileServiceProperties = fileServiceProperties;

        populateMappings(_userMap,_fileServiceProperties._userMappings, "user");
        populateMappings(_groupMap, _fileServiceProperties._groupMappings, "group");

    }

    /**
     * Nfsd properties.
     */
    @Value("#{fileProperties['file.nfsd.service.workerThreadCount']}")
    private int _nfsd_service_workerThreadCount = 20;

    @Value("#{fileProperties['file.nfsd.service.asyncWrites.workerThreadCount']}")
    private int _nfsd_service_asyncwrites_workerThreadCount;

    @Value("#{fileProperties['file.nfsd.service.asyncWrites.workerMaxThreadCount']}")
    private int _nfsd_service_asyncwrites_workerMaxThreadCount;

    @Value("#{fileProperties['file.nfsd.service.asyncWrites.queueSize']}")
    private int _nfsd_service_asyncwrites_queueSize;

    @Value("#{fileProperties['file.nfsd.service.asyncWrites.batchIntervalMillis']}")
    private int _nfsd_service_asyncwrites_batchIntervalMillis;

    @Value("#{fileProperties['file.nfsd.service.asyncWrites.maxBatchSize']}")
    private int _nfsd_service_asyncwrites_maxBatchSize;

    @Value("#{fileProperties['file.nfsd.service.asyncWrites.sleepIntervalWriteTasksMillis']}")
    private int _nfsd_service_asyncwrites_sleepIntervalWriteTasksMillis;

    /**
     * Stored as configured; getAsyncWritesWriteQueueThreshold replaces values above 1 when read.
     */
    @Value("#{fileProperties['file.nfsd.service.asyncWrites.writeQueueThreshold']}")
    private float _nfsd_service_asyncwrites_writeQueueThreshold;

    /**
     * Stored as configured; getAsyncWriteTasksTotalMemorySizeThreshold clamps it to 0.8 when read.
     */
    @Value("#{fileProperties['file.nfsd.service.asyncWrites.writeTasksTotalSizeThreshold']}")
    private float _nfsd_service_asyncwrites_totalMemorySizeThreshold;

    @Value("#{fileProperties['file.nfsd.service.asyncWrites.cleanupIntervalSec']}")
    private int _nfsd_service_asyncwrites_cleanupIntervalSec;

    @Value("#{fileProperties['file.nfsd.service.readDir.sendAttributes']}")
    private boolean _nfsd_service_readdir_sendAttributes = false;

    @Value("#{fileProperties['file.nfsd.service.readDir.enableCookiePersist']}")
    private boolean _nfsd_service_readdir_enableCookiePersist = false;

    @Value("#{fileProperties['file.nfsd.service.readDir.maxCookieListCacheSize']}")
    private int _nfsd_service_readdir_maxCookieListCacheSize = 500;

    @Value("#{fileProperties['file.nfsd.service.readDir.cookieListExpiryTimeSeconds']}")
    private int _nfsd_service_readdir_cookieListExpiryTimeSeconds = 300;

    @Value("#{fileProperties['file.nfsd.service.readDir.cookieListLookBackN']}")
    private int _nfsd_service_readdir_cookieListLookBackN = 2;

    @Value("#{fileProperties['file.nfsd.service.readDir.maxCookiesToPersist']}")
    private int _nfsd_service_readdir_maxCookiesToPersist = 200;

    @Value("#{fileProperties['file.lockd.service.start']}")
    private boolean _lockd_service_start;

    @Value("#{fileProperties['file.lockd.service.enableTcpPort']}")
    private boolean _lockd_service_enableTcpPort;

    @Value("#{fileProperties['file.lockd.service.enableUdpPort']}")
    private boolean _lockd_service_enableUdpPort;

    @Value("#{fileProperties['file.lockd.service.tcpPort']}")
    private int _lockd_service_tcpPort;

    @Value("#{fileProperties['file.lockd.service.udpPort']}")
    private int _lockd_service_udpPort;

    @Value("#{fileProperties['file.lockd.service.workerThreadCount']}")
    private int _lockd_service_workerThreadCount;

    @Value("#{fileProperties['file.lockd.service.asyncLockThreadCount']}")
    private int _lockd_service_asyncLockThreadCount = 4;

    @Value("#{fileProperties['file.lockd.service.asyncLockMaxThreadCount']}")
    private int _lockd_service_asyncLockMaxThreadCount = 16;

    @Value("#{fileProperties['file.lockd.service.threadIdleTimeoutSecs']}")
    private int _lockd_service_threadIdleTimeoutSecs = 60;

    /**
     * 120000 milliseconds, that is two minutes, unless injection replaces it.
     */
    @Value("#{fileProperties['file.engine.cacheTimeoutMillis']}")
    private long _cacheTimeoutMillis = 120000;

    @Value("#{fileProperties['file.engine.AttributeCacheMaxSize']}")
    private int _attributeCacheMaxSize = 1000;

    /**
     * 600000 milliseconds, that is ten minutes, unless injection replaces it.
     */
    @Value("#{fileProperties['file.engine.idempotencyCacheTimeoutMillis']}")
    private long _idempotencyCacheTimeoutMillis = 600000;

    @Value("#{fileProperties['file.engine.idempotencyCacheMaxSize']}")
    private int _idempotencyCacheMaxSize = 1000;

    /**
     * The single shared instance all instance-backed getters read; null until
     * setFileServiceProperties or set_fileServiceProperties assigns it.
     */
    private static FileServiceProperties _fileServiceProperties;

    /**
     * Like the other instance-backed getters apart from the four auth flags, this dereferences the
     * shared instance unguarded and throws NullPointerException if none has been published yet.
     */
    public static final boolean getEnableAttributeCache() {
        return _fileServiceProperties._enableAttributeCache;
    }

    public static final boolean getEnableDirectoryAttributeCaching() {
        return _fileServiceProperties._enableDirectoryAttributeCaching;
    }

    public static final long getCacheTimeoutMillis() {
        return _fileServiceProperties._cacheTimeoutMillis;
    }

    public static final long getIdempotencyCacheTimeoutMillis() {
        return _fileServiceProperties._idempotencyCacheTimeoutMillis;
    }

    public static final int getAttributeCacheMaxSize() {
        return _fileServiceProperties._attributeCacheMaxSize;
    }

    public static final int getIdempotencyCacheMaxSize() {
        return _fileServiceProperties._idempotencyCacheMaxSize;
    }

    public static final boolean getUseLocalBlobEngine() {
        return _fileServiceProperties._useLocalBlobEngine;
    }

    public static final String getLocalBlobEngineRoot() {
        return _fileServiceProperties._localBlobEngineRoot;
    }

    public static final int getFilenameMaxLength() {
        return _fileServiceProperties._filenameMaxLength;
    }

    public static final boolean getAuthSys() {
        // Null-guarded so callers can check this flag before configuration is published, getting
        // false until then.
        if (_fileServiceProperties != null) {
            return _fileServiceProperties._authSys;
        } else {
            return false;
        }
    }

    public static final boolean getAuthSysAllowUnknown() {
        return _fileServiceProperties._authSysAllowUnknown;
    }

    public static final String getAuthSysUnknownUser() {
        return _fileServiceProperties._authSysUnknownUser;
    }

    public static final boolean getAuthKrb5() {
        // Same guard as getAuthSys; the Krb5i and Krb5p getters below repeat it.
        if (_fileServiceProperties != null) {
            return _fileServiceProperties._authKrb5;
        } else {
            return false;
        }
    }

    public static final boolean getAuthKrb5i() {
        if (_fileServiceProperties != null) {
            return _fileServiceProperties._authKrb5i;
        } else {
            return false;
        }
    }

    public static final boolean getAuthKrb5p() {
        if (_fileServiceProperties != null) {
            return _fileServiceProperties._authKrb5p;
        } else {
            return false;
        }
    }

    public static final String getGssKeytab() {
        return _fileServiceProperties._gssKeytab;
    }

    public static final String getUdsName() {
        return _fileServiceProperties._udsName;
    }

    public static final String getFilePathShmfile() {
        return _fileServiceProperties._filePathShmfile;
    }

    public static final String getSemaphorePrefix() {
        return _fileServiceProperties._semaphorePrefix;
    }

    public static final int getBlockSize() {
        return _fileServiceProperties._blockSize;
    }

    public static final int getBlockNum() {
        return _fileServiceProperties._blockNum;
    }

    public static final String getGssServicePrincipal() {
        return _fileServiceProperties._gssServicePrincipal;
    }

    /**
     * Returns the live static map rather than a copy, so a change made by a caller is seen by
     * every later reader; inverse() gives the id for a name.
     */
    public static final BiMap<Integer, String> getUserMappings() {
        return _userMap;
    }

    public static final BiMap<Integer, String> getGroupMappings() {
        return _groupMap;
    }

    public static final int getUGMapCacheMaxSize() {
        return _fileServiceProperties._ugMappingCacheMaxSize;
    }

    public static final int getUGMapCacheExpirationSec() {
        return _fileServiceProperties._ugMappingCacheExpirationSec;
    }

    public static final int getExportsCacheMaxSize() {
        return _fileServiceProperties._exportsCacheMaxSize;
    }

    public static final int getExportsCacheExpirationSec() {
        return _fileServiceProperties._exportsCacheExpirationSec;
    }

    /**
     * Splits the string on commas into entries and each entry on colons into an id and a name,
     * trims both, lowercases the name, and adds the pair, throwing IllegalArgumentException on a
     * malformed entry, a non-integer id, or an id or name already present. Null or empty input
     * adds nothing. Example: "1000: Alice,1001:bob" adds 1000=alice and 1001=bob; adding
     * "1002:ALICE" too would fail as a duplicate name because names are lowercased before the
     * check.
     */
    private static void populateMappings(BiMap<Integer, String> biMap, String mappings, String whichMappings) throws IllegalArgumentException {
        if (mappings != null && !mappings.isEmpty()) {
            // A trailing comma is tolerated because split drops trailing empty strings, but an
            // empty entry in the middle, as in "1:a,,2:b", yields an empty part that fails the
            // two-piece check.
            String parts[] = mappings.split(",");
            for (String part : parts) {
                // Exactly one colon per entry is required: "5:a:b" gives three pieces and "5:"
                // gives one, since the trailing empty piece is dropped, so both throw.
                String kv[] = part.split(":");
                if (kv.length != 2) {
                    String errorMessage = String.format("Error while parsing %s mappings provided in the config as '%s'", whichMappings, mappings);
                    _log.error(errorMessage);
                    throw new IllegalArgumentException(errorMessage);
                }

                // tryParse returns null instead of throwing for text such as "abc", for an empty
                // id as in ":bob", and for a number beyond int range, so all of these reach the
                // error below.
                Integer id = Ints.tryParse(kv[0].trim());
                if (id == null) {
                    String errorMessage = String.format("Error while parsing %s mapping provided in the config as '%s'", whichMappings, part);
                    _log.error(errorMessage);
                    throw new IllegalArgumentException(errorMessage);
                }

                String name = kv[1].trim().toLowerCase();
                // Checked against everything already in the map, including entries from earlier
                // calls, since the map is never cleared.
                if (biMap.containsKey(id)) {
                    String errorMessage = String.format("Detected duplicate id %d while processing %s %s", id, whichMappings, mappings);
                    _log.error(errorMessage);
                    throw new IllegalArgumentException(errorMessage);
                }

                // This checks for duplicate name.
                if (biMap.inverse().containsKey(name)) {
                    // The inverse view lets the name be looked up as a key; checking here gives a
                    // logged message naming the duplicate before put would reject it.
                    String errorMessage = String.format("Detected duplicate name %s while processing %s %s", name, whichMappings, mappings);
                    _log.error(errorMessage);
                    throw new IllegalArgumentException(errorMessage);
                }

                // Logs each added entry at info level, so the full mapping list appears in the log
                // each time the mappings are parsed.
                _log.info("Adding {} entry {} to the map", whichMappings, id + ":" + name);
                // Reached only after both duplicate checks pass, so put never meets an id or name
                // already present.
                biMap.put(id, name);
            }
        }
    }
}
