// Stand-in for the storage servers of the cluster, seen through their control client: it answers
// a ping (getConfiguration) with the disks and block bins that a settings file gives for the
// server, echoing the ping's sequence number. The file is read again on every ping, so editing it
// drops or adds a disk, changes a disk's state or takes a whole server offline.
//
// Settings (java.util.Properties; a server id holding ':' is written with '\:'). A server's own
// keys start with "<server id>.", a server without own keys takes those starting with "default.":
//   <prefix>.offline           = true: the server does not answer (the ping fails)
//   <prefix>.disks             = comma list of disk ids (each a URI, e.g. disk1)
//   <prefix>.<disk>.state      = UNKNOWN | UP | SUSPECT | DOWN | REMOVED (default UP)
//   <prefix>.<disk>.blockBins  = number of block bins on the disk (default 0)
//   <prefix>.<disk>.blockBinSizeBytes = size of each block bin (default 1073741824)
//   <prefix>.<disk>.errorBlockBins    = comma list of block-bin numbers reported in ERROR
// Block bin i of a disk is named "<disk>-bb<i>"; the disk's size is the sum of its block bins.
package com.emc.storageos.data.sscontrolclient;

import com.emc.storageos.data.protocol.ss.StorageServerMessages.PartitionInfo.BlockBinInfo.BlockBinState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class StorageServerControlClient {
    private static final String DEFAULT_PREFIX = "default";
    private static final long DEFAULT_BLOCK_BIN_SIZE = 1024L * 1024 * 1024;

    private final Path _settingsFile;

    public StorageServerControlClient(String settingsFile) {
        this._settingsFile = Paths.get(settingsFile);
    }

    public Configuration getConfiguration(String ssId, long sequenceNumber) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(_settingsFile)) {
            settings.load(in);
        }
        String prefix = hasKeys(settings, ssId) ? ssId : DEFAULT_PREFIX;
        if (Boolean.parseBoolean(settings.getProperty(prefix + ".offline", "false"))) {
            throw new IOException("Storage server " + ssId + " does not answer");
        }
        List<PartitionInfo> partitions = new ArrayList<>();
        for (String disk : list(settings.getProperty(prefix + ".disks"))) {
            String diskPrefix = prefix + "." + disk;
            PartitionInfo.State state = PartitionInfo.State.valueOf(
                    settings.getProperty(diskPrefix + ".state", PartitionInfo.State.UP.name()).trim());
            int count = Integer.parseInt(settings.getProperty(diskPrefix + ".blockBins", "0").trim());
            long binSize = Long.parseLong(settings.getProperty(diskPrefix + ".blockBinSizeBytes",
                    Long.toString(DEFAULT_BLOCK_BIN_SIZE)).trim());
            Set<String> errorBins = new HashSet<>(list(settings.getProperty(diskPrefix + ".errorBlockBins")));
            List<BlockBinInfo> blockBins = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                blockBins.add(new BlockBinInfo(disk + "-bb" + i, binSize,
                        errorBins.contains(Integer.toString(i)) ? BlockBinState.ERROR : BlockBinState.ONLINE));
            }
            partitions.add(new PartitionInfo(disk, state, binSize * count, blockBins));
        }
        return new Configuration(sequenceNumber, partitions);
    }

    private static boolean hasKeys(Properties settings, String ssId) {
        String prefix = ssId + ".";
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            for (String item : Arrays.asList(value.split(","))) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
