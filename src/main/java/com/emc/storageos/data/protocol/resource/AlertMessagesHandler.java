/*
 * Wraps an alert record, or the id of one to fetch, in the alert resource requests; both fields
 * are required and the class holds no state.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.object.alert.Alert.AlertInfo;

/**
 * Builds the alert resource requests.
 */
public final class AlertMessagesHandler {

    private AlertMessagesHandler() {
    }

    public static AlertMessages.CreateRequest constructCreateRequest(AlertInfo alertInfo) {
        return AlertMessages.CreateRequest.newBuilder().setAlertInfo(alertInfo).build();
    }

    public static AlertMessages.GetRequest constructGetRequest(String alertId) {
        return AlertMessages.GetRequest.newBuilder().setAlertId(alertId).build();
    }
}
