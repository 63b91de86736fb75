// Stand-in for the geo service's HTTP command endpoint of this zone, the one other zones reach on their
// GeoCmdPort (object.GeoCmdPort): getvdcuuid answers this zone's id and system varray id, authorizevdc this
// zone's id when the zone key sent is the zone's secret key, and chunkgcscan (bodies encrypted with the
// zone's secret key, as EncryptedHttpURLConnection sends them) reads and writes the chunks' garbage-collection
// scan statuses in this zone's chunk tables through CmClient, where the chunk manager stand-in reads them.
// Served by the JDK's HTTP server on 127.0.0.1; nothing is kept here.
package com.emc.storageos.data.object.impl.geo;

import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.directoryclient.RepGroupClient;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.types.ChunkGcScanStatusIndexKey;
import com.emc.storageos.data.object.types.OrderedKeyCodec;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.protocol.StorageProcessPortsConfig;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkGcScanStatusValue;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ListChunkGcScanStatusRequest;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsg.ChunkGcScanGeoSendMsg;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsg.GetChunkGcScanStatusResponse;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsg.GetChunkGcScanTasksResponse;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.google.common.base.Optional;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GeoCommandServer {
    private static final Logger log = LoggerFactory.getLogger(GeoCommandServer.class);
    private static final int IV_LENGTH = 16;

    @Autowired
    private StorageProcessPortsConfig portsConfig;
    @Autowired
    private ZoneScanner zoneScanner;
    @Autowired
    private SystemVirtualArrayModule systemVirtualArrayModule;
    @Autowired
    private RepGroupClient repGroupClient;
    @Autowired
    private CmClient cmClient;
    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", portsConfig.GeoCmdPort), 0);
        server.createContext("/getvdcuuid", this::zoneId);
        server.createContext("/authorizevdc", this::authorize);
        server.createContext("/chunkgcscan", this::chunkGcScan);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log.info("geo command endpoint on 127.0.0.1:{}", server.getAddress().getPort());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    private void zoneId(HttpExchange exchange) throws IOException {
        try {
            exchange.getResponseHeaders().set("x-emc-zone-id", zoneScanner.getCurrentZone().toString());
            exchange.getResponseHeaders().set("x-emc-system-varray-id",
                    systemVirtualArrayModule.getSystemVirtualPool().toString());
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
        } catch (RuntimeException e) {
            fail(exchange, e);
        } finally {
            exchange.close();
        }
    }

    /**
     * The zone key sent must be the zone's current secret key, as the zone scanner holds it.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        try {
            String key = exchange.getRequestHeaders().getFirst("x-emc-zone-key");
            if (key == null || !key.equals(zoneScanner.getLocalZoneSecretKey().getLeft())) {
                log.warn("authorizevdc refused: wrong zone key");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_FORBIDDEN, -1);
                return;
            }
            exchange.getResponseHeaders().set("x-emc-zone-id", zoneScanner.getCurrentZone().toString());
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
        } catch (Exception e) {
            fail(exchange, e);
        } finally {
            exchange.close();
        }
    }

    private void chunkGcScan(HttpExchange exchange) throws IOException {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(zoneScanner.getLocalZoneSecretKey().getLeft().getBytes(StandardCharsets.UTF_8)), "AES");
            ChunkGcScanGeoSendMsg request = ChunkGcScanGeoSendMsg.parseFrom(decrypt(key, exchange.getRequestBody()));
            log.debug("chunkgcscan {} from {}", request.getType(), exchange.getRequestHeaders().getFirst("x-emc-source-zone"));
            MessageLite reply;
            switch (request.getType()) {
                case GET_TASKS:
                    reply = tasks(request.getRgId(), request.getLevel());
                    break;
                case GET_STATUS: {
                    Optional<ChunkGcScanStatusValue> status = cmClient.getChunkGcScanStatus(statusKey(request.getChunkId()),
                            URI.create(request.getCos()), request.getLevel());
                    // this zone keeps its own scan's status only
                    GetChunkGcScanStatusResponse.Builder response = GetChunkGcScanStatusResponse.newBuilder();
                    if (status.isPresent()) {
                        response.setOwnerZoneStatus(status.get());
                    }
                    reply = response.build();
                    break;
                }
                case INSERT_STATUS:
                    cmClient.insertChunkGcScanStatus(statusKey(request.getChunkId()), request.getValue(),
                            URI.create(request.getCos()), request.getLevel());
                    reply = null;
                    break;
                default:
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
                    return;
            }
            if (reply == null) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
            } else {
                byte[] body = encrypt(key, reply.toByteArray());
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            fail(exchange, e);
        } finally {
            exchange.close();
        }
    }

    /**
     * The scan statuses of this zone's chunk tables of the replication group at the level: the
     * tables of the varray the group maps this zone to.
     */
    private GetChunkGcScanTasksResponse tasks(String rgId, int level) throws Exception {
        ReplicationGroupInfo rg = repGroupClient.getRG(rgId);
        if (rg == null) {
            throw new IllegalArgumentException("no replication group " + rgId);
        }
        String zone = zoneScanner.getCurrentZone().toString();
        GetChunkGcScanTasksResponse.Builder response = GetChunkGcScanTasksResponse.newBuilder();
        for (ZoneCosInfo zoneCos : rg.getZoneCosList()) {
            if (!zone.equals(zoneCos.getZoneId())) {
                continue;
            }
            for (URI table : directoryOwnershipRecordMap.getAllDirectoriesOfTypeByCos(URI.create(zoneCos.getVArray()),
                    DirectoryType.CT_DIRECTORY).keySet()) {
                if (OwnershipUtil.getLevelFromDirectoryId(table.toString()) == level) {
                    response.addAllTaskEntries(cmClient.listChunkGcScanStatus(ListChunkGcScanStatusRequest.newBuilder()
                            .setCtId(table.toString()).build()).getEntriesList());
                }
            }
        }
        return response.build();
    }

    private static ChunkGcScanStatusIndexKey statusKey(String chunkId) {
        return (ChunkGcScanStatusIndexKey) TypeCoder.createIndexKey(SchemaKey.newBuilder()
                .setType(SchemaKeyType.CHUNK_GC_SCAN_STATUS).setKey(OrderedKeyCodec.writer().writeString(chunkId).toByteString())
                .build());
    }

    private static void fail(HttpExchange exchange, Exception e) throws IOException {
        log.error("geo command {} failed", exchange.getRequestURI(), e);
        int status = e instanceof IllegalArgumentException || e instanceof IOException
                ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_INTERNAL_ERROR;
        exchange.sendResponseHeaders(status, -1);
    }

    /**
     * A body as EncryptedHttpURLConnection writes it: its IV, then the AES counter-mode cipher text.
     */
    private static byte[] decrypt(SecretKeySpec key, InputStream in) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        byte[] bytes = body.toByteArray();
        if (bytes.length < IV_LENGTH) {
            throw new IOException("request body shorter than its IV");
        }
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(bytes, IV_LENGTH)));
        return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
    }

    private static byte[] encrypt(SecretKeySpec key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plain);
        byte[] body = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
        System.arraycopy(cipherText, 0, body, IV_LENGTH, cipherText.length);
        return body;
    }
}
