// Stand-in for a value of the cluster's configuration service, as the beans that read settings
// receive it. Spring turns a setting's text into one through the constructor.
package com.emc.storageos.data.config;

public class ConfigValue {
    private final String _value;

    public ConfigValue(String value) {
        _value = value;
    }

    public boolean asBoolean() {
        return Boolean.parseBoolean(_value == null ? null : _value.trim());
    }

    @Override
    public String toString() {
        return _value;
    }
}
