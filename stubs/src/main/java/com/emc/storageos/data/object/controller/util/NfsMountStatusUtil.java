// Stand-in for the cluster registry (kept by the platform's configuration service) in which every
// data node reports whether it can write to the NFS share of a device. The data nodes and their
// reports come from a settings file (java.util.Properties), read again on every call:
//   dataNodes = comma list of the data nodes (addresses)
//   <device name>.<data node> = true | false   (the node can | cannot write to the share)
// A node without a report for the device is left out of the device's entry.
package com.emc.storageos.data.object.controller.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class NfsMountStatusUtil {
    private final Path _settingsFile;

    public NfsMountStatusUtil(String settingsFile) {
        this._settingsFile = Paths.get(settingsFile);
    }

    public List<String> getDataNodeList() {
        return dataNodes(read());
    }

    /**
     * The reports of the data nodes for the device's share, by node.
     */
    public HashMap<String, Boolean> getNodeEntry(String deviceName) {
        Properties settings = read();
        HashMap<String, Boolean> entry = new HashMap<>();
        for (String node : dataNodes(settings)) {
            String report = settings.getProperty(deviceName + "." + node);
            if (report != null) {
                entry.put(node, Boolean.parseBoolean(report.trim()));
            }
        }
        return entry;
    }

    private static List<String> dataNodes(Properties settings) {
        List<String> nodes = new ArrayList<>();
        for (String node : settings.getProperty("dataNodes", "").split(",")) {
            if (!node.trim().isEmpty()) {
                nodes.add(node.trim());
            }
        }
        return nodes;
    }

    private Properties read() {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(_settingsFile)) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }
}
