/*
 * Pages through chunks from a ChunksLister and hands each page to a ChunksNotificationsSender.
 * After each page the sender reports as sent, it saves the page's token. The loop ends with true
 * when the lister returns a null token, after clearing the token. It ends with false when
 * interrupt, called from another thread, clears the running flag.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.SortedMap;

public class ChunksListingNotifier {
    private final ChunksNotificationsSender _notifier;
    private final ViprLogger _log;
    private final LogFormatter _fmt;
    /**
     * Both flags are volatile so that interrupt, run on another thread, is seen by the loop in
     * performNotifications.
     */
    private volatile boolean _running = false;
    private volatile String _currentName;

    public ChunksListingNotifier(final ChunksNotificationsSender notifier, final ViprLogger log, final LogFormatter formatter) {
        _notifier = notifier;
        _log = log;
        _fmt = formatter;
    }

    public boolean performNotifications(final ChunksLister lister, final String name, final Long sequenceNum) throws StateException {
        try {
            this._running = true;
            this._currentName = name;

            _log.info(_fmt.fmt("%s starts notifications", this._currentName));
            while (this._running) {
                final SSTable.GetChunksResult result = lister.getChunks();
                // A null token marks the end of the listing.
                if (result.token == null) {
                    // No more chunks, clear token and exit
                    _log.info(_fmt.fmt("%s notifications complete", this._currentName));
                    lister.clearToken();
                    return true;
                }
                try {
                    // When the sender returns false, the token is left unsaved and the loop lists
                    // again.
                    if (_notifier.sendNotifications(result.entryList, sequenceNum)) {
                        // Successfully notified - save token
                        lister.saveToken(result.token);
                    }
                } catch (InterruptedException ex) {
                    throw new StateException("Interrupted while sending notifications for " + this._currentName, ex);
                } catch (Exception ex) {
                    throw new StateException(ex);
                }
            }
            _log.info(_fmt.fmt("%s notifications were interrupted", this._currentName));
            return false;
        } finally {
            // Reset on every exit, including exceptions, so a later interrupt call does nothing.
            _running = false;
        }
    }

    public void interrupt(final String reason) {
        // Acts only while a run is in progress; calling it before performNotifications starts has
        // no effect.
        if (this._running) {
            _log.info(_fmt.fmt("%s interrupt: %s", this._currentName, reason));
            this._running = false;
            _notifier.interrupt();
        }
    }

    /**
     * Delivers one page of entries tagged with a sequence number; true means the page was sent.
     */
    public interface ChunksNotificationsSender {
        boolean sendNotifications(SortedMap<SSTableKey, IndexValue> entryList, long sequenceNumber)
                throws InvalidProtocolBufferException, ObjectControllerException, InterruptedException;

        void interrupt();
    }

    /**
     * Supplies pages of chunks and keeps the position reached, through saveToken and clearToken.
     */
    public interface ChunksLister {
        SSTable.GetChunksResult getChunks() throws StateException;

        void saveToken(IndexKey key) throws StateException;

        void clearToken() throws StateException;
    }
}
