/*
 * Queries the object table in the directory service for a list of object ids. The request can
 * select system, user and head metadata, data indices and ranges, filters, object parameters and
 * whether to skip old versions. The constructors store these choices, and sendRequest builds the
 * request from them and sends it through the directory client for the given directory id, CoS and
 * zone. checkStatus then turns any non-success status into an ObjectControllerException.
 */
package com.emc.storageos.data.object.directoryService.impl;

import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.DirectoryOperationTask;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.utils.ObjectQuery;

import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * A task to lookup object table in the directory service
 */
public class ObjectQueryTask extends DirectoryOperationTask<DirectoryRecords.ObjectQueryResponse> {
	private URI _cos;
    private DirectoryClient _directoryClient;
    private URI _directoryId;
    private List<DirectoryRecords.ObjectId> _objectIds;
    private List<String> _objectIdStrings;
    private boolean _getAllSysMd;
    private Set<String> _sysMdKeys;
    private boolean _getAllUmd;
    private Set<String> _umdKeys;
    private boolean _getAllHeadSmd;
    private Set<String> _headSmdKeys;
    private boolean _getDataIndices;
    private List<ObjectRecords.DataRange> _dataRanges;
    private boolean _skipExpiryCheck;
    private List<ObjectQuery.ObjectQueryFilter> _filterConditions;
    private DirectoryRecords.ObjectParams _objectParams;
    /**
     * Only the queryMds constructor can set this to true; the full constructor always leaves it
     * false.
     */
    private boolean skipOldVersions = false;
    private String zone;

    /**
     * Returns the object owner only when object params exist and carry an owner; otherwise it
     * returns null.
     */
    public final String getOwnerZone()
    {
        return ((_objectParams != null) && _objectParams.hasObjectOwner()) ? _objectParams.getObjectOwner() : null;
    }

    public ObjectQueryTask( 
    		URI cos,
    		DirectoryClient directoryClient,
            URI directoryId,
            List<DirectoryRecords.ObjectId> objectIds,
            boolean getAllSysMd,
            boolean getAllUmd,
            boolean getAllHeadSmd,
            List<ObjectQuery.QueryMd> queryMds,
            List<ObjectQuery.ObjectQueryFilter> filterConditions,
            DirectoryRecords.ObjectParams objectParams,
            String zone, boolean skipOldVersions) {
    	// Splits queryMds into separate key sets for system, user and head metadata by query type.
    	// This form never requests data indices, never passes data ranges and never skips the
    	// expiry check.
    	this( cos, directoryClient, directoryId, objectIds, getAllSysMd,
    			DirectoryRecordsHandler.constructMdKeys(queryMds, ObjectQuery.ObjectQueryType.SYSMD), getAllUmd,
    			DirectoryRecordsHandler.constructMdKeys(queryMds, ObjectQuery.ObjectQueryType.USERMD), getAllHeadSmd,
        				DirectoryRecordsHandler.constructMdKeys(queryMds, ObjectQuery.ObjectQueryType.HEADMD), false, null, false, filterConditions, objectParams, zone);
    	// Set after the delegating call because the full constructor has no parameter for it.
    	this.skipOldVersions = skipOldVersions;
    }

    public ObjectQueryTask( URI cos,
    		DirectoryClient directoryClient,
            URI directoryId,
            List<DirectoryRecords.ObjectId> objectIds,
            boolean getAllSysMd,
            Set<String> sysMdKeys,
            boolean getAllUmd,
            Set<String> umdKeys,
            boolean getAllHeadSmd,
            Set<String> headSmdKeys,
            boolean getDataIndices,
            List<ObjectRecords.DataRange> dataRanges,
            boolean skipExpiryCheck,
            List<ObjectQuery.ObjectQueryFilter> filterConditions,
            DirectoryRecords.ObjectParams objectParams, String zone) {
    	_cos = cos;
    	_directoryClient = directoryClient;
        _directoryId = directoryId;
        _objectIds = objectIds;
        // The string form of the ids is computed once here. Both the original ids and their
        // strings are passed into every request that sendRequest builds.
        _objectIdStrings = DirectoryRecordsHandler.constructObjectIdStringList(objectIds);
        _getAllSysMd = getAllSysMd;
        _sysMdKeys = sysMdKeys;
        _getAllUmd = getAllUmd;
        _umdKeys = umdKeys;
        _getAllHeadSmd = getAllHeadSmd;
        _headSmdKeys = headSmdKeys;
        _getDataIndices = getDataIndices;
        _dataRanges = dataRanges;
        _skipExpiryCheck = skipExpiryCheck;
        _filterConditions = filterConditions;
        _objectParams = objectParams;
        this.zone = zone;
    }

    @Override
    public DirectoryRecords.ObjectQueryResponse sendRequest() throws ObjectControllerException {
        // A new request is built on each call from the stored fields, so repeated sends carry the
        // same query.
        DirectoryRecords.ObjectQueryRequest req = DirectoryRecordsHandler.constructObjectQueryRequest(
                _objectIdStrings,
                _objectIds,
                _getAllSysMd,
                _sysMdKeys,
                _getAllUmd,
                _umdKeys,
                _getAllHeadSmd,
                _headSmdKeys,
                _getDataIndices,
                _dataRanges,
                null,
                _skipExpiryCheck,
                _filterConditions,
                _objectParams, skipOldVersions);
        // The directory id, CoS and zone given at construction decide where the query is sent.
        return _directoryClient.queryObject(req, _directoryId, _cos, zone);
    }

    @Override
    public void checkStatus(DirectoryRecords.ObjectQueryResponse response) throws ObjectControllerException {
        if( response.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS )
        {
        	// The message has no placeholders, so an empty argument array is passed.
        	throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(response.getStatus()), "failed to query object", new String[0]);
        }
    }

}
