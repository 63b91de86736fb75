/*
 * Persists RPCSEC_GSS contexts in a key-value store behind a loading and persisting cache, keyed
 * by the lowercase hex form of the context handle. The cache is held in static fields, so
 * setKeyValueStore must run before any instance method, and the single instance from getInstance
 * reaches that shared cache. Inserts replace any existing entry. Updates rewrite the sequence
 * state but keep the stored export token. Reads rebuild a GSSContextExport from the stored
 * protobuf record.
 */
package com.emc.storageos.nfs.common.rpcsec_gss;

import com.emc.storageos.data.object.filesvc.FileSvc;
import com.emc.storageos.db.client.model.GSSContextExport;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.kv.KeyValueCacheLoader;
import com.emc.storageos.kv.KeyValueCachePersister;
import com.emc.storageos.kv.KeyValueSerializers;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.kv.LoadingPersistingCache;
import com.emc.storageos.nfs.common.tenant.FileKeyValueSerializers;
import com.google.protobuf.ByteString;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSSStoreRTImpl implements GSSContextStore {

	private static final Logger _log = LoggerFactory.getLogger(GSSStoreRTImpl.class);
	private static KeyValueStore _keyValueStore;
	private static LoadingPersistingCache<String, FileSvc.GSSContextExportInfo> _gssContextStore;

	/**
	 * Builds a loader and a persister over the same GSSContext table, both with string keys and
	 * the GSSContextExportInfo serializers; any later call replaces the cache for every caller.
	 */
	public static void setKeyValueStore(KeyValueStore keyValueStore) {
		_keyValueStore = keyValueStore;
		_gssContextStore = new LoadingPersistingCache<>(
                new KeyValueCacheLoader<>(_keyValueStore, 
                		KeyValueStore.DbType.GSSContext, KeyValueSerializers.StringSer,
                		FileKeyValueSerializers.GSSContextExportInfoDeser),
                new KeyValueCachePersister<>(_keyValueStore,
                		KeyValueStore.DbType.GSSContext, KeyValueSerializers.StringSer,
                		FileKeyValueSerializers.GSSContextExportInfoSer),
                10000L, true, FileServiceProperties.getExportsCacheExpirationSec());
	}

	/**
	 * The JVM creates this instance once, on the first getInstance call.
	 */
	private static class GSSStoreHolder {
		private static final GSSStoreRTImpl instance = new GSSStoreRTImpl();
	}

	public static GSSStoreRTImpl getInstance() {
		return GSSStoreHolder.instance;
	}

	@Override
	public void insertContext(byte[] handle, byte[] exportToken, byte[] clientToken, int seqnum, byte[] seqWindow) {

		// On a first insert, getContext logs an error for the missing handle and returns null, so
		// nothing is deleted.
		if (getContext(handle) != null) {
			deleteContext(handle);
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Inserting gsscontext : {}, {}, {}",
					Hex.encodeHexString(handle), seqnum, Hex.encodeHexString(seqWindow));
		}

		// ByteString.copyFrom copies each array, so later changes to the caller's arrays do not
		// alter the record.
		FileSvc.GSSContextExportInfo gssContextInfo = FileSvc.GSSContextExportInfo.newBuilder()
				.setHandle(ByteString.copyFrom(handle))
				.setExportToken(ByteString.copyFrom(exportToken))
				.setSequenceNumber(seqnum)
				.setSequenceWindow(ByteString.copyFrom(seqWindow)).build();

		try {
			// For example, handle bytes 01 02 03 04 give the key "01020304", the same key that
			// getContext and deleteContext compute.
			String gssContextId = Hex.encodeHexString(gssContextInfo.getHandle().toByteArray());
			_gssContextStore.put(gssContextId, gssContextInfo);
		} catch (ExecutionException e) {
			_log.error("Error creating context : ", e);
			// An insert failure is rethrown unchecked, while update and delete failures are only
			// logged.
			throw new IllegalStateException("Error creating context", e);
		}

		_log.debug("Created context : {}", Hex.encodeHexString(handle));
	}

	@Override
	public void updateContext(byte[] handle, int seqnum, byte[] seqWindow) {

		if (_log.isDebugEnabled()) {
			_log.debug("Updating gsscontext : {}, {}, {}",
					Hex.encodeHexString(handle), seqnum, Hex.encodeHexString(seqWindow));
		}

		// Reads the current entry to carry its export token into the new record.
		GSSContextExport gssContextExport = getContext(handle);

		if (gssContextExport == null) {
			_log.error("No GssContextExport exists with handle {}", Hex.encodeHexString(handle));
			// A missing handle only logs and returns, so the caller gets no signal that nothing
			// was written.
			return;
		}

		FileSvc.GSSContextExportInfo gssContextInfo = FileSvc.GSSContextExportInfo.newBuilder()
				.setHandle(ByteString.copyFrom(handle))
				.setExportToken(ByteString.copyFrom(gssContextExport.getExportToken()))
				.setSequenceNumber(seqnum)
				.setSequenceWindow(ByteString.copyFrom(seqWindow)).build();

		try {
			String gssContextId = Hex.encodeHexString(gssContextInfo.getHandle().toByteArray());
			_gssContextStore.put(gssContextId, gssContextInfo);
		} catch (ExecutionException e) {
			_log.error("Error updating context : ", e);
			return;
		}
		_log.debug("Updated gsscontext for {}", Hex.encodeHexString(handle));
	}

	@Override
	public GSSContextExport getContext(byte[] handle) {
		_log.debug("Get context {}", Hex.encodeHexString(handle));
		GSSContextExport gssExport = new GSSContextExport();
		FileSvc.GSSContextExportInfo gssContextInfo;

		try {
			String gssContextId = Hex.encodeHexString(handle);
			// On a miss, the cache may load from the key-value store; a null result means no
			// record exists for this handle.
			gssContextInfo = _gssContextStore.get(gssContextId);
			if (gssContextInfo == null) {
				_log.error("No context with handle : {}", Hex.encodeHexString(handle));
				return null;
			}

			gssExport.setId(generateURI(gssContextInfo.getHandle().toByteArray()));
			gssExport.setHandle(gssContextInfo.getHandle().toByteArray());
			gssExport.setExportToken(gssContextInfo.getExportToken().toByteArray());
			// The cast keeps only the low 32 bits of the stored sequence number.
			gssExport.setSequenceNumber((int) gssContextInfo.getSequenceNumber());
			gssExport.setSequenceWindow(gssContextInfo.getSequenceWindow().toByteArray());

		} catch (ExecutionException e) {
			_log.error("Error get context : ", e);
			// A load failure returns null, the same result as a missing handle.
			return null;
		}

		return gssExport;
	}

	@Override
	public void deleteContext(byte[] handle) {
		try {
			String gssContextId = Hex.encodeHexString(handle);
			_gssContextStore.remove(gssContextId);
		} catch (ExecutionException e) {
			_log.error("Error deleting context : ", e);
		}
	}

	public URI generateURI(byte[] handle) {
		// A 4-byte handle encodes to 8 Base64 characters; for example, hex 01020304 gives
		// "AQIDBA==".
		String uri = Base64.encodeBase64String(handle);
		try {
			return new URI(new String(uri));
		} catch (URISyntaxException e) {
			_log.error("Error creating URI : ", e);
			// Returns null instead of throwing when the Base64 text does not form a valid URI.
			return null;
		}
	}

}
