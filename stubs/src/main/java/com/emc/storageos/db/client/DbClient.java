// Stand-in for the cluster database client. Records are kept in files, one per record, under a
// directory named by the bean property "dataDir" or else the system property "storageos.db.dir"
// (default "data/db", relative to the working directory), so that what one program writes
// (ExportUtility) is there for a later run of another (the file service).
// Layout: <dataDir>/<record class simple name>/<URL-encoded id>.rec, each a serialized record.
package com.emc.storageos.db.client;

import com.emc.storageos.db.client.model.DataObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbClient {

    private static final Logger _log = LoggerFactory.getLogger(DbClient.class);

    public static final String DATA_DIR_PROPERTY = "storageos.db.dir";
    public static final String DEFAULT_DATA_DIR = "data/db";

    private static final String SUFFIX = ".rec";
    /** Longer encoded ids are stored under the SHA-256 of the id instead. */
    private static final int MAX_NAME_LENGTH = 200;

    private String _dataDir = System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR);

    public void setDataDir(String dataDir) {
        _dataDir = dataDir;
    }

    /**
     * The directory of the records; the other stand-ins of a program keep their files under it too.
     */
    public String getDataDir() {
        return _dataDir;
    }

    public synchronized void start() {
        try {
            Files.createDirectories(root());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create database directory " + root(), e);
        }
        _log.info("Database records kept under {}", root().toAbsolutePath());
    }

    public synchronized void stop() {
        _log.info("Database client stopped");
    }

    public synchronized void persistObject(DataObject object) {
        Path file = fileFor(object.getClass(), object.getId());
        try {
            Files.createDirectories(file.getParent());
            // Written beside the target and moved over it, so a reader never sees half a record.
            Path tmp = Files.createTempFile(file.getParent(), "tmp", null);
            try (OutputStream os = Files.newOutputStream(tmp); ObjectOutputStream out = new ObjectOutputStream(os)) {
                out.writeObject(object);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot persist " + object.getClass().getSimpleName() + " " + object.getId(), e);
        }
    }

    public synchronized void removeObject(DataObject object) {
        try {
            Files.deleteIfExists(fileFor(object.getClass(), object.getId()));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot remove " + object.getClass().getSimpleName() + " " + object.getId(), e);
        }
    }

    /**
     * Null when no record of this type has the id.
     */
    public synchronized <T extends DataObject> T queryObject(Class<T> type, URI id) {
        return read(type, fileFor(type, id));
    }

    /**
     * Ids with no record are skipped.
     */
    public synchronized <T extends DataObject> List<T> queryObject(Class<T> type, List<URI> ids) {
        List<T> objects = new ArrayList<T>();
        for (URI id : ids) {
            T object = queryObject(type, id);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    public synchronized <T extends DataObject> List<URI> queryByType(Class<T> type) {
        List<URI> ids = new ArrayList<URI>();
        Path dir = root().resolve(type.getSimpleName());
        if (!Files.isDirectory(dir)) {
            return ids;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*" + SUFFIX)) {
            for (Path file : files) {
                T object = read(type, file);
                if (object != null) {
                    ids.add(object.getId());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + dir, e);
        }
        return ids;
    }

    private Path root() {
        return Paths.get(_dataDir);
    }

    private Path fileFor(Class<?> type, URI id) {
        String name = URLEncoder.encode(id.toString(), StandardCharsets.UTF_8);
        if (name.length() > MAX_NAME_LENGTH) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                name = Hex.encodeHexString(md.digest(id.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return root().resolve(type.getSimpleName()).resolve(name + SUFFIX);
    }

    private <T extends DataObject> T read(Class<T> type, Path file) {
        try (InputStream is = Files.newInputStream(file); ObjectInputStream in = new ObjectInputStream(is)) {
            return type.cast(in.readObject());
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown record class in " + file, e);
        }
    }
}
