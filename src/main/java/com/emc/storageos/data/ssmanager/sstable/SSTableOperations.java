/*
 * Builds SSTable instances for the directory service. After injection, init packs the shared
 * clients and settings into one DTServiceContext; each createDirectoryTable call then assembles a
 * fresh list of background scanners, builds a new SSTable from that context, the list and
 * SSTableInitializationCallback, and publishes the table to the scanners through a reference they
 * share. Confirm-allocation and block-reallocation scanners are always added, while the two
 * block-consistency scanners depend on BlockConsistencyChecker flags read on each call.
 */
package com.emc.storageos.data.ssmanager.sstable;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.config.ConfigClient;
import com.emc.storageos.data.object.DTServiceContext;
import com.emc.storageos.data.object.DtBgOperatorInterface;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.ChunkGcScanTaskCache;
import com.emc.storageos.data.object.client.ChunkProgressCache;
import com.emc.storageos.data.object.client.WriterUtils;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryService.DirectoryOperationsInterface;
import com.emc.storageos.data.object.directoryclient.AlertsHandler;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.directoryclient.DirectoryClientBase;
import com.emc.storageos.data.object.directoryclient.RmClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.DTProperties;
import com.emc.storageos.data.object.impl.ScannerProperties;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.gc.GcProperties;
import com.emc.storageos.data.object.ipc.objectvarray.client.ObjectVarrayClient;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.zkstore.ZkKVStore;
import com.emc.storageos.data.ssmanager.DtCreationProgressTracker;
import com.emc.storageos.data.ssmanager.SSManagerUtils;
import com.emc.storageos.data.ssmanager.ipc.InterSSManagerCommunicationClient;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateMachinesHolder;
import com.emc.storageos.data.ssmanager.sstable.task.BlockConsistencyChaosScanner;
import com.emc.storageos.data.ssmanager.sstable.task.BlockConsistencyScanner;
import com.emc.storageos.data.ssmanager.sstable.task.BlockReallocationTaskScanner;
import com.emc.storageos.data.ssmanager.sstable.task.ConfirmAllocationTaskScanner;
import com.emc.storageos.data.ssmanager.statistics.SSTableStatistics;
import com.emc.storageos.data.ssmanager.stats.BlockConsistencyChecker;
import com.emc.storageos.data.ssmanager.stats.StatsProperties;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.system.SystemVirtualArrayModule;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class SSTableOperations implements DirectoryOperationsInterface {
	static final private ViprLogger _log = ViprLoggerFactory.getLogger(SSTableOperations.class);
	
	@Autowired private SSManagerUtils _ssManagerUtils;
	@Autowired private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;
	@Autowired private WriterUtils writerUtils;
	@Autowired private DTProperties dtProperties;
	@Autowired private AlertsHandler alertsHandler;
	@Autowired private ChunkClient chunkClient;
	@Autowired private RmClient rmClient;
	@Autowired private CmClient cmClient;
	@Autowired private InterSSManagerCommunicationClient ssm2ssmClient;
	@Autowired private DirectoryKeyHandler directoryKeyHandler;
	@Autowired private ClientProperties clientProperties;
	@Autowired private SSTableInitializationCallback _ssTableInitCallback;
	@Autowired private SSStateMachinesHolder _ssStateMachineHolder;
	@Autowired private ZkKVStore zkstore;
	@Autowired private DirectoryClientBase directoryClientBase;
	@Autowired private DtCreationProgressTracker dtCreationProgressTracker;
	@Autowired private StatsProperties _statsProperties;
	@Autowired private ReallocationProperties _reallocationProperties;
	@Autowired private SystemVirtualArrayModule _sysVAModule;
	@Autowired private GcProperties gcProperties;
	@Autowired private ChunkProgressCache chunkProgressCache;
	@Autowired private SSTableProperties ssTableProperties;
	
	private List<String> _apiServiceIps;

	public void setApiServiceIps(List<String> apiServiceIps) {
		this._apiServiceIps = apiServiceIps;
	}
	
	/**
	 * createDirectoryTable relies on init having run first, since every new SSTable receives this
	 * context.
	 */
	private DTServiceContext dtServiceContext;
	@Autowired private ObjectVarrayClient objectVarrayClient;
	@Autowired private StatisticClient _statisticClient;
	@Autowired private ScannerProperties scannerProperties;
	@Autowired private BlockConsistencyChecker blockConsistencyChecker;
	@Autowired private TaskScheduler taskScheduler;
    @Autowired private ChunkGcScanTaskCache chunkGcScanTaskCache;
    @Autowired private RepGroupObserver repGroupObserver;
    @Autowired private ZoneScanner zoneScanner;
    @Autowired private ConfigClient configClient;
	
	@PostConstruct
	public void init() {
		dtServiceContext = new DTServiceContext(dtProperties, alertsHandler, directoryClientBase,
				zkstore, zoneScanner, chunkClient, rmClient, cmClient, directoryOwnershipRecordMap,
				directoryKeyHandler, clientProperties, gcProperties, writerUtils, chunkProgressCache,
				taskScheduler, chunkGcScanTaskCache, _statisticClient, repGroupObserver, configClient);
	}
	
	/**
	 * The type, level and doInitialization values go straight to the SSTable constructor, and
	 * directoryId also names its statistics. Returns the new SSTable as the directory's actions
	 * interface.
	 */
	public DirectoryActionsInterface createDirectoryTable(URI cos, URI directoryId, int epoch, String type, int level, boolean doInitialization) throws ObjectControllerException {
    	// Rejects a null cos before any scanner or table is built.
    	ArgValidator.checkArgument(cos != null, "vpool");
    	
    	// List order: confirm allocation, block reallocation, then the consistency and chaos
    	// scanners when enabled.
    	List<DtBgOperatorInterface> bgTasks = new LinkedList<>();
    	
    	_log.debug("Creating the SS Table, cos {}, id {}, type {}, level {}, doInit {}", new Object[] {
    	    cos, directoryId, type, level, doInitialization
    	});
    	
    	// the scanners get the table through this reference once it is built
    	AtomicReference<SSTable> sstable = new AtomicReference<>();
    	// The scanners must exist before the SSTable because its constructor takes the task list,
    	// so they receive the reference while it is still empty; reading it before the set below
    	// yields null.
    	bgTasks.add(new ConfirmAllocationTaskScanner(cmClient, sstable));
    	bgTasks.add(new BlockReallocationTaskScanner(ssm2ssmClient, sstable));
    	
    	// The consistency scanners are added only when enabled in BlockConsistencyChecker
    	if (blockConsistencyChecker.getVerificationEnabled()) {
    	    bgTasks.add(new BlockConsistencyScanner(blockConsistencyChecker, sstable));
    	    _log.info("BlockConsistencyScanner enabled");
    	} else {
    	    _log.info("BlockConsistencyScanner disabled");
    	}
    	
    	// Checked separately from the verification flag, so the chaos scanner can be added even
    	// when BlockConsistencyScanner is disabled.
    	if (blockConsistencyChecker.getChaosEnabled()) {
    	    bgTasks.add(new BlockConsistencyChaosScanner(blockConsistencyChecker, sstable));
    	    _log.info("blockConsistencyChaosScanner enabled");
    	} else {
    	    _log.info("blockConsistencyChaosScanner disabled");
    	}
    	
    	// Besides the shared context and scanner list, the table gets the injected
    	// SSTableInitializationCallback as its init callback and a new SSTableStatistics built for
    	// this directory ID.
    	SSTable localSSTable = new SSTable(dtServiceContext, cos, directoryId, _ssTableInitCallback, type, level, bgTasks, doInitialization, _ssStateMachineHolder, _ssManagerUtils, ssTableProperties, _statsProperties, _reallocationProperties, dtCreationProgressTracker, ssm2ssmClient, _sysVAModule, objectVarrayClient, directoryOwnershipRecordMap, _statisticClient, new SSTableStatistics(_statisticClient, directoryId), scannerProperties, taskScheduler);

    	// Make the new table visible to the background tasks.
    	sstable.set(localSSTable);

    	// The reference is set before returning, so the caller never holds a table whose scanners
    	// still see null.
    	return localSSTable; 
    }
}
