/*
 * Parses a comma-separated NFS export option string into a mutable set of flags and user names,
 * and renders part of that set back as text. getOptionsFromString builds a fresh instance and
 * applies each token through the setters. Defaults are no access privilege, all flags off and
 * empty user names. processRootUser pulls the value after the equals sign for the root, anonuid
 * and anongid tokens, and toString emits only the access privilege, the flags and the root user.
 */
package com.emc.storageos.nfs.common.mount;

import com.emc.storageos.nfs.common.nfs.AccessPrivilege;

public class MountOptions {
	/**
	 * Stays NONE until a "ro" or "rw" token sets it.
	 */
	private AccessPrivilege _accessPrivilege = AccessPrivilege.NONE;
	private boolean _allDir = false; 
	private boolean _async = false;
	private boolean _authSys = false;
	private boolean _krb5 = false;
	private boolean _krb5i = false;
	private boolean _krb5p = false;
	/**
	 * An empty string means not set; toString calls isEmpty on it, so a null passed to setRootUser
	 * would throw there.
	 */
	private String _rootUser = "";
	private String _anonUser = "";
	private String _anonGroup = "";
	
	public AccessPrivilege getAccessPrivilege() {
		return _accessPrivilege;
	}
	
	public boolean isAllDir() {
		return _allDir;
	}
	
	public boolean isAsync() {
		return _async;
	}
	
	public boolean isAuthSys() {
		return _authSys;
	}
	
	public boolean isKrb5() {
		return _krb5;
	}
	
	public boolean isKrb5i() {
		return _krb5i;
	}

	public boolean isKrb5p() {
		return _krb5p;
	}
	
	public String getRootUser() {
		return _rootUser;
	}
	
	public String getAnonUser() {
		return _anonUser;
	}
	
	public String getAnonGroup() {
		return _anonGroup;
	}

	public void setAccessPrivilege(AccessPrivilege accessPrivilege) {
		this._accessPrivilege = accessPrivilege;
	}
	
	public void setAllDir(boolean allDir) {
		this._allDir = allDir;
	}

	public void setAsync(boolean async) {
		this._async = async;
	}

	public void setAuthSys(boolean authSys) {
		this._authSys = authSys;
	}

	public void setKrb5(boolean krb5) {
		this._krb5 = krb5;
	}
	
	public void setKrb5i(boolean krb5i) {
		this._krb5i = krb5i;
	}

	public void setKrb5p(boolean krb5p) {
		this._krb5p = krb5p;
	}
	
	public void setRootUser(String userName) {
		this._rootUser = userName;
	}
	
	public void setAnonUser(String userName) {
		this._anonUser = userName;
	}
	
	public void setAnonGroup(String userName) {
		this._anonGroup = userName;
	}
	
	/**
	 * Tokens are applied in order, so a later one overrides an earlier one: "ro,rw" ends as
	 * READ_WRITE. Unrecognized tokens are ignored, and a null string throws NullPointerException
	 * at the first replace call.
	 */
	public static MountOptions getOptionsFromString(String optionsString) {
		// ro,nointr,typefs,root=host1
		String trimmedOptions = optionsString.replace(" ", "");
		// Spaces were stripped first, so "ro, root=host1" splits into "ro" and "root=host1".
		String[] options = trimmedOptions.split(",");
		MountOptions mountOptions = new MountOptions();
		for (String option : options) {
			// Only this switch is case-insensitive; the prefix checks below use the token as
			// written, so "ROOT=x" is not picked up.
			switch (option.toLowerCase()) {
			case "ro":
				mountOptions.setAccessPrivilege(AccessPrivilege.READ_ONLY);
				break;
				
			case "rw":
				mountOptions.setAccessPrivilege(AccessPrivilege.READ_WRITE);
				break;

			case "alldir":
				mountOptions.setAllDir(true);
				break;
				
			case "async":
				mountOptions.setAsync(true);
				break;

			case "authsys":
				mountOptions.setAuthSys(true);
				break;

			case "krb5":
				mountOptions.setKrb5(true);
				break;

			case "krb5i":
				mountOptions.setKrb5i(true);
				break;

			case "krb5p":
				mountOptions.setKrb5p(true);
				break;

			default:
				break;
			}
			
			// A token like "root=host1" goes to the switch's default and is handled here, which
			// sets root user "host1".
			if (option.startsWith("root=")) {
				mountOptions.setRootUser(processRootUser(option));
			}
			
			if (option.startsWith("anonuid=")) {
				mountOptions.setAnonUser(processRootUser(option));
			}
			
			if (option.startsWith("anongid=")) {
				mountOptions.setAnonGroup(processRootUser(option));
			}
		}
		
		return mountOptions;
	}
	
	/**
	 * Strips double and single quotes, then splits on "="; anything other than exactly one key and
	 * one value gives an empty string, as with "root=" (one part) or "root=a=b" (three parts).
	 */
	private static String processRootUser (String option) {
		option = option.replace("\"", "");
		option = option.replace("'", "");
		String trimOption = option.trim();
		String [] splits = trimOption.split("=");
		if (splits.length != 2) {
			return "";
		}
		
		String userName = splits[1];
		return userName;
	}
	
	/**
	 * Produces for example "Mount Options : ro,alldir,root=host1"; each flag token carries a
	 * trailing comma, so output without a root user ends in a comma.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Mount Options : ");
		
		if (_accessPrivilege == AccessPrivilege.READ_ONLY) {
			sb.append("ro,");
		}
		
		if (_accessPrivilege == AccessPrivilege.READ_WRITE) {
			sb.append("rw,");
		}
		
		if (_allDir) {
			sb.append("alldir,");
		}
		
		if (_async) {
			sb.append("async,");
		}
		
		if (_authSys) {
			sb.append("authsys,");
		}
		
		if (_krb5) {
			sb.append("krb5,");
		}
		
		if (_krb5i) {
			sb.append("krb5i,");
		}
		
		if (_krb5p) {
			sb.append("krb5p,");
		}
		
		if (!_rootUser.isEmpty()) {
			sb.append("root=" + _rootUser);
		}

		return sb.toString();
	}
}
