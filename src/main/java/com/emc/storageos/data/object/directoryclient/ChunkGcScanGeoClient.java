/*
 * Sends chunk GC scan queries and status writes to a peer zone and turns each protobuf reply into
 * plain return values. Every public call follows the same sequence: ChunkGcScanGeoMsgHandler
 * builds the request message, then getHttpConnection resolves the zone address through
 * getTargetURL and adds the source-zone header. The call then writes the message, checks for HTTP
 * 200 and parses the body when a reply is expected. The zoneScanner given to the constructor is
 * the only shared state, and it serves both address lookup and the sender header.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.common.GeoRESTfulHelper;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkGcScanStatusEntry;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkGcScanStatusValue;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsg.ChunkGcScanGeoSendMsg;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsg.GetChunkGcScanStatusResponse;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsg.GetChunkGcScanTasksResponse;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsgHandler;
import com.google.common.base.Optional;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Sends chunk GC scan requests to another zone as protobuf bodies over HTTP POST to the
 * "chunkgcscan" endpoint. Each call opens its own connection and disconnects it. Every failure
 * reaches the caller as ObjectControllerException with ERROR_INTERNAL.
 */
public class ChunkGcScanGeoClient {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(ChunkGcScanGeoClient.class);

    /**
     * Used both to resolve the destination zone's address and to name the current zone in every
     * request. It is set once by the constructor and never reassigned.
     */
    private ZoneScanner zoneScanner;

    public ChunkGcScanGeoClient(ZoneScanner zoneScanner) {
        this.zoneScanner = zoneScanner;
    }

    /**
     * Asks destinationZone for its scan task entries for the given rgId and level. Throws if the
     * zone answers with anything but 200 or if the reply body does not parse.
     */
    public List<ChunkGcScanStatusEntry> getChunkGcScanTasksFromZone(String destinationZone, String rgId, int level) throws ObjectControllerException {
        // The three handles are declared outside the try so that the finally block can release
        // whatever was opened before a failure, and it skips the ones still null.
        HttpURLConnection httpConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;

        log.debug("Get chunk gc scan task from {} with rg: {}, level: {}", destinationZone, rgId, level);

        try {
            // The request is built before any connection exists, so a failure here opens nothing.
            // The generic catch below wraps that failure.
            ChunkGcScanGeoSendMsg chunkGcScanGeoSendMsg = ChunkGcScanGeoMsgHandler.ConstructGetChunkGcScanTasksRequest(rgId, level);

            httpConnection = getHttpConnection(destinationZone);

            // The connection flags are set in getHttpConnection before this point, because
            // HttpURLConnection rejects setDoOutput once it is connected.
            httpConnection.connect();
            // getOutputStream works only because getHttpConnection already called
            // setDoOutput(true).
            outputStream = httpConnection.getOutputStream();
            chunkGcScanGeoSendMsg.writeTo(outputStream);

            // getResponseCode completes the exchange, so the whole request message must be written
            // before this check.
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // This second getResponseCode call returns the code already read and sends no new
                // request.
                log.error("failed sending chunk gc scan geo msg to {}, err {}", destinationZone, httpConnection.getResponseCode());
                throw new ObjectControllerException(
                        ObjectControllerException.Error.ERROR_INTERNAL, "getChunkGcScanTasksFromZone failed");
            } else {
                log.debug("successfully sent chunk gc scan geo msg to {}", destinationZone);
            }
            // The body is read only after a 200. On an error status getInputStream would throw an
            // IOException instead.
            inputStream = httpConnection.getInputStream();
            // parseFrom consumes the stream to its end, so the whole response body must be exactly
            // one GetChunkGcScanTasksResponse.
            GetChunkGcScanTasksResponse getChunkGcScanTasksResponse = GetChunkGcScanTasksResponse.parseFrom(inputStream);
            // A reply with no task entries yields an empty list, not null.
            return getChunkGcScanTasksResponse.getTaskEntriesList();
        } catch (ObjectControllerException e) {
            // Rethrown as is, so the non-200 failure above is not logged a second time and
            // re-wrapped by the generic branch.
            throw e;
        } catch (Exception e) {
            // The cause is passed only to the log, because the exception thrown next does not
            // carry it. The log is therefore the only record of why the call failed.
            log.error("exception in getChunkGcScanTasksFromZone {}, ", destinationZone, e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "getChunkGcScanTasksFromZone failed");
        } finally {
            if (outputStream != null) {
                // The streams are closed quietly so that a close error cannot replace the
                // exception already propagating or the value being returned.
                IOUtils.closeQuietly(outputStream);
            }
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            if (httpConnection != null) {
                // Disconnecting after the streams are closed releases the connection whether the
                // call succeeded or failed.
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Returns the owner zone status first and the remote zone status second, as reported by
     * destinationZone.
     */
    public Pair<Optional<ChunkGcScanStatusValue>, Optional<ChunkGcScanStatusValue>> getChunkGcScanStatusFromZone(String destinationZone,
            String chunk, String cos, String directoryId, int level) throws ObjectControllerException {
        HttpURLConnection httpConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;

        log.debug("Get chunk gc scan status from {} with cos: {}, directoryId: {}, level: {}",
                destinationZone, cos, directoryId, level);

        try {
            ChunkGcScanGeoSendMsg chunkGcScanGeoSendMsg = ChunkGcScanGeoMsgHandler.ConstructGetChunkGcScanStatusRequest(
                    chunk, cos, directoryId, level);

            httpConnection = getHttpConnection(destinationZone);

            // The same sequence as in getChunkGcScanTasksFromZone applies here: the flags are
            // already set, the request is written in full, and only then is the status read.
            httpConnection.connect();
            outputStream = httpConnection.getOutputStream();
            chunkGcScanGeoSendMsg.writeTo(outputStream);

            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.error("failed sending chunk gc scan geo msg to {}, err {}", destinationZone, httpConnection.getResponseCode());
                throw new ObjectControllerException(
                        ObjectControllerException.Error.ERROR_INTERNAL, "getChunkGcScanStatusFromZone failed");
            } else {
                log.debug("successfully sent chunk gc scan geo msg to {}", destinationZone);
            }
            inputStream = httpConnection.getInputStream();
            GetChunkGcScanStatusResponse getChunkGcScanStatusResponse = GetChunkGcScanStatusResponse.parseFrom(inputStream);
            // Protobuf getters for unset message fields return a default instance rather than
            // null. The has checks therefore map an unset field to Optional.absent. For example, a
            // reply carrying only a remote status gives (absent, present).
            return new Pair<>(Optional.fromNullable(getChunkGcScanStatusResponse.hasOwnerZoneStatus()
                    ? getChunkGcScanStatusResponse.getOwnerZoneStatus() : null),
                    Optional.fromNullable(getChunkGcScanStatusResponse.hasRemoteZoneStatus()
                    ? getChunkGcScanStatusResponse.getRemoteZoneStatus() : null));
        } catch (ObjectControllerException e) {
            throw e;
        } catch (Exception e) {
            log.error("exception in getChunkGcScanStatusFromZone {}, ", destinationZone, e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "getChunkGcScanStatusFromZone failed");
        } finally {
            if (outputStream != null) {
                IOUtils.closeQuietly(outputStream);
            }
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Writes a status entry in destinationZone. Only the HTTP status is checked and the response
     * body is never read, so no input stream is opened.
     */
    public void insertChunkGcScanStatusToZone(String destinationZone, String chunk, String cos,
            String directoryId, ChunkGcScanStatusValue value, int level) throws ObjectControllerException {
        HttpURLConnection httpConnection = null;
        // No input stream is declared because the insert reply body is never read.
        OutputStream outputStream = null;

        log.debug("Insert chunk gc scan status to {} with cos: {}, directoryId: {}, level: {}, status: {}",
                destinationZone, cos, directoryId, level, value);

        try {
            ChunkGcScanGeoSendMsg chunkGcScanGeoSendMsg = ChunkGcScanGeoMsgHandler.ConstructInsertChunkGcScanStatusRequest(
                    chunk, cos, directoryId, value, level);

            httpConnection = getHttpConnection(destinationZone);

            httpConnection.connect();
            outputStream = httpConnection.getOutputStream();
            // The entire insert request is written before the status check, which sends it and
            // waits for the reply.
            chunkGcScanGeoSendMsg.writeTo(outputStream);

            // A 200 status is the only confirmation that the peer zone accepted the insert. Any
            // other code becomes ERROR_INTERNAL.
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.error("failed sending chunk gc scan geo msg to {}, err {}", destinationZone, httpConnection.getResponseCode());
                throw new ObjectControllerException(
                        ObjectControllerException.Error.ERROR_INTERNAL, "insertChunkGcScanStatusToZone failed");
            } else {
                log.debug("successfully sent chunk gc scan geo msg to {}", destinationZone);
            }
        } catch (ObjectControllerException e) {
            // An ObjectControllerException raised while resolving the zone address in getTargetURL
            // also passes through here unchanged and is not logged by this method.
            throw e;
        } catch (Exception e) {
            log.error("exception in insertChunkGcScanStatusToZone {}, ", destinationZone, e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "insertChunkGcScanStatusToZone failed");
        } finally {
            if (outputStream != null) {
                IOUtils.closeQuietly(outputStream);
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Builds a POST connection to the zone's chunkgcscan URL with both input and output enabled,
     * ready for connect.
     */
    private HttpURLConnection getHttpConnection(String destinationZone) throws Exception {
        // GeoRESTfulHelper returns the connection unconnected with the POST method set. Callers
        // must apply the flags below before calling connect.
        HttpURLConnection httpConnection = GeoRESTfulHelper.getConnection(
                getTargetURL(destinationZone), "POST", destinationZone, zoneScanner, null);

        httpConnection.setDoInput(true);
        // Without setDoOutput(true), the callers' getOutputStream would throw. setDoInput(true)
        // matches the HttpURLConnection default and is set explicitly.
        httpConnection.setDoOutput(true);
        // Tells the receiving zone which zone sent the request.
        httpConnection.setRequestProperty("x-emc-source-zone",
                zoneScanner.getCurrentZone().toString());
        return httpConnection;
    }

    /**
     * The URL is built from the address that the zone scanner gives for destinationZone.
     */
    private String getTargetURL(String destinationZone) throws ObjectControllerException {
        // If ipForZone cannot resolve destinationZone, its ObjectControllerException reaches the
        // public caller unchanged rather than as a generic internal error.
        return GeoRESTfulHelper.constructTargetURL(GeoRESTfulHelper.ipForZone(zoneScanner, destinationZone),
                "chunkgcscan");
    }
}
