package com.emc.storageos.data.object.alerts;

/**
 * Alert types raised by the object services. Each carries the symptom code written into the alert
 * record.
 */
public enum ObjectAlertTypes {
    DISK_FAILURE(1001),
    DISK_SUSPECT(1002),
    NODE_FAILURE(1003),
    NODE_SUSPECT(1004);

    private final int symptomCode;

    ObjectAlertTypes(int symptomCode) {
        this.symptomCode = symptomCode;
    }

    public int SymptomCode() {
        return symptomCode;
    }
}
