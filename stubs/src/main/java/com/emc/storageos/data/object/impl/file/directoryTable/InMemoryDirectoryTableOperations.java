// Stand-in for the directory-table engine's table maker: this node's owner of every directory
// table that no other maker is registered for; each table it makes is an InMemoryDirectoryTable.
// With the program's database stand-in (DbClient) wired in, each table keeps its data in a file
// under the database's directory, <dataDir>/directory-tables/, and a table made again is the same
// table with the data it held until its set is deleted; without one, each table is made empty and
// kept in memory.
package com.emc.storageos.data.object.impl.file.directoryTable;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryService.DirectoryOperationsInterface;
import com.emc.storageos.db.client.DbClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

public class InMemoryDirectoryTableOperations implements DirectoryOperationsInterface {

    static final String TABLES_DIR = "directory-tables";

    @Autowired(required = false)
    private DbClient dbClient;

    /**
     * The tables kept in files, by file.
     */
    private final Map<Path, InMemoryDirectoryTable> tables = new ConcurrentHashMap<>();

    @Override
    public DirectoryActionsInterface createDirectoryTable(URI cos, URI directoryId, int epoch, String type, int level,
            boolean doInitialization) {
        final InMemoryDirectoryTable table = dbClient == null ? new InMemoryDirectoryTable(cos, directoryId, level)
                : tables.computeIfAbsent(file(directoryId, level), f -> new InMemoryDirectoryTable(cos, directoryId, level, f));
        return new DirectoryActionsInterface() {
            @Override
            public DirectoryTableInterface getDirectoryTable() {
                return table;
            }

            @Override
            public void shutDown() {
            }
        };
    }

    @Override
    public void deleteDirectoryTable(URI directoryId, int level) {
        if (dbClient != null) {
            Path f = file(directoryId, level);
            tables.remove(f);
            try {
                Files.deleteIfExists(f);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot delete directory table " + directoryId + " at " + f, e);
            }
        }
    }

    private Path file(URI directoryId, int level) {
        return Paths.get(dbClient.getDataDir(), TABLES_DIR,
                URLEncoder.encode(directoryId.toString(), StandardCharsets.UTF_8) + "." + level + ".log");
    }
}
