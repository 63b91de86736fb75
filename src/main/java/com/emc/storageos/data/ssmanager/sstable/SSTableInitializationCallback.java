/*
 * Runs when a directory table initializes: it finds the owning SSTable, pages through all its SS
 * records to fill the data store cache and start each device, marks the cache initialized, then
 * hands over to the base callback. Commodity devices get a state machine, and file system or NFS
 * export devices are started by URI. A level-2 table with at least one record registers its
 * virtual pool with the DT creation progress tracker. Any exception stops the sequence and reports
 * failure instead of running the base step.
 */
package com.emc.storageos.data.ssmanager.sstable;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.impl.file.directoryTable.InitializationCallbackBase;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.DtCreationProgressTracker;
import com.emc.storageos.data.ssmanager.SSManagerUtils;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateMachinesHolder;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.net.URI;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class SSTableInitializationCallback extends InitializationCallbackBase {
	private static final ViprLogger _log = ViprLoggerFactory.getLogger(SSTableInitializationCallback.class);

	@Autowired
	private SSManagerUtils _ssManagerUtils;
	
	@Autowired
	private DirectoryOwnershipRecordMap _directoryOwnershipRecordMap;
	
	@Autowired
	private DirectoryKeyHandler _directoryKeyHandler;
	
	@Autowired
	private SSStateMachinesHolder _ssStateMachinesHolder;
	
	@Autowired
	private DtCreationProgressTracker dtCreationProgressTracker;
	

	@Override
	public boolean call(DirectoryTableInterface dt, boolean lockRequired) {
		_log.info("Entering SSTableInitializationCallback.call() method for DT {}", dt.getDirectoryId());
		
		try {
			// The table comes from the ownership record, not from dt, and is cast to SSTable; a
			// wrong type throws ClassCastException, which the catch below turns into a false
			// result.
			SSTable localSSTable = (SSTable)_directoryOwnershipRecordMap.getDirectoryOwnershipRecord(dt.getDirectoryId()).getDirectoryTable();
			
			if (triggerDeviceSpecificTasks(localSSTable)) {
				// Only level 2 registers; an empty table or any other level just logs.
				if (dt.getLevel() == 2) {
					_log.info("Adding varray {} to DT creation progress tracker from init callback of DT {}", dt.getCos(), dt.getDirectoryId());
					dtCreationProgressTracker.addVirtualPool(dt.getCos());
				} else {
					_log.info("Not adding varray {} to DT creation progress tracker from init callback of DT {}", dt.getCos(), dt.getDirectoryId());
				}
			} else {
				_log.info("Not adding varray {} to DT creation progress tracker from init callback of DT {}", dt.getCos(), dt.getDirectoryId());
			}			
			 
			_log.info("Setting cache status to initialized for DT {}", dt.getDirectoryId());
			// Reached only after every page has been cached, so readers that check the flag see a
			// complete cache.
			localSSTable.getDataStoreCache().setInitialized(true);
        } catch (Exception e) {
            _log.error("DT {} init failure", dt.getDirectoryId(), e);
            return false;
        }
		
		_log.info("About to enter InitializationCallbackBase.call() method for DT {}", dt.getDirectoryId());
		return super.call(dt, lockRequired);
	}
	
	/**
	 * Pages through all SS records, caching each one. Commodity devices get a state machine, and
	 * file system and NFS export devices are started by URI. Returns true if any record was listed, whatever its
	 * type.
	 */
	private boolean triggerDeviceSpecificTasks(SSTable localSSTable) throws Exception {
		DirectoryTableInterface localDT = localSSTable.getDirectoryTable();
		boolean performedAtLeastOneMigration = false;
		
		// load all data stores
		IndexKey token = null;
		do {
			// A null token asks for the first page; each result carries the token for the next
			// one.
			DirectoryTableListResult listResult = localSSTable.listSSRecords(token);
			for (Map.Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
				SSTableKey key = (SSTableKey)entry.getKey();
				// The device ID comes from the key's sub key, not from the value.
				SchemaKeyRecords.SSTableDeviceEntryKey dataStoreKey = SchemaKeyRecords.SSTableDeviceEntryKey.parseFrom(key.getSSTableRecordKey().getSubKey());
				
				SSTableRecord.SSInfoValue dataStoreInfo = SSTableRecord.SSInfoValue.parseFrom(entry.getValue().serializeToByteString());
				// Cached before the type check, so every record is cached whatever its type; a
				// repeated device ID overwrites the earlier entry.
				localSSTable.getDataStoreCache().add(dataStoreKey.getDeviceId(), dataStoreInfo);
				
				if (dataStoreInfo.getType() == SSTableRecord.DeviceType.COMMODITY) {
					_log.info("Going to start the state machine for ss {}, level {}, DT {}", new Object[] {
							dataStoreKey.getDeviceId(), localDT.getLevel(), localDT.getDirectoryId() });
					
					localSSTable.startStateMachine(dataStoreKey.getDeviceId(), "DT-initialization", false);
				} else if (dataStoreInfo.getType() == SSTableRecord.DeviceType.FILE_SYSTEM
						|| dataStoreInfo.getType() == SSTableRecord.DeviceType.NFS_EXPORT) {
					_log.info("Going to process file ss {}, level {}, DT {}", new Object[] {
							dataStoreKey.getDeviceId(), localDT.getLevel(), localDT.getDirectoryId() });
					
					// The device ID must be valid URI syntax, or URI.create throws
					// IllegalArgumentException, which call() catches as an init failure.
					localSSTable.startFileSystem(URI.create(dataStoreKey.getDeviceId()), dataStoreInfo, "DT-initialization");
				}
				performedAtLeastOneMigration = true;
			}
			
			token = listResult.token;
		} while (token != null);
		
		// False only when the listing returned no records at all, for example an empty first page
		// with a null token.
		return performedAtLeastOneMigration;
	}
}
