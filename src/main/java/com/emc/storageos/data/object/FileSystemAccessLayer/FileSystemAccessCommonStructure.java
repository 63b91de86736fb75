/*
 * Groups plain data holders for file system access: an enum of file kinds, and the entries plus
 * token that make up a directory listing response.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import java.util.List;
import java.util.Map;

/**
 * common data structures for file system access
 */
public class FileSystemAccessCommonStructure {
	public enum FileType {
		regular, directory, symlink
	};

	public static class DirectoryEntry {
		public String oid;
		public FileType fileType;
		public String filename;
		public String zone;
		public Map<String, String> systemMetadata;
	}

	public static class ListDirectoryResponse {
		public List<DirectoryEntry> directoryEntryList;
		public String token;
	}
}
