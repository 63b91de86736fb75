// Stand-in for the coordinator's configuration entry: a kind, an id and string settings.
package com.emc.storageos.coordinator.common;

public interface Configuration {

    String getKind();

    String getId();

    String getConfig(String key);
}
