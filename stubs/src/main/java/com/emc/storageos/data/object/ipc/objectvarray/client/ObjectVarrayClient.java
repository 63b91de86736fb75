// Stand-in for the client of the cluster's virtual-array registry (kept by the management
// service), in memory. The virtual arrays that exist at start are the bean property "virtualArrays"
// (their ids), each without a status yet, as the management service creates them.
//
// What a person sets on the management side while the program runs comes from the settings file of
// bean property "settingsFile" (java.util.Properties; ':' in a varray id is written '\:'), read again
// on every call:
//   <varray id>.status  = INITIALIZING | INITIALIZED | DELETIONPh1 | DELETIONPh2 | DELETIONPh3 | DELETIONPh4
//   <varray id>.devices = comma list of the ids of the varray's devices that are deleted with it
// A varray's settings are taken when they differ from those read before; the record then goes on
// as the manager changes it (put), until its settings in the file change again.
package com.emc.storageos.data.object.ipc.objectvarray.client;

import com.emc.storageos.data.object.hostingdevice.HostingDevice.HostingDeviceInfo;
import com.emc.storageos.data.object.objectvarray.ObjectVarray.ObjectVirtualArray;
import com.emc.storageos.data.object.objectvarray.ObjectVarray.VArrayStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;

public class ObjectVarrayClient {
    private static final String STATUS = ".status";
    private static final String DEVICES = ".devices";

    private final Map<String, ObjectVirtualArray> _vArrays = new ConcurrentSkipListMap<>();
    private Path _settingsFile;
    private final Map<String, String> _settingsRead = new HashMap<>();

    public void setVirtualArrays(List<String> vArrayIds) {
        for (String id : vArrayIds) {
            _vArrays.putIfAbsent(id, ObjectVirtualArray.newBuilder().setId(id).build());
        }
    }

    public void setSettingsFile(String settingsFile) {
        this._settingsFile = Paths.get(settingsFile);
    }

    /**
     * Null when no such virtual array exists.
     */
    public ObjectVirtualArray get(String vArrayId) {
        readSettings();
        return _vArrays.get(vArrayId);
    }

    public void put(String vArrayId, ObjectVirtualArray vArray) {
        _vArrays.put(vArrayId, vArray);
    }

    public List<ObjectVirtualArray> list() {
        readSettings();
        return new ArrayList<>(_vArrays.values());
    }

    /**
     * Takes the status and the devices to delete of each varray whose settings changed in the file.
     */
    private synchronized void readSettings() {
        if (_settingsFile == null || !Files.exists(_settingsFile)) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(_settingsFile)) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + _settingsFile, e);
        }
        for (String name : settings.stringPropertyNames()) {
            if (!name.endsWith(STATUS)) {
                continue;
            }
            String id = name.substring(0, name.length() - STATUS.length());
            String status = settings.getProperty(name).trim();
            String devices = settings.getProperty(id + DEVICES, "").trim();
            String set = status + "\n" + devices;
            if (Objects.equals(set, _settingsRead.put(id, set))) {
                continue;
            }
            ObjectVirtualArray current = _vArrays.get(id);
            ObjectVirtualArray.Builder vArray = current == null ? ObjectVirtualArray.newBuilder().setId(id)
                    : current.toBuilder();
            vArray.setStatus(VArrayStatus.valueOf(status)).clearDeviceInfo();
            for (String device : devices.split(",")) {
                if (!device.trim().isEmpty()) {
                    vArray.addDeviceInfo(HostingDeviceInfo.newBuilder().setDeviceId(device.trim()));
                }
            }
            _vArrays.put(id, vArray.build());
        }
    }
}
