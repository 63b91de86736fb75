/*
 * Per-request holder for an object's location, name, bucket file-access state, expiry and
 * encryption keys, with a Tracer that times the request's steps and writes trace lines. The cos,
 * file-access and head-type fields are fixed at construction; id, key name, owner zone, expiry and
 * key material can change as the request learns them. The shorter constructors delegate to the
 * longest one with nulls for what they omit.
 */
package com.emc.storageos.data.object.impl;

import com.emc.storageos.data.object.expiration.ObjectExpiryDetails;
import com.emc.storageos.data.object.utils.Timer;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.net.URI;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

/**
 * What one request knows of the object it works on: where it lives (cos, object id, owner zone),
 * its name, the file-access state of its bucket, its expiry, and the encryption key of the
 * request.
 */
public class ObjectInfo {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ObjectInfo.class);

    private final URI _cos;
    private String _id;
    private String _keyName;
    private String _objectOwnerZone;

    private final String _fileAccessMode;
    private final String _prevFileAccessMode;
    private final Long _fileAccessStartVersion;
    private final Long _fileAccessEndVersion;

    private String _absoluteExpiryDate;
    private Integer _expiryInDays;
    private String _expiryRuleId;

    private final String _headType;

    private byte[] _encryptKey;
    private Key _cipherKey;
    /**
     * Boxed so setOnlyAcl can take null; isOnlyAcl reads null as false.
     */
    private Boolean _onlyAcl = Boolean.FALSE;
    private boolean _updatingPartialRange = false;

    /**
     * One Tracer per ObjectInfo; as an inner class it reads this object's current id when it logs.
     */
    private final Tracer _tracer = new Tracer();

    public ObjectInfo(URI cos, String id) {
        // Only the cos and id are set; file access, expiry and head type stay null.
        this(cos, id, null, null, null, null);
    }

    public ObjectInfo(URI cos, String id, String fileAccessMode, String prevFileAccessMode,
            Long fileAccessStartVersion, Long fileAccessEndVersion) {
        this(cos, id, null, null, null, fileAccessMode, prevFileAccessMode, fileAccessStartVersion, fileAccessEndVersion, null);
    }

    public ObjectInfo(URI cos, String id, String absoluteExpiryDate, Integer expiryInDays, String expiryRuleId,
            String fileAccessMode, String prevFileAccessMode, Long fileAccessStartVersion, Long fileAccessEndVersion,
            String headType) {
        _cos = cos;
        _id = id;
        _absoluteExpiryDate = absoluteExpiryDate;
        _expiryInDays = expiryInDays;
        _expiryRuleId = expiryRuleId;
        _fileAccessMode = fileAccessMode;
        _prevFileAccessMode = prevFileAccessMode;
        _fileAccessStartVersion = fileAccessStartVersion;
        _fileAccessEndVersion = fileAccessEndVersion;
        _headType = headType;
    }

    public URI getCoS() {
        return _cos;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * An object is known when it has a cos and an id.
     */
    public boolean isValid() {
        // An empty id counts as unknown, so ObjectInfo(cos, "") is not valid.
        return _cos != null && _id != null && !_id.isEmpty();
    }

    public String getKeyName() {
        return _keyName;
    }

    public void setKeyName(String keyName) {
        _keyName = keyName;
    }

    public String getObjectOwnerZone() {
        return _objectOwnerZone;
    }

    public void setObjectOwnerZone(String objectOwnerZone) {
        _objectOwnerZone = objectOwnerZone;
    }

    public String getFileAccessMode() {
        return _fileAccessMode;
    }

    public String getPrevFileAccessMode() {
        return _prevFileAccessMode;
    }

    public Long getFileAccessStartVersion() {
        return _fileAccessStartVersion;
    }

    public Long getFileAccessEndVersion() {
        return _fileAccessEndVersion;
    }

    public String getAbsoluteExpiryDate() {
        return _absoluteExpiryDate;
    }

    public Integer getExpiryInDays() {
        return _expiryInDays;
    }

    public String getExpiryRuleId() {
        return _expiryRuleId;
    }

    /**
     * A null detail clears the expiry.
     */
    public void setExpiryDetails(ObjectExpiryDetails details) {
        // Clears all three expiry fields together so a removed rule leaves no stale date, days or
        // rule id.
        if (details == null) {
            _absoluteExpiryDate = null;
            _expiryInDays = null;
            _expiryRuleId = null;
            return;
        }
        // Copies the details field by field; the ObjectExpiryDetails itself is not kept.
        _absoluteExpiryDate = details.expiryAbsoluteDate;
        _expiryInDays = details.expiryDays;
        _expiryRuleId = details.ruleId;
    }

    public String getHeadType() {
        return _headType;
    }

    /**
     * The file-system type of the object; none is known to the object layer here.
     */
    public String getFsType() {
        return null;
    }

    public byte[] getEncryptKey() {
        return _encryptKey;
    }

    public void setEncryptKey(byte[] encryptKey) {
        _encryptKey = encryptKey;
    }

    public void setCipherKey(Key cipherKey) {
        _cipherKey = cipherKey;
    }

    /**
     * The request carries a key for the object's data.
     */
    public boolean isEncryptionDesired() {
        // True when either raw key bytes or a cipher Key has been set; an empty byte array still
        // counts.
        return _encryptKey != null || _cipherKey != null;
    }

    public boolean isOnlyAcl() {
        return Boolean.TRUE.equals(_onlyAcl);
    }

    public void setOnlyAcl(Boolean onlyAcl) {
        _onlyAcl = onlyAcl;
    }

    public boolean isUpdatingPartialRange() {
        return _updatingPartialRange;
    }

    public void setIsUpdatingPartialRange(boolean updatingPartialRange) {
        _updatingPartialRange = updatingPartialRange;
    }

    public Tracer tracer() {
        return _tracer;
    }

    @Override
    public String toString() {
        return "ObjectInfo{id=" + _id + ", key=" + _keyName + ", cos=" + _cos + ", ownerZone=" + _objectOwnerZone + "}";
    }

    /**
     * The timed steps of the request on this object, written to the trace log.
     */
    public class Tracer {
        private final List<Timer> _timers = new ArrayList<>();

        /**
         * Synchronized with toString so timers may be started from several threads while the list
         * is read.
         */
        public synchronized Timer start(String step) {
            Timer timer = new Timer(step);
            _timers.add(timer);
            return timer;
        }

        /**
         * Logs a point reached by the request; the format and arguments are those of the logger.
         */
        public void mark(String format, String step, Object... args) {
            // The message is built only when trace is enabled, so disabled tracing costs no string
            // work.
            if (_log.isTraceEnabled()) {
                _log.trace("object {} reached {} {}", _id, step, format == null ? "" : substitute(format, args));
            }
        }

        private String substitute(String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            // Replaces each "{}" from left to right with the next argument. Example: "a {} b {}"
            // with [1] gives "a 1 b {}"; extra arguments are ignored and a null args array leaves
            // the format as is.
            while (args != null && i < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[i++]);
                // Skips the two characters of the placeholder so the next search starts after it.
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        @Override
        public synchronized String toString() {
            return _timers.toString();
        }
    }
}
