package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.mount.ExportEntry;
import com.emc.storageos.nfs.common.nfs.AccessPrivilege;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccAttr;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.stats.HandlerStats;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the NFSv3 procedure handlers.
 * Each procedure is served by its own subclass.
 *
 */
public abstract class PROC3Handler {

    private static final Logger _log = LoggerFactory.getLogger(PROC3Handler.class);

    // Factory containing all cache objects.
    private static CacheFactory _cacheFactory;

    // Cache to store users and groups in tenants
    private TenantUserGroupMapper _tenantUserGroupMapper;

    private ClientAPIWrapper _clientAPI;

    protected HandlerStats hs;

    private StatisticClient sc = null;

    /**
     * Each construction replaces the static cache factory, so every handler shares whichever
     * factory the most recently built handler received.
     */
    protected PROC3Handler(CacheFactory cacheFactory, TenantUserGroupMapper tenantUserGroupMapper) {
        _clientAPI = new ClientAPIWrapper();
        _cacheFactory = cacheFactory;
        _tenantUserGroupMapper = tenantUserGroupMapper;
    }

    /**
     * Each Procedure handler will implement its own handler.
     *
     * @param nfsRequest NFS request that needs to be handled
     * @param securityHandler Credentials of user who made nfsRequest
     * @param client Internet address of NFS client
     * @return NFS3Response
     */
    public abstract NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client);

    /**
     * Static, so subclasses reach the shared factory without holding their own reference. It
     * returns null until a handler has been constructed.
     */
    static CacheFactory getCacheFactory() {
        return _cacheFactory;
    }

    /**
     * Only the first statistic client passed in is kept in the field. Every call still returns a
     * new HandlerStats built from the argument.
     */
    public HandlerStats initializeStats(StatisticClient sc, String handler_type){
        if(this.sc == null)
            this.sc = sc;

        HandlerStats hs = new HandlerStats(sc, handler_type);
         return hs;
    }

    /**
     * Checks whether the client has a particular privilege on the export of a file.
     * Retrieves access privilege for the export from ExportService.
     *
     * @param fileHandle file handle of file
     * @param client Internet address of NFS client
     * @param expectedPrivilege privilege to check on export path
     * @return true if client has required privilege
     */
    protected boolean checkAccessPrivilege(FileHandle fileHandle, InetAddress client, AccessPrivilege expectedPrivilege) {
        String exportId = FileHandleHelper.getExportIdFromFileHandle(fileHandle.getContent());

        ExportEntry exportEntry = ExportsService.getInstance().getExportEntryByExportId(exportId);
        // An export id that no longer resolves denies access instead of failing the request.
        if (exportEntry == null) {
            return false;
        }

        AccessPrivilege accessPrivilege = exportEntry.getAccessPrivilege(client);
        // Guarded so the extra export-path lookup is only paid when debug logging is on.
        if (_log.isDebugEnabled()) {
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            _log.debug("AccessPrivilege for {} is {} Expected : {} for {}", exportPath, accessPrivilege, expectedPrivilege, client );
        }

        // NONE always denies and an exact match grants. READ_WRITE also satisfies a READ_ONLY
        // check, but READ_ONLY never satisfies a READ_WRITE check.
        if (accessPrivilege == AccessPrivilege.NONE) {
            return false;
        } else if (expectedPrivilege == accessPrivilege) {
            return true;
        } else if (expectedPrivilege == AccessPrivilege.READ_ONLY && accessPrivilege == AccessPrivilege.READ_WRITE) {
            return true;
        }

        return false;
    }

    /**
     * WCC attributes carry only size, mtime and ctime from the full attribute set.
     */
    protected WccAttr getWccAttrFromNfsAttr(Nfs3FileAttributes nfs3FileAttributes) {
        return new WccAttr(nfs3FileAttributes.getSize(),
                nfs3FileAttributes.getMtime(),
                nfs3FileAttributes.getCtime());
    }

    /**
     * The ACL is read with the tenant, bucket and credential held in the engine params.
     */
    protected Result<Acl> getAcl(String OId, EngineParams engineParams) throws IOException {
        Result<Acl> aclResult = getClientAPIWrapper().GetAclByHandle(engineParams.getTenant(), engineParams.getBucket(), OId, engineParams.getCredential());
        return aclResult;
    }

    public ClientAPIWrapper getClientAPIWrapper() {
        return _clientAPI;
    }

    public void setClientAPIWrapper(ClientAPIWrapper wrapper) {
        _clientAPI = wrapper;
    }

    public Result<Map<String, String>> getSystemMetadata(String namespace, String bucket, String path, Credential credential) {

        Map<String, String> metadata = null;

        Result<Map<String, String>> metadataResult = getClientAPIWrapper().GetSystemMetadata(namespace, bucket, path, credential);
        if (metadataResult.error() == ObjectAccessException.Error.ERROR_OK) {

            metadata = metadataResult.result();

            if (_log.isDebugEnabled()) {
                _log.debug("=======================================");
                _log.debug("Metadata for {}", namespace + "/" + bucket + "/" + path);
                for (String key : metadata.keySet()) {
                    _log.debug("{}\t\t\t: {}", key, metadata.get(key));
                }
                _log.debug("=======================================");
            }

        } else {
            _log.error("ClientApi.GetSystemMetadata failed with error {}", metadataResult.error());
        }

        // On failure the metadata is null and only the error is meaningful, so callers must check
        // the error before using the result.
        return new Result<Map<String, String>>(metadata, metadataResult.error());
    }

}
