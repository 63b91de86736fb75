/*
 * Mutable holder of the entries for a lock listing; the list starts empty, and setLockEntries
 * swaps the reference itself, so passing null makes the getter return null.
 */
package com.emc.storageos.data.object.request.lock;

import java.util.ArrayList;
import java.util.List;

public class LockListResponse {
    public List<LockListEntry> getLockEntries() {
        return _lockEntries;
    }

    public void setLockEntries(List<LockListEntry> lockEntries) {
        this._lockEntries = lockEntries;
    }

    private List<LockListEntry> _lockEntries = new ArrayList<LockListEntry>();
}
