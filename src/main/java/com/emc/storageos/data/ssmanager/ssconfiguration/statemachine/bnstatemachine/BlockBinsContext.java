package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.StateMachineProperties;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.LogFormatter;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.io.IOException;

/**
 * The context for processing blockBins
 */
public class BlockBinsContext {
    private final SSTable _ssTable;
    private final String _ssId;
    private final String _pdId;
    private final int _listChunksSize;
    private final ViprLogger _log;
    private final LogFormatter _fmt;

    /**
     * Create instance of the block bin context
     * 
     * @param ssTable
     *            the base ss table
     * @param ssId
     *            state serving id
     * @param pdId
     *            local PartitionDirectory id
     * @param stateMachineProperties
     *            application properties
     * @param log
     *            logger
     * @param fmt
     *            log formatter
     */
    public BlockBinsContext(SSTable ssTable,
            String ssId, String pdId,
            StateMachineProperties stateMachineProperties,
            ViprLogger log, LogFormatter fmt) {
        this._ssTable = ssTable;
        this._ssId = ssId;
        this._pdId = pdId;
        // The page size is read once here, so every getChunks call through this context lists at
        // most this many chunks, and later property changes are not picked up.
        this._listChunksSize = stateMachineProperties.getListChunksSize();
        this._log = log;
        this._fmt = fmt;
    }

    /**
     * Get block bin record for SS, PD and given block bin
     * 
     * @param bnId
     *            block bin id
     * @return block bin record
     * @throws StateException
     */
    public SSTableRecord.BlockBinInfoValue getRecord(String bnId) throws StateException {
        try {
            // A null result means no record is stored for this bin; processPending relies on this
            // to start a bin straight in its end state.
            return _ssTable.getBNRecord(_ssId, _pdId, bnId);
        } catch (IOException | ObjectControllerException e) {
            // Both storage failure types become a StateException carrying the SS, PD and BN ids,
            // so callers handle a single checked type.
            throw new StateException(String.format("Could not read BN record for SS %s, PD %s, BN %s",
                    _ssId, _pdId, bnId), e);
        }
    }

    /**
     * Update block bin record for SS, PD and given block bin
     * 
     * @param bnId
     *            block bin id
     * @param state
     *            state to update with
     * @param sequenceNumber
     *            sequence number to update with
     * @throws StateException
     */
    public void updateRecord(String bnId, SSTableRecord.BlockBinState state, long sequenceNumber) throws StateException {
        try {
            // The value built here never carries a last notified entry, only state and sequence
            // number.
            SSTableRecord.BlockBinInfoValue value = SSTableRecord.BlockBinInfoValue.newBuilder().setState(state)
                    .setSequenceNumber(sequenceNumber).build();
            _ssTable.putBNRecord(_ssId, _pdId, bnId, value);
        } catch (IOException | ObjectControllerException e) {
            throw new StateException(String.format("Could not update BN record for SS %s, PD %s, BN %s",
                    _ssId, _pdId, bnId), e);
        }
    }

    /**
     * Update block bin record for SS, PD and given block bin with last notification
     * 
     * @param bnId
     *            block bin id
     * @param state
     *            state to update with
     * @param sequenceNumber
     *            sequence number to update with
     * @param lastNotifiedEntry
     *            last notified entry (index key) to update with
     * @throws StateException
     */
    public void updateRecord(String bnId, SSTableRecord.BlockBinState state, long sequenceNumber, IndexKey lastNotifiedEntry)
            throws StateException {
        try {
            SSTableRecord.BlockBinInfoValue.Builder builder = SSTableRecord.BlockBinInfoValue.newBuilder().setState(state)
                    .setSequenceNumber(sequenceNumber);
            // A null entry leaves the field unset. clearToken depends on this to write a record
            // without a resume token.
            if (lastNotifiedEntry != null) {
                builder.setLastNotifiedEntry(lastNotifiedEntry.serializeToByteString()).build();
            }
            _ssTable.putBNRecord(_ssId, _pdId, bnId, builder.build());
        } catch (IOException | ObjectControllerException e) {
            throw new StateException(String.format("Could not update BN record for SS %s, PD %s, BN %s",
                    _ssId, _pdId, bnId), e);
        }
    }

    /**
     * Retrieve next set of chunks starting from supplied token for given block bin
     * 
     * @param bnId
     *            block bin id
     * @param lastNotified
     *            index key to use as token
     * @return the result of getting set of chunks
     * @throws StateException
     */
    public SSTable.GetChunksResult getChunks(String bnId, IndexKey lastNotified) throws StateException {
        try {
            // lastNotified is the resume token for the listing; the page is capped at
            // _listChunksSize.
            return _ssTable.getChunks(_ssId, _pdId, bnId, lastNotified, _listChunksSize);
        } catch (IOException | ObjectControllerException e) {
            throw new StateException(String.format("Could not get chunks for SS %s, PD %s, BN %s",
                    _ssId, _pdId, bnId), e);
        }
    }

    /**
     * Get logger
     * 
     * @return logger
     */
    public ViprLogger getLogger() {
        return _log;
    }

    /**
     * Get log formatter
     * 
     * @return log formatter
     */
    public LogFormatter getLogFormatter() {
        return _fmt;
    }
}
