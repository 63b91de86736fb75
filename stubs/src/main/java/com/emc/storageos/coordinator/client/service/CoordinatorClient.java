// Stand-in for the coordinator client (the cluster's service registry and configuration store),
// for a cluster of one node, in memory. The services it locates are given as the bean property
// "services", the configurations it starts with as "configurations" (e.g. the local zone id);
// configurations persisted here are read back until the process ends.
package com.emc.storageos.coordinator.client.service;

import com.emc.storageos.coordinator.common.Configuration;
import com.emc.storageos.coordinator.common.Service;
import com.emc.storageos.coordinator.common.impl.ConfigurationImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoordinatorClient {

    private final List<Service> _services = new CopyOnWriteArrayList<Service>();

    private final Map<String, ConfigurationImpl> _configurations = new ConcurrentHashMap<String, ConfigurationImpl>();

    public void setServices(List<Service> services) {
        _services.clear();
        _services.addAll(services);
    }

    public void setConfigurations(List<Configuration> configurations) {
        persistServiceConfiguration(configurations.toArray(new Configuration[0]));
    }

    /**
     * The services registered under this name and version. The tag and endpoint key narrow
     * nothing here: a one-node cluster has one endpoint per service.
     */
    public List<Service> locateAllServices(String name, String version, String tag, String endpointKey) {
        List<Service> found = new ArrayList<Service>();
        for (Service service : _services) {
            if (name.equals(service.getName()) && (version == null || version.equals(service.getVersion()))) {
                found.add(service);
            }
        }
        return found;
    }

    /**
     * Null when nothing was persisted under this kind and id.
     */
    public Configuration queryConfiguration(String kind, String id) {
        ConfigurationImpl config = _configurations.get(key(kind, id));
        return config == null ? null : new ConfigurationImpl(config);
    }

    public void persistServiceConfiguration(Configuration... configs) {
        for (Configuration config : configs) {
            _configurations.put(key(config.getKind(), config.getId()), new ConfigurationImpl(config));
        }
    }

    private static String key(String kind, String id) {
        return kind + "/" + id;
    }
}
