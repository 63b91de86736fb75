/*
 * Models an NLM version 4 lock argument: caller name, file handle, owner handle, svid, offset and
 * length, read and written in that XDR order by deserialize and serialize. The caller name, caller
 * IP, owner handle and svid are grouped into CallerInfo. CallerInfo also has a compact text form,
 * so a lock request can store its requester as bytes and later turn them back into a CallerInfo.
 * getFileHandle and getCallerInfo hand those two pieces out as ByteBuffers.
 */
package com.emc.storageos.nfs.common.nlm.nlm4;

import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.util.StringUtils;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.apache.commons.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLM4Lock {

    private static final Logger _log = LoggerFactory.getLogger(NLM4Lock.class);

    /**
     * Holds the owner identity; serialize reads its fields directly so the wire order is kept.
     */
    private final CallerInfo _callerInfo;
    private final NLM4NetObj _fh;
    private final long _offset;
    private final long _length;

    public NLM4NetObj getFh() {
        return _fh;
    }

    public long getOffset() {
        return _offset;
    }

    public long getLength() {
        return _length;
    }

    /**
     * Wraps the handle's backing array without copying, so writes through the buffer reach the
     * NetObj.
     */
    public ByteBuffer getFileHandle() {
        return ByteBuffer.wrap(_fh.getOpaque());
    }

    /**
     * Produces a fresh buffer holding CallerInfo's text form on each call.
     */
    public ByteBuffer getCallerInfo() {
        return _callerInfo.serialize();
    }

    public String getCallerName() {
        return _callerInfo.getCallerName();
    }

    public NLM4Lock(String callerName, InetAddress callerIP, NLM4NetObj fh, NLM4NetObj oh, int svid, long offset, long length) {
        // Rejects a null name and any name longer than 1024 characters. For example, a
        // 1025-character name fails with IllegalArgumentException.
        Preconditions.checkArgument(callerName != null);
        Preconditions.checkArgument(callerName.length() <= 1024,
                "callerName length %s is longer than LM_MAXSTRLEN %s", callerName.length(), 1024);
        _callerInfo = new CallerInfo(callerName, callerIP, oh, svid);
        _fh = fh;
        _offset = offset;
        _length = length;
    }

    /**
     * Fields are read in wire order. callerIP is not on the wire and comes from the transport, and
     * an overlong name throws through the constructor's check.
     */
    public static NLM4Lock deserialize(XDR xdr, InetAddress callerIP) {
        // read callerName, fh, oh, svid, offset, and length
        String callerName = xdr.readString();
        NLM4NetObj fh = NLM4NetObj.deserialize(xdr);
        NLM4NetObj oh = NLM4NetObj.deserialize(xdr);
        int svid = xdr.readInt();
        long offset = xdr.readHyper();
        long length = xdr.readHyper();

        return new NLM4Lock(callerName, callerIP, fh, oh, svid, offset, length);
    }

    /**
     * Mirrors deserialize field for field so a lock round-trips; callerIP is not written.
     */
    public void serialize(XDR outXdr) {
        outXdr.writeString(_callerInfo._callerName);
        _fh.serialize(outXdr);
        _callerInfo._oh.serialize(outXdr);
        outXdr.writeInt(_callerInfo._svid);
        outXdr.writeLongAsHyper(_offset);
        outXdr.writeLongAsHyper(_length);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" callername:")
                .append(_callerInfo._callerName)
                .append(" fh:")
                .append(_fh)
                .append(" oh:")
                .append(_callerInfo._oh)
                .append(" svid:")
                .append(_callerInfo._svid)
                .append(" offset:")
                .append(_offset)
                .append(" length:")
                .append(_length);
        return sb.toString();
    }

    /**
     * Besides Java serialization, has its own text encoding produced by serialize and parsed by
     * deserialize.
     */
    public static class CallerInfo implements Serializable {

        private final String _callerName;
        private final NLM4NetObj _oh;
        private final int _svid;
        private final InetAddress _callerIP;

        public String getCallerName() {
            return _callerName;
        }

        public InetAddress getCallerIP() {
            return _callerIP;
        }

        public NLM4NetObj getOh() {
            return _oh;
        }

        public int getSvid() {
            return _svid;
        }

        public CallerInfo(String callerName, InetAddress callerIP, NLM4NetObj oh, int svid) {
            _callerName = callerName;
            _callerIP = callerIP;
            _oh = oh;
            _svid = svid;
        }

        /**
         * The whole backing array is read, so pass a buffer that wraps exactly the encoded bytes,
         * as serialize returns.
         */
        public static CallerInfo deserialize(ByteBuffer buffer) {
            return deserializeFromString(buffer);
        }

        private static CallerInfo deserializeFromString(ByteBuffer buf) {
            // Decodes with the platform default charset, the same one getBytes uses in serialize.
            String strBuf = new String(buf.array());
            // ';' separates the key-value pairs of the object
            String[] kvPairs = strBuf.split(";");
            String callerName = null;
            InetAddress callerIP = null;
            Integer svid = null;
            NLM4NetObj oh = null;
            try {
                for (String pair : kvPairs) {
                    // ':' separates the key and value of a single
                    // key-value pair, such as
                    // parts[0]:parts[1] if split by ':'
                    String[] parts = pair.split(":", -1);
                    // The -1 limit keeps trailing empties, so a pair like "svid:" splits into
                    // "svid" and "" instead of a single part.
                    String key = parts[0].trim();
                    String val = parts[1].trim();
                    // Unknown keys are ignored. For example, "callerName:host1;svid:42;oh:0a0b"
                    // gives name host1, svid 42 and an owner handle parsed from hex 0a0b.
                    switch (key) {
                        case "callerName":
                            callerName = val;
                            break;
                        case "callerIP":
                            try {
                                // A name that cannot be resolved leaves callerIP null rather than
                                // failing the whole decode.
                                callerIP = InetAddress.getByName(val);
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "svid":
                            // A non-numeric svid throws NumberFormatException, which is not caught
                            // here.
                            svid = Integer.parseInt(val);
                            break;
                        case "oh":
                            oh = new NLM4NetObj(StringUtils.hexStringToByteArray(val));
                            break;
                        default:
                            break;
                    }
                }
                return new CallerInfo(callerName, callerIP, oh, svid);
            } catch (DecoderException e) {
                _log.error(String.format("Error while deserializing string %s to CallerInfo", strBuf), e);
                return null;
            }
        }

        // We use a string-based serialization for CallerInfo, with delimiter to differentiate
        // The multiple key-value pair. Later when we deserialize the string, it's just as simple
        // As doing a String split
        public ByteBuffer serialize() {
            // Encodes with the platform default charset. toString has no callerIP entry, so a
            // decoded copy gets a null IP.
            return ByteBuffer.wrap(this.toString().getBytes());
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The parser ignores key order. A ';' or ':' inside a value would be taken as a
            // separator, and the owner handle is written as hex through NLM4NetObj.toString.
            sb.append("callerName:")
                    .append(_callerName)
                    .append(";svid:")
                    .append(_svid)
                    .append(";oh:")
                    .append(_oh);
            return sb.toString();
        }
    }
}
