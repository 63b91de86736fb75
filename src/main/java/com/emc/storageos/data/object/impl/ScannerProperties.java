package com.emc.storageos.data.object.impl;

import org.springframework.beans.factory.annotation.Value;

/**
 * Settings of the background operators of the directory tables.
 */
public class ScannerProperties {
    /**
     * Wait between two passes of a task scanner over its task records.
     */
    @Value("#{objectProperties['object.taskScannerIntervalInMillis'] ?: 60000}")
    private long _taskScannerIntervalMillis = 60000;

    public long getTaskScannerIntervalMillis() {
        return _taskScannerIntervalMillis;
    }

    public void setTaskScannerIntervalMillis(long taskScannerIntervalMillis) {
        this._taskScannerIntervalMillis = taskScannerIntervalMillis;
    }
}
