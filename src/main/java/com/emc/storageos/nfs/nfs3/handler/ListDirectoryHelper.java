package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.blobengine.util.StatusHelper;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObject;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READDIR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READDIRPLUS3Response;
import com.emc.storageos.nfs.nfs3.handler.listdir.Cookie;
import com.emc.storageos.nfs.nfs3.handler.listdir.DirList3;
import com.emc.storageos.nfs.nfs3.handler.listdir.Entry3;
import com.emc.storageos.nfs.nfs3.handler.listdir.EntryPlus3;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.impl.PersistentCookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.CookieVerfCollection;
import com.emc.storageos.nfs.nfs3.handler.listdir.listdirfactory.ListDirFactory;
import com.emc.storageos.nfs.nfs3.handler.listdir.listdirfactory.impl.GCacheDirFactory;
import com.emc.storageos.nfs.nfs3.handler.listdir.listdirfactory.impl.PersistentRTDirFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.KeyHash;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListDirectoryHelper {

    private static final Logger _log = LoggerFactory.getLogger(ListDirectoryHelper.class);

    private static final int READDIRPLUS_DIRECTORY_ENTRY_APPROX_SIZE = 32;
    private static KeyValueStore _keyValueStore;

    private static ListDirFactory listDirFactory;

    private static CookieVerfCollection cookieVerfCollection;

    private static boolean _sendAttributes = true;

    /**
     * Bounded to 100 entries, so evicted oids are rehashed on their next use.
     */
    private static Cache<String, String> parentOidSHACache = CacheBuilder.newBuilder().maximumSize(100).build();

    private static String ENGINE_CONTINUATIONTOKEN_DELIMITER = ".";

    /**
     * Read once at class load. Later property changes do not affect this cap.
     */
    private static int MAX_READDIR_LIMIT = FileServiceProperties.NfsdProperties.getReadDirMaxCookiesToPersist();
    private static final int COOKIE_VERIFIER = 0;

    /**
     * This must run before getListDirResponse, since it creates listDirFactory and
     * cookieVerfCollection. A property chooses between the key-value-store-backed factory and the
     * in-memory one.
     */
    public static void setKeyValueStore(KeyValueStore keyValueStore) {
        _keyValueStore = keyValueStore;
        _sendAttributes = FileServiceProperties.NfsdProperties.getReadDirSendAttributes();
        if (FileServiceProperties.NfsdProperties.getReadDirEnableCookiePersist()) {
            listDirFactory = new PersistentRTDirFactory(_keyValueStore,
                    FileServiceProperties.NfsdProperties.getReadDirMaxCookieListCacheSize(),
                    FileServiceProperties.NfsdProperties.getReadDirCookieListLookBackN(),
                    FileServiceProperties.NfsdProperties.getReadDirCookieListExpiryTimeSeconds());
        } else {
            listDirFactory = new GCacheDirFactory(FileServiceProperties.NfsdProperties.getReadDirMaxCookieListCacheSize(),
                    FileServiceProperties.NfsdProperties.getReadDirMaxCookiesToPersist(),
                    FileServiceProperties.NfsdProperties.getReadDirCookieListExpiryTimeSeconds());
        }
        cookieVerfCollection = listDirFactory.createCookieVerfCollection();
    }

    public static Result<FileSystemAccessCommonStructure.ListDirectoryResponse> listDirectory(ClientAPIWrapper clientApi, String tenantNamespace, String bucket, String path,
            Credential credential, String token, long limit) throws IOException {

        if (_log.isDebugEnabled()) {
            _log.debug("Listing {} entries from path:{} token: {}", limit, (tenantNamespace + "/" + bucket + "/" + path + ":" + token));
        }
        // The limit is narrowed to int, so values above Integer.MAX_VALUE wrap.
        Result<FileSystemAccessCommonStructure.ListDirectoryResponse> result = clientApi.ListDirectory(tenantNamespace, bucket, path, credential, token, (int) limit);

        return result;
    }

    // Uses the hash code of the engine token string as the cookie.
    public static long convertEngineTokenToNfsCookie(String token) {
        // The int hash is widened to long before Math.abs, so Integer.MIN_VALUE becomes 2147483648
        // instead of staying negative. Results range from 0 to 2147483648. Distinct tokens can
        // share a cookie.
        return Math.abs((long) token.hashCode());
    }

    /**
     * Extract the name prefix from a name continuation token.
     *
     * @param token Continuation token
     * @return prefix of the name
     */
    private static String getEngineContinuationTokenPrefix(String token) {
        String prefix = "";
        // A null or empty token gives an empty prefix. A non-empty token without a dot throws
        // IllegalArgumentException.
        if (null == token || token.isEmpty()) {
            prefix = "";
        } else {
            int dot = token.lastIndexOf('.');
            if (dot == -1) {
                throw new IllegalArgumentException("Invalid continuation token: " + token);
            }
            // The prefix keeps everything up to and including the last dot. For example,
            // "p.ND.name" gives "p.ND.", and "p.NF.a.b" gives "p.NF.a.".
            prefix = token.substring(0, (dot + 1));
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Continuation token: {} prefix: {}", token, prefix);
        }
        return prefix;
    }

    /**
     * Builds "<hash>.<type>.<name>", where type is "ND" for directories and "NF" otherwise. Names
     * may contain dots.
     */
    private static String generateContinuationToken(String parentOId, FileSystemAccessCommonStructure.FileType fileType, String name) {
        // Instead of storing the entire parent oid, just storing the sha for smaller key size for cookie.
        // This SHA is just used used internally to cache the continuation token list. The actual FileHandle is not generated based on this
        // oid. So no two object oids must map to the same sha value. SHA is good to maintain that. So just using that directly.
        String prefix = parentOidSHACache.getIfPresent(parentOId);
        // Hashes are cached for at most 100 parent oids. A miss just recomputes the same SHA-256
        // value.
        if (prefix == null) {
            prefix = KeyHash.hashSHA256(parentOId);
            parentOidSHACache.put(parentOId, prefix);
        }

        String type = "NF";
        if (fileType == FileSystemAccessCommonStructure.FileType.directory) {
            type = "ND";
        }
        return prefix + ENGINE_CONTINUATIONTOKEN_DELIMITER + type + ENGINE_CONTINUATIONTOKEN_DELIMITER + name;
    }

    /**
     * Create a cookie verifier
     *
     * @return a cookie verifier
     */
    private static long generateNewCookieVerf() {
        UUID uuid = UUID.randomUUID();
        // The verifier is a random UUID's string hash widened to long, so it always lies in int
        // range.
        return uuid.toString().hashCode();
    }

    /**
     * Lets one listing routine build either a READDIR or a READDIRPLUS reply.
     */
    public static interface ReadDirResponseFactory {
        NFS3Response createErrorResponse(Nfs3Status nfs3Status, Nfs3FileAttributes postOpDirAttr);

        NFS3Response createSuccessfulResponse(List entries, boolean hasMoreEntries, Nfs3FileAttributes postOpDirAttr, long cookieVerifier);
    }

    public static class ReadDir3ResponseFactory implements ReadDirResponseFactory {

        @Override
        public NFS3Response createErrorResponse(Nfs3Status nfs3Status, Nfs3FileAttributes postOpDirAttr) {
            return new READDIR3Response(nfs3Status, postOpDirAttr);
        }

        @Override
        public NFS3Response createSuccessfulResponse(List entries, boolean hasMoreEntries, Nfs3FileAttributes postOpDirAttr,
                long cookieVerifier) {
            // The end-of-directory flag is the inverse of hasMoreEntries.
            DirList3 dirList3 = new DirList3(entries, !hasMoreEntries);
            READDIR3Response nfs3Response = new READDIR3Response(Nfs3Status.NFS3_OK, postOpDirAttr, cookieVerifier, dirList3);
            return nfs3Response;
        }

    }

    public static class ReadDirPlus3ResponseFactory implements ReadDirResponseFactory {

        @Override
        public NFS3Response createErrorResponse(Nfs3Status nfs3Status, Nfs3FileAttributes postOpDirAttr) {
            return new READDIRPLUS3Response(nfs3Status, postOpDirAttr);
        }

        @Override
        public NFS3Response createSuccessfulResponse(List entries, boolean hasMoreEntries, Nfs3FileAttributes postOpDirAttr,
                long cookieVerifier) {
            DirList3 dirList3 = new DirList3(entries, !hasMoreEntries);
            READDIRPLUS3Response nfs3Response = new READDIRPLUS3Response(Nfs3Status.NFS3_OK, postOpDirAttr, cookieVerifier, dirList3);
            return nfs3Response;
        }

    }

    /**
     * Read directory information. This is the common function for both READDIR and READDIRPLUS. Controlled by the isReadDirPlus param in the method.
     *
     * @param cookie cookie
     * @param cookieVerf cookie verifier
     * @param dirCount dircount
     * @param maxCount max count
     * @param isReadDirPlus param to check if its READDIR or READDIRPLUS
     * @return read directory response as per NFSv3 spec
     * @throws IOException
     * @throws ExecutionException
     */

    public static NFS3Response getListDirResponse(EngineParams engineParams, CacheFactory cacheFactory, FileHandle dirHandle, long cookie,
            long cookieVerf, long dirCount, int maxCount, boolean isReadDirPlus, boolean hasExecute) throws IOException, ExecutionException {

        ReadDirResponseFactory responseFactory = null;
        if (isReadDirPlus) {
            responseFactory = new ReadDirPlus3ResponseFactory();
        } else {
            responseFactory = new ReadDir3ResponseFactory();
        }

        Cookie serverCookie = null;
        CookieList cookieList = null;

        // Cookie 0 starts a fresh listing. The new verifier and the new empty list replace any
        // earlier state the client held.
        if (0 == cookie) {
            // If cookie is 0, all the info from previous cookielist, cookie must be dropped
            // and new list has to be generated. Set the cookieverf to the new list.
            cookieVerf = generateNewCookieVerf();
            cookieList = listDirFactory.createCookieList();
        } else {
            // Compare the cookieverf with the client provided value, that matches it. Get the cookie list from the map.
            cookieList = cookieVerfCollection.getCookieList(cookieVerf);
            // Special cookie values 1 and 2 means that listing should start from initial entries of the directory
            // and the cookie list obtained from the cookie collection (using cookie verf above) should not be used.
            // Entire cookie list should be rebuilt.
            if ((1 == cookie) || (2 == cookie)) {
                serverCookie = null;
                cookieVerf = generateNewCookieVerf();
                cookieList = listDirFactory.createCookieList();
            } else if (null == cookieList) {
                return (responseFactory.createErrorResponse(Nfs3Status.NFS3ERR_BAD_COOKIE, null));
            } else {
                // Lookup the cookie in the list.
                serverCookie = cookieList.getContinuationToken(cookie);
                if (null == serverCookie) {
                    return (responseFactory.createErrorResponse(Nfs3Status.NFS3ERR_BAD_COOKIE, null));
                }
            }
        }

        // Get the directory object
        Result<FileObject> fileObjectResult = cacheFactory.getLookupCache().getObject(dirHandle.getOId(), engineParams);
        if (!fileObjectResult.isSuccess()) {
            _log.warn("Unable to get handle {} due to {}", dirHandle, fileObjectResult.error());
            if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                // A directory object that no longer exists is reported as a stale handle. Other
                // errors are mapped through StatusHelper.
                return responseFactory.createErrorResponse(Nfs3Status.NFS3ERR_STALE, null);
            } else {
                return responseFactory.createErrorResponse(StatusHelper.convert(fileObjectResult.error()), null);
            }
        }

        FileObject dirObj = fileObjectResult.result();
        String dirPath = null;
        NfsPath nfsDirPath = null;
        Result<String> dirPathResult = CacheFactory.getInstance().getLookupCache().getPath(dirObj.getId(), engineParams);
        if (!dirPathResult.isSuccess()) {
            _log.error("Unable to get path in listdir for dir : {}", dirObj.getId());
            return (responseFactory.createErrorResponse(Nfs3Status.NFS3ERR_STALE, null));
        } else {
            dirPath = dirPathResult.result();
            nfsDirPath = new NfsPath(dirPath);
            // getEntries reads tenant, bucket and path from engineParams, so they must be set here
            // before any listing call.
            engineParams.bucket(nfsDirPath.getBucket()).tenant(nfsDirPath.getNamespace()).path(nfsDirPath.getPath());
        }

        Result<FileObjectAttributes> preOpDirAttrResult = cacheFactory.getObjectAttributeCache().getAttributes(dirObj.getId(), engineParams);
        if (!preOpDirAttrResult.isSuccess()) {
            _log.error("{} while getting attributes for {}", preOpDirAttrResult.error(), dirObj.getId());
            return responseFactory.createErrorResponse(StatusHelper.convert(preOpDirAttrResult.error()), null);
        }
        FileObjectAttributes preOpDirAttr = preOpDirAttrResult.result();
        // A handle that resolves to a non-directory is reported as stale rather than as a type
        // error.
        if (!preOpDirAttr.isDirectory()) {
            _log.error("{} is not a directory.", dirObj.getId());
            return responseFactory.createErrorResponse(Nfs3Status.NFS3ERR_STALE, null);
        }
        Nfs3FileAttributes preOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(preOpDirAttr, engineParams.getTenant());

        // Intiialize the response for success case.
        List<Entry3> entries = new ArrayList<Entry3>();

        int actualDirCount = 0;
        int actualMaxCount = 0;

        // Total max size of the response (in bytes) should in less than maxCount
        // READDIR response fields
        // NFS3_OK - 4 bytes
        // post op attributes
        actualMaxCount += 4 + preOpDirNfs3Attr.getSerializedSize();

        boolean hasMoreEntries = true;

        long priorReadDirMaxCookiesToPersist = Math.max(dirCount / READDIRPLUS_DIRECTORY_ENTRY_APPROX_SIZE, 1);

        // One more field for Cookie verf
        actualMaxCount += 8;

        String apiToken = null;
        List<FileSystemAccessCommonStructure.DirectoryEntry> activeList = null;
        int curIdx = 0;
        Result<FileSystemAccessCommonStructure.ListDirectoryResponse> resultList = null;

        // If serverCookie is null, make a listdir call
        if (serverCookie == null) {

            // For initial read, we are trying it with the hard coded limit
            resultList = getEntries(null, engineParams, 1024);
            if (!resultList.isSuccess()) {
                _log.error("Unable to fetch entries for {} due to {}", nfsDirPath, resultList.error());
                return (responseFactory.createErrorResponse(StatusHelper.convert(resultList.error()), preOpDirNfs3Attr));
            }
            apiToken = resultList.result().token;
            activeList = resultList.result().directoryEntryList;
            curIdx = 0;
        }
        // Else serverCookie is valid
        else {
            if (serverCookie.getResultList() == null) {
                // Make a call to get the listDir entries based on the token.
                resultList = getEntries(serverCookie.getContinuationToken(), engineParams, 256);
                if (!resultList.isSuccess()) {
                    _log.error("Unable to fetch entries for {} due to {}", nfsDirPath, resultList.error());
                    return (responseFactory.createErrorResponse(StatusHelper.convert(resultList.error()), preOpDirNfs3Attr));
                }
                apiToken = resultList.result().token;
                activeList = resultList.result().directoryEntryList;
                curIdx = 0;
                serverCookie = serverCookie.list(resultList).continuationToken(resultList.result().token).index(curIdx);
            }

            // Make sure that serverCookie is available.
            assert serverCookie != null;
            // Get the entries from the green cookie
            resultList = serverCookie.getResultList();
            assert resultList != null;
            // activeList holds reference to the curren list. Whenever we start off a new listDir call, this is where 
            // the fresh reults from listdir is stored.
            // In that way, we dont have to maintain seperate state for orginal listdir response, and modified ones
            // based on dircount and maxcount paraameters.
            activeList = serverCookie.getList();
            assert activeList != null;

            // Get the index to start fron in the active list
            curIdx = serverCookie.getIndex();

            // Get the continuation token which corresponds for the active list  
            apiToken = serverCookie.getListContinuationToken();
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Incoming cookie:{} serverCookie: {} for {}[{}]", cookie, serverCookie, dirObj.getId(), dirPath);
        }

        // More entries exist only while the engine returns a non-empty continuation token.
        hasMoreEntries = (apiToken != null) && !apiToken.isEmpty();

        // Generate response for "." and ".." oids only of the first call.
        boolean isListingDone = false;
        boolean isDotsSent = false;
        while (true) {

            // Send dot and dotdot entries.
            // Navigation starts at index 0. So add dot entry to the next index
            if (!isDotsSent && ((cookie == 0) || (cookie == 1))) {
                isDotsSent = true;

                Entry3 dotDirEntry = null;
                Entry3 dotDotDirEntry = null;

                // Fetch the parent for the ".." entry.
                Result<FileObjectAttributes> parentDirObjAttrResult = cacheFactory.getObjectAttributeCache().getAttributes(preOpDirAttr.getParentOId(), engineParams);
                FileObjectAttributes parentDirObjAttr = null;
                FileHandle dotDotHandle = null;
                if (parentDirObjAttrResult.isSuccess()) {
                    parentDirObjAttr = parentDirObjAttrResult.result();
                    try {
                        // Get the file handle for "..", if this entry needs to be added.
                        dotDotHandle = new FileHandle(FileHandleHelper.getFileHandle(parentDirObjAttr.getOId(), dirHandle.getContent()));
                    } catch (Exception e) {
                        // No worries,
                        _log.warn("Unable to fetch handle for parent directory {}", parentDirObjAttr.getOId());
                    }
                }

                if (isReadDirPlus) {
                    // Create entries for "." and ".." and populate info
                    dotDirEntry =
                            new EntryPlus3(Nfs3Utils.getFileIdFromObjectId(dirObj.getId()), ".", 1, preOpDirNfs3Attr, dirHandle);
                    // In READDIRPLUS, ".." is left out when its handle could not be built. READDIR
                    // always builds ".." from the parent oid.
                    if ((preOpDirAttr != null) && (dotDotHandle != null)) {
                        dotDotDirEntry =
                                new EntryPlus3(Nfs3Utils.getFileIdFromObjectId(parentDirObjAttr.getOId()), "..", 2,
                                        Nfs3Utils.getNfs3Attributes(parentDirObjAttr, engineParams.getTenant()),
                                        dotDotHandle);
                    }
                } else {
                    // Create entries for "." and ".." and populate info
                    dotDirEntry = new Entry3(Nfs3Utils.getFileIdFromObjectId(dirObj.getId()), ".", 1);
                    dotDotDirEntry = new Entry3(Nfs3Utils.getFileIdFromObjectId(preOpDirAttr.getParentOId()), "..", 2);
                }

                // Add entry for "." only if cookie is 0.
                if (cookie == 0) {
                    actualDirCount += dotDirEntry.getDirectoryInfoSize();
                    // Each entry costs its serialized size plus 4 bytes of per-entry overhead.
                    actualMaxCount += dotDirEntry.getSerializedSize() + 4;
                    // Sizes are added before the check, so the entry that reaches or crosses
                    // dirCount or maxCount is left out. Because the test is >=, hitting the limit
                    // exactly also stops the listing.
                    if ((actualDirCount >= dirCount) || (actualMaxCount >= maxCount)) {
                        // After a budget break on "." or "..", more is reported only if the
                        // current page still holds entries.
                        if (activeList.size() != 0) {
                            hasMoreEntries = true;
                        }
                        break;
                    }
                    entries.add(dotDirEntry);
                    if (_log.isDebugEnabled()) {
                        _log.debug("Added file:{} cookie2:{} dirCount:{}/{} maxCount:{}/{}", dotDirEntry.getName(), 1, actualDirCount,
                                dirCount, actualMaxCount, maxCount);
                    }
                }

                // Add entry for ".." if cookie is 0 or 1 and the entry could be created
                if ((cookie <= 1) && (dotDotDirEntry != null)) {
                    actualDirCount += dotDotDirEntry.getDirectoryInfoSize();
                    actualMaxCount += dotDotDirEntry.getSerializedSize() + 4;
                    if ((actualDirCount >= dirCount) || (actualMaxCount >= maxCount)) {
                        if (activeList.size() != 0) {
                            hasMoreEntries = true;
                        }
                        break;
                    }
                    entries.add(dotDotDirEntry);
                    if (_log.isDebugEnabled()) {
                        _log.debug("Added file:{} cookie2:{} dirCount:{}/{} maxCount:{}/{}", dotDotDirEntry.getName(), 2, actualDirCount,
                                dirCount, actualMaxCount, maxCount);
                    }
                }
            }

            // Start processing the response in read dir response.
            for (int j = curIdx; j < activeList.size(); j++) {
                FileSystemAccessCommonStructure.DirectoryEntry entry = activeList.get(j);
                long fileId = Nfs3Utils.getFileIdFromObjectId(entry.oid);

                // The cookie of entry j comes from the token naming entry j+1, so a client that
                // resumes with this cookie starts at the next entry. For example, if the next
                // entry is directory "b", the token is "<prefix>.ND.b" and the cookie is the
                // absolute hash of that string.
                long cookie2 = 0;
                String dirEntryContToken = null;
                // Dont generate the continuation token for last element of the list.
                if (j < (activeList.size() - 1)) {
                    // Get the next element in the list to set this into the current element's cookie.
                    // So that next iteration of the readDir can start from this index. This elements cookie is stored as key and the token is set as value
                    // to convenient reference when needed. This could be refactored to return cookie as the return value of the api token generation.
                    FileSystemAccessCommonStructure.DirectoryEntry nextEntry = activeList.get(j + 1);
                    dirEntryContToken = generateContinuationToken(preOpDirAttr.getParentOId(), nextEntry.fileType, nextEntry.filename);
                    if (_log.isDebugEnabled()) {
                        _log.debug("Generated continuation token {} for entry {}", dirEntryContToken, nextEntry.filename);
                    }
                    cookie2 = convertEngineTokenToNfsCookie(dirEntryContToken);
                } else {
                    // This is the last element. Use the api token to refer to the next one.
                    cookie2 = convertEngineTokenToNfsCookie((apiToken == null) ? "" : apiToken);
                    dirEntryContToken = apiToken;
                }

                FileObjectAttributes objectAttributes = null;
                Entry3 dirEntry = null;
                if (isReadDirPlus) {
                    FileHandle objectHandle = null;
                    try {
                        objectHandle = new FileHandle(FileHandleHelper.getFileHandle(entry.oid, dirHandle.getContent()));
                    } catch (Exception e) {
                        _log.error("{} while to fileHandle for oid : {}", e, entry.oid + "/" + entry.filename);
                        // A single entry whose handle cannot be built fails the whole response
                        // with NFS3ERR_IO.
                        return responseFactory.createErrorResponse(Nfs3Status.NFS3ERR_IO, null);
                    }
                    // Attributes are sent only when enabled and the caller has execute permission.
                    // Otherwise the entry carries a handle with null attributes. Sent attributes
                    // are also put into the attribute and lookup caches for later requests.
                    if (_sendAttributes && hasExecute) {
                        ClientAPIWrapper.addFakeSmdEntries(entry.systemMetadata);
                        objectAttributes = Nfs3Utils.convertToFileObjectAttributes(entry.systemMetadata);
                        cacheFactory.getObjectAttributeCache().putAttributes(entry.oid, objectAttributes);
                        // Maps this name under the directory's oid in the lookup cache.
                        if (preOpDirAttr != null) {
                            // Add the newly read entries in the lookup cache to be used for later use.
                            cacheFactory.getLookupCache().addHandle(preOpDirAttr.getOId(), entry.filename, entry.oid, engineParams);
                        }
                    }
                    dirEntry = new EntryPlus3(fileId, entry.filename, cookie2, (objectAttributes != null) ? Nfs3Utils.getNfs3Attributes(objectAttributes, engineParams.getTenant()) : null,
                            objectHandle);
                } else {
                    dirEntry = new Entry3(fileId, entry.filename, cookie2);
                }

                actualDirCount += dirEntry.getDirectoryInfoSize();
                actualMaxCount += (dirEntry.getSerializedSize() + 4);
                // The entry cap counts entries already added, so at most MAX_READDIR_LIMIT entries
                // are returned, including "." and "..".
                if ((actualDirCount >= dirCount) || (actualMaxCount >= maxCount) || (entries.size() >= MAX_READDIR_LIMIT)) {
                    // Mark the response to have more objects if the bytes per entry is greater than the returned objects bytes
                    // or the read dir maximum limit is reached.
                    hasMoreEntries = true;
                    if (_log.isDebugEnabled()) {
                        _log.debug("Either dirCount or maxCount is exceeded. dirCount:{}/{} maxCount:{}/{}", actualDirCount, dirCount,
                                actualMaxCount, maxCount);
                    }
                    isListingDone = true;
                    break;
                }

                // Add this entry to the final list
                entries.add(dirEntry);

                Cookie sCookie = null;

                // If we are at the last entry of the current resultslist
                if (j == (activeList.size() - 1)) {

                    // Try to get the updated green cookie object to see if a request has already been sent for the next set of elements.
                    sCookie = cookieList.getContinuationToken(cookie2);
                    if ((null != sCookie) && (sCookie.getResultList() != null)) {
                        apiToken = sCookie.getContinuationToken();
                        activeList = sCookie.getList();
                        resultList = sCookie.getResultList();
                        curIdx = 0;
                        cookieList.addContinuationToken(cookie2, sCookie);
                    } else {
                        // With no engine token left, the directory is exhausted and the response
                        // is marked as the last one.
                        if ((apiToken == null) || (apiToken.isEmpty())) {
                            hasMoreEntries = false;
                            isListingDone = true;
                            break;
                        }
                        resultList = getEntries(apiToken, engineParams, 1024);
                        if (!resultList.isSuccess()) {
                            _log.error("Unable to fetch entries for {} due to {}", nfsDirPath, resultList.error());
                            return (responseFactory.createErrorResponse(StatusHelper.convert(resultList.error()), preOpDirNfs3Attr));
                        }
                        apiToken = resultList.result().token;
                        activeList = resultList.result().directoryEntryList;
                        curIdx = 0;

                        // New listdir response. Add it to the green cookie.
                        sCookie = new Cookie().index(curIdx).list(resultList).continuationToken(apiToken);
                        cookieList.addContinuationToken(cookie2, sCookie);
                    }
                    j = curIdx - 1;
                }
                // If there are more entries in the current list
                else {

                    // The cookie maps back into the same fetched page at the following index, so
                    // resuming does not need a new engine call.
                    curIdx = j + 1;

                    // Lets add the entry to the current green cookie
                    sCookie = new Cookie().continuationToken(dirEntryContToken).list(resultList).index(curIdx);
                    cookieList.addContinuationToken(cookie2, sCookie);
                }

                if (_log.isDebugEnabled()) {
                    _log.debug("Added file:{} cookie2:{} dirCount:{}/{} maxCount:{}/{}", dirEntry.getName(), cookie2, actualDirCount,
                            dirCount, actualMaxCount, maxCount);
                }

            }

            // The outer loop repeats from curIdx until a byte budget, the entry cap or the end of
            // the listing is reached.
            if (isListingDone || (actualDirCount >= dirCount) || (actualMaxCount >= maxCount) || (!hasMoreEntries)
                    || (entries.size() >= MAX_READDIR_LIMIT)) {
                break;
            }
        }

        // Do not save the serialized list, just save the collections
        if (cookieList instanceof PersistentCookieList) {
            resultList = null;
            if (serverCookie != null) {
                serverCookie.list(null);
            }
        }

        // The list is stored under the verifier returned to the client. Later calls with a
        // non-zero cookie must echo this verifier to find it.
        cookieVerfCollection.addCookieList(cookieVerf, cookieList);

        if (_log.isDebugEnabled() && !entries.isEmpty()) {
            _log.debug("ListDirResult TotalEntriesSummary:({},{})[{}] dirCount:{}/{} maxCount:{}/{} hasMoreEntries:{}", entries.get(0).getName(),
                    entries.get(entries.size() - 1).getName(), entries.size(), actualDirCount, dirCount, actualMaxCount, maxCount,
                    hasMoreEntries);
        }

        return responseFactory.createSuccessfulResponse(entries, hasMoreEntries, preOpDirNfs3Attr, cookieVerf);
    }

    public static Result<FileSystemAccessCommonStructure.ListDirectoryResponse> getEntries(String contToken, EngineParams engineParams, int limit) {
        Result<FileSystemAccessCommonStructure.ListDirectoryResponse> result = engineParams.getClientAPIWrapper().ListDirectory(engineParams.getTenant(), engineParams.getBucket(), engineParams.getPath(), engineParams.getCredential(),
                contToken, limit);
        return result;
    }
}
