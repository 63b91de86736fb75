package com.emc.storageos.data.object;

import com.emc.storageos.data.object.impl.ScannerProperties;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

/**
 * A background operator that calls scan() on its own thread, then waits idleMillis() before the
 * next call. A failing scan is logged and the next one runs as usual. idleMillis() is asked again
 * after every scan, so a scanner may change its interval between scans.
 */
public abstract class Scanner implements DtBgOperatorInterface {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(Scanner.class);

    protected ScannerProperties scannerProperties;

    private Thread _thread;
    private volatile boolean _stopped;

    /**
     * Time to wait after a scan before the next one.
     */
    protected abstract long idleMillis();

    /**
     * Name of this scanner in the logs and of its thread. Asked on the scanner's thread only.
     */
    protected abstract String scannerId();

    protected abstract void scan() throws Exception;

    @Override
    public void init(DirectoryTableInterface directoryTable) {
    }

    @Override
    public synchronized void start(ScannerProperties properties) {
        if (_thread != null) {
            return;
        }
        this.scannerProperties = properties;
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runScans();
            }
        }, getClass().getSimpleName());
        _thread.setDaemon(true);
        _thread.start();
    }

    @Override
    public synchronized void stop() {
        _stopped = true;
        if (_thread != null) {
            _thread.interrupt();
        }
    }

    private void runScans() {
        String id = null;
        while (!_stopped) {
            try {
                if (id == null) {
                    id = scannerId();
                    Thread.currentThread().setName(id);
                    _log.info("Scanner {} started", id);
                }
                scan();
            } catch (InterruptedException e) {
                if (_stopped) {
                    break;
                }
                _log.warn("Scan of {} interrupted", id);
            } catch (Throwable t) {
                _log.error("Scan of {} failed", id, t);
            }
            if (_stopped) {
                break;
            }
            try {
                Thread.sleep(Math.max(1, idleMillis()));
            } catch (InterruptedException e) {
                if (_stopped) {
                    break;
                }
            }
        }
        _log.info("Scanner {} stopped", id);
    }
}
