/*
 * Reads and writes the RPCSEC_GSS credential body through XDR. The body is a length word, then for
 * version 1 the version, procedure, sequence number, service and a variable-length context handle.
 * The two nested enums map the wire integers for the procedure and the service level to constants,
 * and their fromValue methods throw IllegalArgumentException on unknown codes, so read fails on
 * those too. For any other version only the length and version are kept, and the rest of the body
 * is skipped. The setters build a credential for write, which needs the context handle, procedure
 * and service set beforehand.
 */
package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an RPCSEC_GSS authentication credentials from an RPC request
 */
public class CredentialsGSS extends Credentials{
	private static final Logger _log = LoggerFactory
			.getLogger(CredentialsGSS.class);
	
	public static final int RPCSEC_GSS_VERS_1 = 1;
	/**
	 * Upper bound on sequence numbers, held as a long so that 0x80000000 (2^31) stays positive.
	 */
	public static final long MAXSEQ   = 0x80000000L;
	/** Maximum size of an RPC credential body (RFC 5531 MAX_AUTH_BYTES) */
	public static final int MAX_AUTH_BYTES = 400;

	private int _version;
	/**
	 * These four fields are filled only when read sees version 1; for other versions they keep
	 * whatever they held before, which is null or zero on a fresh object.
	 */
	private RPCGSSProc _procedure;
	private int _sequenceNum;
	private RPCGSSService _service;
	private byte[] _contextHandle;

	public enum RPCGSSProc {
		RPSEC_GSS_DATA(0),
		RPSEC_GSS_INIT(1),
		RPSEC_GSS_CONTINUE_INIT(2),
		RPSEC_GSS_DESTROY(3);

		private final int _value;

		private RPCGSSProc(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}

		public static RPCGSSProc fromValue(int value) {
			switch (value) {
			case 0:
				return RPSEC_GSS_DATA;
			case 1:
				return RPSEC_GSS_INIT;
			case 2:
				return RPSEC_GSS_CONTINUE_INIT;
			case 3:
				return RPSEC_GSS_DESTROY;
			default:
				throw new IllegalArgumentException("Invalid RPCGSSProc value "
						+ value);
			}	
		}
	}

	public enum RPCGSSService {
		RPC_GSS_SVC_NONE(1),
		RPC_GSS_SVC_INTEGRITY(2),
		RPC_GSS_SVC_PRIVACY(3);

		private final int _value;

		private RPCGSSService(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}

		public static RPCGSSService fromValue(int value) {
			switch (value) {
			case 1:
				return RPC_GSS_SVC_NONE;
			case 2:
				return RPC_GSS_SVC_INTEGRITY;
			case 3:
				return RPC_GSS_SVC_PRIVACY;      	 
			default:
				throw new IllegalArgumentException("Invalid RPCGSSService value "
						+ value);
			}
		}
	}

	public CredentialsGSS() {
		super(RpcAuthInfo.AuthFlavor.RPCSEC_GSS);
	}

	@Override
	public void read(XDR xdr) {
		// The length counts the body bytes after the length word itself; at least 4 are needed
		// because the version word is always read, and more than MAX_AUTH_BYTES is refused.
		mCredentialsLength = xdr.readInt();
		if (mCredentialsLength < 4) {
			_log.error("mCredentialsLength is smaller than 4");
            throw new IllegalArgumentException("Invalid credentials");
		}
		if (mCredentialsLength > MAX_AUTH_BYTES) {
			_log.error("mCredentialsLength {} exceeds {}", mCredentialsLength, MAX_AUTH_BYTES);
			throw new IllegalArgumentException("Invalid credentials");
		}
		_version = xdr.readInt();
		if(_version == RPCSEC_GSS_VERS_1) {
			_procedure = RPCGSSProc.fromValue(xdr.readInt());
			_sequenceNum = xdr.readInt();
			_service = RPCGSSService.fromValue(xdr.readInt());
			_contextHandle = xdr.readVariableOpaque();
		}else {
			// Unsupported version: skip the remaining credential body
			xdr.readFixedOpaque(mCredentialsLength - 4);
		}

	}

	@Override
	public void write(XDR xdr) {
		// 4 bytes for the version plus 16 for procedure, sequence number, service and the handle's
		// length word, then the handle bytes; an 8-byte handle gives 28.
		mCredentialsLength = 4 + 16 + _contextHandle.length;
		xdr.writeInt(mCredentialsLength);
		xdr.writeInt(_version);
		xdr.writeInt(_procedure.getValue());
		xdr.writeInt(_sequenceNum);
		xdr.writeInt(_service.getValue());
		xdr.writeVariableOpaque(_contextHandle);
	}

	public int getVersion() {
		return _version;
	}

	public RPCGSSProc getProcedure() {
		return _procedure;
	}

	public int getSequenceNum() {
		return _sequenceNum;
	}

	public RPCGSSService getService() {
		return _service;
	}

	public byte[] getContextHandle() {
		return _contextHandle;
	}

	public void setVersion(int mVersion) {
		this._version = mVersion;
	}

	public void setProcedure(RPCGSSProc mProcedure) {
		this._procedure = mProcedure;
	}

	public void setSequenceNum(int mSequenceNum) {
		this._sequenceNum = mSequenceNum;
	}

	public void setService(RPCGSSService mService) {
		this._service = mService;
	}

	public void setContext(byte[] mContext) {
		this._contextHandle = mContext;
	}
}
