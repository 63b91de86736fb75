// Stand-in for the coordinator's configuration entry, as AlertsHandler builds and reads it.
package com.emc.storageos.coordinator.common.impl;

import com.emc.storageos.coordinator.common.Configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationImpl implements Configuration {

    private String _kind;
    private String _id;
    private final Map<String, String> _config = new HashMap<String, String>();

    public ConfigurationImpl() {
    }

    /**
     * A copy, so an entry read from the coordinator changes there only when it is persisted.
     */
    public ConfigurationImpl(Configuration other) {
        _kind = other.getKind();
        _id = other.getId();
        if (other instanceof ConfigurationImpl) {
            _config.putAll(((ConfigurationImpl) other)._config);
        }
    }

    @Override
    public String getKind() {
        return _kind;
    }

    public void setKind(String kind) {
        _kind = kind;
    }

    @Override
    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    @Override
    public String getConfig(String key) {
        return _config.get(key);
    }

    public void setConfig(String key, String value) {
        _config.put(key, value);
    }

    /**
     * All settings at once, as a stand-in settings file (Spring XML) gives them.
     */
    public void setConfigs(Map<String, String> configs) {
        _config.putAll(configs);
    }
}
