/*
 * Wraps a JGSS context for RPCSEC_GSS: it computes and verifies MICs, wraps and unwraps payloads,
 * and keeps a 128-slot replay window of sequence numbers. Instances come from TokenAuthenticator,
 * either through newInstance after a client token is accepted or by importing an exported context.
 * RPCGSSContextFactory then overwrites the handle, last sequence number and window with the values
 * from the shared store.
 */
package com.emc.storageos.nfs.common.rpcsec_gss;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCGSSContext {
    public static final Logger _log = LoggerFactory.getLogger(RPCGSSContext.class);
    public static final int RPCGSS_HANDLE_LEN = 4;

    /**
     * A mutable out-parameter that TokenAuthenticator fills with the major code, minor code and
     * reply token; a major code of 0 means the context is established.
     */
    public static class GSSStatus {
        private int _minor;
        private int _major;
        private byte[] _token;

        public GSSStatus(int major, int minor, byte[] token) {
            this._major = major;
            this._minor = minor;
            this._token = token;
        }

        public GSSStatus(int major, int minor) {
            this(major, minor, null);
        }

        public void setMajor(int major) {
            this._major = major;
        }

        public void setMinor(int minor) {
            this._minor = minor;
        }

        public void setToken(byte[] token) {
            this._token = token;
        }

        public int getMajor() {
            return _major;
        }

        public int getMinor() {
            return _minor;
        }

        public byte[] getToken() {
            return _token;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(" GssStatus{")
                    .append(" major:").append(_major)
                    .append(" minor:").append(_minor)
                    .append(" token:").append(_token == null ? "null" : Hex.encodeHexString(_token))
                    .append("}");
            return sb.toString();
        }
    }

    public static final int SEQUENCE_WINDOW_SIZE = 128;

    private byte[] _handle;
    private GSSContext _context;
    /**
     * Holds one byte per slot at index N mod 128; a nonzero slot means sequence N was already
     * accepted.
     */
    private byte[] _seq_window = null;
    /**
     * The highest sequence number accepted so far.
     */
    private int _seq_last = 0;


    public static RPCGSSContext newInstance(byte[] token, GSSStatus error) {
        return TokenAuthenticator.authenticateClientPrincipal(token, error);
    }

    private RPCGSSContext(){
        
    }

    public RPCGSSContext(GSSContext context, GSSStatus error) {
        this._context = context;
        // The window and the handle are set up only when acceptance completed, otherwise the
        // handle stays null. The handle is the context's hashCode as 4 big-endian bytes; for
        // example, a hash of 258 gives 00 00 01 02.
        if (error.getMajor() == 0){ 
            initSequenceWindow();

            // handle
            _handle = ByteBuffer.allocate(4).putInt(_context.hashCode()).array();
        }
    }

    /**
     * Used for imported contexts, whose handle the caller sets afterwards.
     */
    public RPCGSSContext(GSSContext context) {
        this._context = context;
        initSequenceWindow();
    }

    public void setHandle(byte[] handle) {
        this._handle = handle;
    }

    public byte[] getHandle() {
        return _handle;
    }

    
    public void continueAccept(byte[] token, GSSStatus error) {
    }

    /**
     * Encodes num as a 4-byte XDR integer and returns its MIC at QOP 0 without privacy; returns
     * null if signing fails.
     */
    public byte[] getChecksum(int num) {
        XDR xdr = new XDR(4);
        xdr.writeInt(num);
        byte[] b = xdr.getBytes();
        MessageProp mp = new MessageProp(0, false);
        try {
            return _context.getMIC(b, 0, 4, mp);
        } catch (GSSException e) {
            _log.error("Exception while computing checksum", e);
            return null;
        }
    }

    public byte[] getMIC(byte[] data, int offset, int len) {
        try {
            return _context.getMIC(data, offset, len, new MessageProp(0, false));
        } catch (GSSException e) {
            _log.error("Exception while computing MIC", e);
            return null;
        }
    }

    /**
     * Throws GSSException when the token does not match the data, so rejecting the message is left
     * to the caller.
     */
    public void verifyMIC(byte[] token, int tokOffset, int tokLen, byte[] data, int offset, int len) throws GSSException {
        MessageProp prop = new MessageProp(0, false);
        _context.verifyMIC(token, tokOffset, tokLen, data, offset, len, prop);
    }

    public int getLastSeqNum() {
        return _seq_last;
    }

    public void setLastSeqNum(int seq_last) {
        _seq_last = seq_last;
    }

    /**
     * Requests privacy, so the payload is sealed rather than only signed; returns null on failure.
     */
    public byte[] wrap(byte[] data, int offset, int len) {
        MessageProp prop = new MessageProp(0, true);
        try {
            return _context.wrap(data, offset, len, prop);
        } catch (GSSException e) {
            _log.error("Exception while wrapping the context", e);
            return null;
        }
    }

   /**
    * Unlike wrap, this method lets a failure propagate as GSSException.
    */
   public byte[] unwrap(byte[] data, int offset, int len) throws GSSException {
        MessageProp prop = new MessageProp(0, true);
        byte[] bytes = _context.unwrap(data, offset, len, prop);
        return bytes;
    }

    public void destroy() {
        try {
            _context.dispose();
        } catch (GSSException e) {
            _log.error("error destroying gss context", e);
        }
    }

    private void initSequenceWindow() {
        // A fresh window has every slot clear and last set to 127. Sequences 0 to 127 are each
        // accepted once, and any higher number moves the window forward.
        this._seq_window = new byte[SEQUENCE_WINDOW_SIZE];
        this._seq_last = SEQUENCE_WINDOW_SIZE - 1;
    }

    public byte[] getSequenceWindow() {
		return _seq_window;
	}

	public void setSequenceWindow(byte[] sequenceWindow) {
		_seq_window = sequenceWindow;
	}

	/**
	 * Example starting from last = 127. N = 130 clears slots 0 and 1 (for 128 and 129), marks slot
	 * 2 and sets last to 130. N = 5 lies in the range 3..130, so it is accepted once and rejected
	 * if it repeats. N = 2 is below 3 and is rejected.
	 */
	public boolean isValidSequenceNum(int N) {
        // if (N > last)
        //      for (i = last + 1; i < N; i++)
        //          mark i as unused;
        //
        //      last = N;
        //      mark last as used;
        //      return true
        // endif
        // if (N >= last - SEQUENCE_WINDOW_SIZE + 1 && N <= last)
        //      if (bitmap[N mod SEQUENCE_WINDOW_SIZE])
        //          return false;
        //      else
        //          mark N as used;
        // else
        //      return false;
        // endif
        
        if (N > _seq_last) {
            // Clears the skipped slots so that those numbers are still accepted if they arrive
            // later inside the window.
            for (int i = _seq_last + 1; i < N; i++){
                _seq_window[i%SEQUENCE_WINDOW_SIZE] = 0;
            }
            _seq_last = N;
            _seq_window[N%SEQUENCE_WINDOW_SIZE] = 1;
            return true;
        }
        else if (N >= _seq_last - SEQUENCE_WINDOW_SIZE + 1 && N <= _seq_last) {
            boolean seen = _seq_window[N%SEQUENCE_WINDOW_SIZE] != 0;
            if (seen) {
                return false;
            }
            else{
                _seq_window[N%SEQUENCE_WINDOW_SIZE] = 1;
                return true;
            }
        }
        else {
            // Numbers below last - 127 are rejected because their slots now belong to newer
            // numbers.
            return false;
        }
    }

   
    public String getPrincipal() {
        // Falls back to "(null)" when the source name cannot be read.
        String principal = "(null)";
        try {
            principal = _context.getSrcName().toString();
        } catch (Exception e) {
            _log.error("unable to get client principal from gss context", e);
        }
        return principal;
    }

}
