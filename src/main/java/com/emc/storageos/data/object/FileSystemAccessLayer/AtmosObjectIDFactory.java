package com.emc.storageos.data.object.FileSystemAccessLayer;

import com.emc.storageos.data.object.utils.FormatUtil;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.services.util.NetworkUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An object ID is a hexadecimal string built as:
 * <p/>
 * Domain ID + Container ID + File ID
 * <p/>
 * 1. Domain ID is a constant with value 0x5ca1ab1e.
 * 2. Container ID is the host IP followed by the timestamp taken when the factory is created.
 * 3. File ID is a strictly increasing timestamp taken for each new object.
 */
public class AtmosObjectIDFactory implements ObjectUUIDFactory {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(AtmosObjectIDFactory.class);
    public static final int ATMOS_OBJECT_LENGTH = 44;
    private String _domainID = "5ca1ab1e";
    private String _containerID;
    private String _objectIDPrefix;
    private long _lastTimeStamp = 0;

    /**
     * Created eagerly when the class loads, so a failed IP lookup in the constructor makes the
     * class itself fail to initialise.
     */
    private static AtmosObjectIDFactory _instance = new AtmosObjectIDFactory();

    public static AtmosObjectIDFactory getInstance() {
        return _instance;
    }

    private AtmosObjectIDFactory() {
        byte[] ip = null;
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("linux") > -1) {
            ip = NetworkUtility.queryIpFromNetworkInterface();
        } else {
            try {
                ip = InetAddress.getLocalHost().getAddress();
            } catch (UnknownHostException e) {
            }
        }

        // The IP is null when the lookup fails or the host is unknown; the factory refuses to
        // build without it.
        if (ip == null){
            _log.error("cannot get ip, os is {}", os);
            throw new RuntimeException("cannot get the ip");
        }

        String hostID = FormatUtil.convertBytesToHexString(ip);
        long curTime = System.nanoTime();
        String timeStamp = FormatUtil.convertLongToHexString(curTime);
        // The container ID is fixed for the factory's life, so all IDs share one prefix and only
        // the file ID differs.
        _containerID = hostID + timeStamp.substring(2);

        _objectIDPrefix = _domainID + _containerID;
        _log.info("objectID prefix is set to {}", _objectIDPrefix);
    }

    @Override
    public String allocateNewObjectID() {
        String fileID = getUniqueFileID();
        String oid = _objectIDPrefix + fileID;
        return oid;
    }

    /**
     * get the file ID based on timestamp
     */
    private synchronized String getUniqueFileID() {
        // Synchronized so concurrent callers cannot read and update _lastTimeStamp interleaved.
        long curTime = System.nanoTime();
        if (curTime > _lastTimeStamp) {
            _lastTimeStamp = curTime;
        } else {
            _lastTimeStamp++;
            curTime = _lastTimeStamp;
        }
        String timeStr = FormatUtil.convertLongToHexString(curTime);
        return timeStr.substring(2);
    }
}
