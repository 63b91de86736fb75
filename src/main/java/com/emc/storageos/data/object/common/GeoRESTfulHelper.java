/*
 * Collects the static plumbing for geo replication between zones over HTTP: building target URLs,
 * turning request headers into parameter objects, opening wrapped connections and retrying with
 * exponential backoff. Headers arrive either on a servlet request or as a length-prefixed protobuf
 * GeoHeaders message, and both routes fill the same GeoRestParam or UnsealedGeoRestParam fields,
 * leaving -1, null or false where a header is absent. Outgoing calls go through
 * establishConnection, which looks up the zone's data address, builds the URL, gets a connection
 * wrapped by getConnection, and runs connect on the caller's executor under a timeout. Failed
 * attempts go to an ExpBackoff subclass, whose retry count lives in the instance, so each
 * operation needs a fresh backoff object.
 */
package com.emc.storageos.data.object.common;

import com.emc.storageos.data.object.buffer.BufferManager;
import com.emc.storageos.data.object.exception.DataUnavailableException;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.ByteUtils;
import com.emc.storageos.data.object.utils.EncryptedHttpURLConnection;
import com.emc.storageos.data.object.utils.LimitingInputStream;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneScannerInterface;
import com.emc.storageos.data.protocol.geo.GeoReceiverMessages.GeoHeader;
import com.emc.storageos.data.protocol.geo.GeoReceiverMessages.GeoHeaders;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

public class GeoRESTfulHelper {

    private static final ViprLogger log = ViprLoggerFactory.getLogger(GeoRESTfulHelper.class);

    /**
     * Separator used between URI paths.
     */
    public static final String URI_SEPARATOR = "/";

    // dataSend exponential backoff parameters
    private static final int DATA_SEND_MAX_RETRIES = 3;
    /**
     * With the doubling in ExpBackoff.tryBackoff, three retries at a 2000 ms base wait 4000, 8000
     * and 16000 ms.
     */
    private static final long DATA_SEND_RETRY_INTERVAL_MSECS = 2000; // 2secs

    // connect exponential backoff parameters
    private static final int HTTP_CONNECT_MAX_RETRIES = 3;
    /**
     * Same schedule as data send: 4000, 8000 and 16000 ms, after which ConnectionBackOff makes
     * establishConnection throw.
     */
    private static final int HTTP_CONNECT_RETRY_INTERVAL_MSECS = 2000; // 2secs

    // Client CM exponential backoff parameters
    private static final int CLIENT_CM_MAX_RETRIES = 5;
    /**
     * Five retries at a 2000 ms base wait 4, 8, 16, 32 and 64 seconds, about two minutes in total.
     */
    private static final int CLIENT_CM_RETRY_INTERVAL_MSECS = 2000; // 2secs

    // commitData exponential backoff parameters
    private static final int DATA_COMMIT_MAX_RETRIES = 1; // only one retry
    /**
     * A single retry, which waits 4000 ms because the first retry already doubles the base.
     */
    private static final long DATA_COMMIT_RETRY_INTERVAL_MSECS = 2000; // 2secs

    /**
     * Per-attempt limit on the connect step in establishConnection; with three connect retries the
     * worst case is 4 × 15 s plus 28 s of backoff, about 88 seconds.
     */
    private static final int CONNECTION_TIMEOUT_SECS = 15;

    public static String constructTargetURL(Pair<String, Integer> ipPortPair,
            String relativeURI, String id) {
        return constructTargetURL(ipPortPair, relativeURI) + URI_SEPARATOR + id;
    }

    /**
     * Always uses plain http; a relativeURI that starts with a slash would give a double slash
     * after the port.
     */
    public static String constructTargetURL(Pair<String, Integer> ipPortPair,
            String relativeURI) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("http://").append(ipPortPair.getLeft()).append(":")
                .append(ipPortPair.getRight()).append(URI_SEPARATOR).append(relativeURI);
        return urlBuilder.toString();
    }

    /**
     * Holds parsed geo request headers; -1, null and false mean the header was absent, matching
     * the defaults the parsers return.
     */
    public static class GeoRestParam {
        public String primaryZone = null;
        public String secondaryZone = null;
        public URI repGroup = null;
        public int chunkLength = -1;
        public int chunkDataType = -1;
        public boolean hasChunkChecksum = false;
        public String originalPrimaryZone = null;
        public String sourceIpAddress = null; // originating client IP
        public boolean isReadForDecode = false;
    }

    /**
     * Like GeoRestParam but with offset, length, seal length and progress version; chunkCapacity
     * is filled only by the GeoHeaders parser.
     */
    public static class UnsealedGeoRestParam {
        public String primaryZone = null;
        public String secondaryZone = null;
        public String originalPrimaryZone = null;
        public URI repGroup = null;
        public int chunkDataType = -1;
        public int progressVersion = -1;
        public int geoDataOffset = -1;
        public int geoDataLength = -1;
        public int geoSealLength = -1;
        public int chunkCapacity = -1;
        public boolean hasChunkChecksum = false;
        public String sourceIpAddress = null; // originating client IP
    }

    /**
     * Each header is optional, but a present header that isn't a valid number or URI makes
     * Integer.valueOf or URI.create throw instead of keeping the default. Unlike the GeoHeaders
     * variant, hasChunkChecksum and originalPrimaryZone are not read here.
     */
    public static GeoRestParam parseGeoRequest(HttpServletRequest request) {
        GeoRestParam param = new GeoRestParam();
        param.primaryZone = request.getHeader("x-emc-primaryzone");
        param.secondaryZone = request.getHeader("x-emc-secondaryzone");
        String repGroupStr = request.getHeader("x-emc-replication-group");
        if (repGroupStr != null) {
            param.repGroup = URI.create(repGroupStr);
        }
        String chunkLengthStr = request.getHeader("x-emc-chunklength");
        if (chunkLengthStr != null) {
            param.chunkLength = Integer.valueOf(chunkLengthStr);
        }
        String chunkDataTypeStr = request.getHeader("x-emc-chunk-datatype");
        if (chunkDataTypeStr != null) {
            param.chunkDataType = Integer.valueOf(chunkDataTypeStr);
        }
        // The forwarded header, when present, is taken whole, so a proxy chain's comma-separated
        // list ends up in sourceIpAddress as is; only without it is the socket peer address used.
        param.sourceIpAddress = request.getHeader("X-FORWARDED-FOR");
        if (param.sourceIpAddress == null) {
            param.sourceIpAddress = request.getRemoteAddr();
        }
        String isReadForDecodeStr = request.getHeader("x-emc-is-read-for-decode");
        if (isReadForDecodeStr != null) {
            param.isReadForDecode = Boolean.valueOf(isReadForDecodeStr);
        }
        return param;
    }

    /**
     * Same parsing rules as parseGeoRequest: absent headers keep their defaults, malformed numbers
     * throw NumberFormatException; x-emc-chunklength maps to geoDataLength here, not to a chunk
     * length field.
     */
    public static UnsealedGeoRestParam parseUnsealedGeoRequest(HttpServletRequest request) {
        UnsealedGeoRestParam param = new UnsealedGeoRestParam();
        param.primaryZone = request.getHeader("x-emc-primaryzone");
        param.secondaryZone = request.getHeader("x-emc-secondaryzone");
        param.originalPrimaryZone = request.getHeader("x-emc-originalprimaryzone");
        String repGroupStr = request.getHeader("x-emc-replication-group");
        if (repGroupStr != null) {
            param.repGroup = URI.create(repGroupStr);
        }
        String chunkDataTypeStr = request.getHeader("x-emc-chunk-datatype");
        if (chunkDataTypeStr != null) {
            param.chunkDataType = Integer.valueOf(chunkDataTypeStr);
        }
        String chunkOffsetStr = request.getHeader("x-emc-chunkoffset");
        if (chunkOffsetStr != null) {
            param.geoDataOffset = Integer.valueOf(chunkOffsetStr);
        }
        String chunkLengthStr = request.getHeader("x-emc-chunklength");
        if (chunkLengthStr != null) {
            param.geoDataLength = Integer.valueOf(chunkLengthStr);
        }
        String chunkSealLengthStr = request.getHeader("x-emc-chunkseallength");
        if (chunkSealLengthStr != null) {
            param.geoSealLength = Integer.valueOf(chunkSealLengthStr);
        }
        String progressVersionStr = request.getHeader("x-emc-geoprogressversion");
        if (progressVersionStr != null) {
            param.progressVersion = Integer.valueOf(progressVersionStr);
        }
        String hasChunkChecksumStr = request.getHeader("x-emc-has-chunk-checksum");
        if (hasChunkChecksumStr != null) {
            param.hasChunkChecksum = Boolean.valueOf(hasChunkChecksumStr);
        }
        param.sourceIpAddress = request.getHeader("X-FORWARDED-FOR");
        if (param.sourceIpAddress == null) {
            param.sourceIpAddress = request.getRemoteAddr();
        }
        return param;
    }

    /**
     * Reads the same header names from a protobuf message through the typed getters;
     * sourceIpAddress and isReadForDecode are not set and keep their defaults.
     */
    public static GeoRestParam parseGeoRequest(GeoHeaders headers) {
        GeoRestParam param = new GeoRestParam();
        param.primaryZone = getHeader(headers, "x-emc-primaryzone");
        param.secondaryZone = getHeader(headers, "x-emc-secondaryzone");
        param.repGroup = getURIHeader(headers, "x-emc-replication-group");
        param.chunkLength = getIntHeader(headers, "x-emc-chunklength");
        param.chunkDataType = getIntHeader(headers, "x-emc-chunk-datatype");
        param.hasChunkChecksum = getBooleanHeader(headers, "x-emc-has-chunk-checksum");
        param.originalPrimaryZone = getHeader(headers, "x-emc-originalprimaryzone");
        return param;
    }

    /**
     * Also reads x-emc-chunk-capacity, which the servlet variant does not.
     */
    public static UnsealedGeoRestParam parseUnsealedGeoRequest(GeoHeaders headers) {
        UnsealedGeoRestParam param = new UnsealedGeoRestParam();
        param.primaryZone = getHeader(headers, "x-emc-primaryzone");
        param.secondaryZone = getHeader(headers, "x-emc-secondaryzone");
        param.repGroup = getURIHeader(headers, "x-emc-replication-group");
        param.chunkDataType = getIntHeader(headers, "x-emc-chunk-datatype");
        param.geoDataOffset = getIntHeader(headers, "x-emc-chunkoffset");
        param.geoDataLength = getIntHeader(headers, "x-emc-chunklength");
        param.geoSealLength = getIntHeader(headers, "x-emc-chunkseallength");
        param.hasChunkChecksum = getBooleanHeader(headers, "x-emc-has-chunk-checksum");
        param.progressVersion = getIntHeader(headers, "x-emc-geoprogressversion");
        param.originalPrimaryZone = getHeader(headers, "x-emc-originalprimaryzone");
        param.chunkCapacity = getIntHeader(headers, "x-emc-chunk-capacity");
        return param;
    }

    /**
     * The stream must be positioned at the length prefix, and the caller reads any body from the
     * same stream only after this returns; the parse is bounded to sz bytes through
     * LimitingInputStream because protobuf parseFrom otherwise reads to the end of its input.
     */
    public static GeoHeaders parseGeoHeadersFrom(InputStream inputStream) throws IOException {
        int sz = ByteUtils.getInt(inputStream);
        CodedInputStream codedInputStream = CodedInputStream
                .newInstance(new LimitingInputStream(inputStream, sz));
        return GeoHeaders.parseFrom(codedInputStream);
    }

    /**
     * Linear scan with a case-insensitive key match; the first matching entry decides the result,
     * so a matching entry without a value returns null even if a later duplicate has one.
     */
    public static String getHeader(GeoHeaders geoHeaders, String key) {
        for (GeoHeader header : geoHeaders.getHeadersList()) {
            if (key.compareToIgnoreCase(header.getKey()) == 0) {
                if (header.hasValue()) {
                    return header.getValue();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A missing header gives -1, so a header whose value is literally "-1" can't be told apart
     * from an absent one; non-numeric text throws NumberFormatException.
     */
    public static int getIntHeader(GeoHeaders geoHeaders, String key) {
        String s = getHeader(geoHeaders, key);
        if (s == null) {
            return -1;
        }
        return Integer.valueOf(s);
    }

    /**
     * Boolean.valueOf returns true only for "true" in any case; every other value, or a missing
     * header, gives false.
     */
    public static boolean getBooleanHeader(GeoHeaders geoHeaders, String key) {
        String s = getHeader(geoHeaders, key);
        if (s == null) {
            return false;
        }
        return Boolean.valueOf(s);
    }

    /**
     * URI.create throws IllegalArgumentException on malformed text rather than returning null.
     */
    public static URI getURIHeader(GeoHeaders geoHeaders, String key) {
        String s = getHeader(geoHeaders, key);
        if (s == null) {
            return null;
        }
        return URI.create(s);
    }

    /**
     * Appends and never replaces, so adding a key twice leaves two entries and getHeader will see
     * only the first.
     */
    public static void addHeader(GeoHeaders.Builder builder, String key, String value) {
        builder.addHeaders(GeoHeader.newBuilder().setKey(key).setValue(value));
    }

    /**
     * Uses the command address, not the data address, and turns a null lookup into an
     * ERROR_TIMEOUT exception, since a missing entry means zone discovery hasn't finished.
     */
    public static Pair<String, Integer> ipForZone(ZoneScannerInterface zoneScanner, String zone)
            throws ObjectControllerException {
        Pair<String, Integer> ipForZone = ipForZone(zoneScanner, zone, false);
        if (ipForZone == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_TIMEOUT,
                    "zone information not discovered yet");
        }
        return ipForZone;
    }

    /**
     * Unlike the two-argument form, this passes a null lookup result straight back to the caller.
     */
    public static Pair<String, Integer> ipForZone(ZoneScannerInterface zoneScanner, String zone,
            boolean data) throws ObjectControllerException {
        if (data) {
            return zoneScanner.getDataIp(zone);
        } else {
            return zoneScanner.getCmdIp(zone);
        }
    }

    public static Pair<String, String> secretKeyForZone(ZoneScanner zoneScanner,
            String destinationZone) throws ObjectControllerException {
        return zoneScanner.getZoneSecretKey(destinationZone);
    }

    /**
     * Looks up the destination zone's key pair, then delegates to the overload below.
     */
    public static HttpURLConnection getConnection(String url, String method,
            String destinationZone, ZoneScannerInterface zoneScanner, BufferManager bufferManager)
                    throws ObjectControllerException, IOException {
        Pair<String, String> secretKey = zoneScanner.getZoneSecretKey(destinationZone);
        return getConnection(url, method, secretKey, bufferManager);
    }

    /**
     * Opens the raw connection and hands it to EncryptedHttpURLConnection; the method and headers
     * are then set on the wrapper, so callers should use only the returned object.
     */
    public static HttpURLConnection getConnection(String url, String method,
            Pair<String, String> zoneSecretKey, BufferManager bufferManager)
                    throws IOException, ObjectControllerException {

        HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
        HttpURLConnection encryptedHttpConnection = new EncryptedHttpURLConnection(httpConnection,
                zoneSecretKey, bufferManager);

        // DELETE is sent as a POST carrying x-http-method-override, so the receiver must honor
        // that header to see a delete.
        if (method.compareTo("DELETE") == 0) {
            encryptedHttpConnection.setRequestMethod("POST");
            encryptedHttpConnection.setRequestProperty("x-http-method-override",
                    "DELETE");
        } else {
            encryptedHttpConnection.setRequestMethod(method);
        }

        encryptedHttpConnection.setRequestProperty("Content-Type",
                "application/octet-stream");
        return encryptedHttpConnection;
    }

    /**
     * Loops until connect succeeds or the backoff throws; each pass looks up the zone's data
     * address again, so an address marked unreachable can be replaced on the next try.
     */
    public static HttpURLConnection establishConnection(ZoneScanner zoneScanner, String resource,
            String id, String targetZone, ExecutorService executor, String jobId,
            Pair<String, String> zoneSecretKey, int chunkLength, BufferManager bufferManager)
                    throws ObjectControllerException {

        // New backoff per call, so the retry count starts at zero for each connection attempt.
        ExpBackoff backoff = new ConnectionBackOff();

        while (true) {

            // Outside the try, so a lookup failure propagates directly and is never retried; a
            // null address instead fails in constructTargetURL and lands in the generic catch,
            // where ConnectionBackOff rejects it.
            Pair<String, Integer> address = ipForZone(zoneScanner, targetZone, true);

            try {
                String targetURL = constructTargetURL(address, resource, id);
                HttpURLConnection httpConnection = getConnection(targetURL, "POST",
                        zoneSecretKey, bufferManager);

                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                // Must be set before connect; a negative chunkLength leaves HttpURLConnection
                // buffering the whole body to compute Content-Length.
                if (chunkLength >= 0) {
                    httpConnection.setChunkedStreamingMode(chunkLength);
                }
                log.debug("jobId {} connecting..", jobId);
                // Connect runs on the executor so the caller can bound the wait; the Boolean
                // result is ignored and only completion or failure matters.
                Future<Boolean> connectFuture = executor.submit(new ConnectionTask(httpConnection));
                try {
                    connectFuture.get(CONNECTION_TIMEOUT_SECS, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    // On timeout or failure the task is interrupted and the connection dropped
                    // before rethrowing, so an abandoned attempt holds no socket.
                    connectFuture.cancel(true);
                    httpConnection.disconnect();
                    throw e;
                }
                log.debug("jobId {} connected", jobId);
                log.info("connected to URL {}", targetURL);
                return httpConnection;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERRUPTED, e,
                        "interrupted");
            } catch (IOException e) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_GEO_SEND_FAILED, e,
                        "GeoRESTfulHelper.getConnection");
            } catch (Exception e) {
                // A connect refusal surfaces from the future as an ExecutionException wrapping
                // ConnectException; the address is reported unreachable before the backoff decides
                // whether to retry.
                if (e instanceof ExecutionException && e.getCause() != null
                        && (e.getCause() instanceof ConnectException)) {
                    // If connect failed because of connect exception
                    // mark the zone unreachable
                    zoneScanner.unreachable(address);
                }
                // tryBackoff either sleeps and returns true, starting another pass, or throws when
                // the exception isn't retriable or retries are spent.
                if (!backoff.tryBackoff(e)) {
                    return null;
                }
            }
        }
    }

    // helper classes to support backing off and retries from errors

    public static abstract class ExpBackoff {
        // checks if specific exception is one where we retry
        protected abstract boolean shouldBackOff(Exception e);

        /**
         * Never reset, so one instance covers a single operation and is not meant to be shared
         * across threads.
         */
        private int retryCount = 0;
        private int maxRetries;
        private long intervalMSecs;

        public ExpBackoff(int maxRetries, long intervalMSecs) {
            this.maxRetries = maxRetries;
            this.intervalMSecs = intervalMSecs;
        }

        /**
         * Returns false only for a null exception; otherwise it sleeps and returns true or throws
         * an ObjectControllerException.
         */
        public boolean tryBackoff(Exception exToCheck) throws ObjectControllerException {

            if (exToCheck == null) {
                return false;
            }

            // A non-retriable exception is wrapped and thrown at once, without consuming a retry.
            if (!shouldBackOff(exToCheck)) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_GEO_SEND_FAILED,
                        exToCheck, "not retrying after exception");
            }

            // Post-increment: with maxRetries 3, calls one to three sleep, and the fourth sees 3 <
            // 3 fail and throws, reporting count 4.
            if (retryCount++ < maxRetries) {
                // Uses the already incremented count, so the first wait is twice the base: 2 ×
                // 2000 = 4000 ms.
                long interval = (long) Math.pow(2, retryCount) * intervalMSecs;
                log.info("wait {} ms before retrying, count {}", interval, retryCount);

                try {
                    Thread.sleep(interval);
                    return true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERRUPTED, e,
                            "interrupted");
                }
            }
            // retries exceeded, we bailed out
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_GEO_SEND_FAILED,
                    exToCheck, "backoff retry count %d exceeded limit %d", retryCount,
                    maxRetries);
        }
    }

    /**
     * Retries only when the data is temporarily unavailable or the service reports unavailable; a
     * plain IOException fails at once even though ServiceUnavailableException is itself an
     * IOException.
     */
    public static class DataSendBackoff extends ExpBackoff {
        public DataSendBackoff() {
            super(DATA_SEND_MAX_RETRIES, DATA_SEND_RETRY_INTERVAL_MSECS);
        }

        @Override
        protected boolean shouldBackOff(Exception e) {
            if (e instanceof DataUnavailableException) {
                return true;
            }
            if (e instanceof ServiceUnavailableException) {
                return true;
            }
            // Other unknown exceptions and IOException are not retriable.
            return false;
        }
    }

    /**
     * Retries once, and only for ServiceUnavailableException.
     */
    public static class CommitDataBackoff extends ExpBackoff {
        public CommitDataBackoff() {
            super(DATA_COMMIT_MAX_RETRIES, DATA_COMMIT_RETRY_INTERVAL_MSECS);
        }

        @Override
        protected boolean shouldBackOff(Exception e) {
            if (e instanceof ServiceUnavailableException) {
                return true;
            }

            return false;
        }
    }

    /**
     * Matches the two outcomes from establishConnection worth retrying: the connect timing out, or
     * the connect task failing with ConnectException.
     */
    public static class ConnectionBackOff extends ExpBackoff {
        public ConnectionBackOff() {
            super(HTTP_CONNECT_MAX_RETRIES, HTTP_CONNECT_RETRY_INTERVAL_MSECS);
        }

        @Override
        protected boolean shouldBackOff(Exception e) {
            if (e instanceof TimeoutException) {
                return true;
            } else if (e instanceof ExecutionException
                    && e.getCause() != null
                    && (e.getCause() instanceof ConnectException)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Retries any ObjectControllerException, up to five times.
     */
    public static class ClientCmBackoff extends ExpBackoff {
        public ClientCmBackoff() {
            super(CLIENT_CM_MAX_RETRIES, CLIENT_CM_RETRY_INTERVAL_MSECS);
        }

        @Override
        public boolean shouldBackOff(Exception e) {
            // Just retry for ObjectController exception.
            if (e instanceof ObjectControllerException) {
                return true;
            }
            return false;
        }
    }


    /**
     * Returns -1 once limit bytes have been read, and available reports the bytes still allowed
     * rather than what the wrapped stream holds.
     */
    private static class InputStreamWrapper extends InputStream {
        private InputStream inputStream;
        private int limit;

        public InputStreamWrapper(InputStream inputStream, int limit) {
            this.inputStream = inputStream;
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            if (limit == 0) {
                return -1;
            }

            limit--;
            return inputStream.read() & 0xff;
        }

        @Override
        public int available() throws IOException {
            return limit;
        }

        @Override
        public long skip(long n) {
            return -1;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    /**
     * Extends IOException so it can travel through any path that declares IOException, while the
     * backoff classes single it out as retriable.
     */
    public static class ServiceUnavailableException extends IOException {
    }

    /**
     * Runs the blocking connect on an executor thread; an IOException from connect reaches
     * establishConnection wrapped in an ExecutionException.
     */
    private static class ConnectionTask implements Callable<Boolean> {
        private final HttpURLConnection httpConnection;

        public ConnectionTask(HttpURLConnection httpConnection) {
            this.httpConnection = httpConnection;
        }

        @Override
        public Boolean call() throws IOException {
            this.httpConnection.connect();
            return true;
        }
    }
}
