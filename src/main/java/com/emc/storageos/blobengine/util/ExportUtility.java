/*
 * Command-line tool that edits, per tenant, the NFS export list and the uid/gid-to-name mappings
 * kept in the database. main builds a Spring context from dbclient-conf.xml, starts the DbClient
 * bean held in a static field, and dispatches on the first argument, taking the second as the
 * tenant. Export lines live in a TenantExports object whose id is the tenant string parsed as a
 * URI, and each line added also stores an MD5-based export id in the ExportPathIds key-value
 * store. User and group mappings are pairs of FileKeyValue entries keyed by tenant, kind and id or
 * name; listing, lookup and clearing recover these keys by hex-decoding the part of each object id
 * after its first colon.
 */
package com.emc.storageos.blobengine.util;

import com.emc.storageos.db.client.DbClient;
import com.emc.storageos.db.client.model.FileKeyValue;
import com.emc.storageos.db.client.model.StringSet;
import com.emc.storageos.db.client.model.TenantExports;
import com.emc.storageos.kv.DbCacheLoader;
import com.emc.storageos.kv.DbCachePersister;
import com.emc.storageos.kv.KeyValueSerializers;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.google.common.primitives.Ints;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ExportUtility {
    
    /**
     * Bean name looked up in the Spring context loaded by main; it must match the id declared in
     * dbclient-conf.xml.
     */
    private static final String SERVICE_BEAN = "dbclient";
    
    /**
     * Set once in main before any command runs; populateMappings reads this field rather than a
     * parameter, so it must be called only after main has assigned it.
     */
    private static DbClient dbClient;
    
    /**
     * One shared reader over System.in for all prompts, because separate BufferedReaders would
     * each buffer ahead and could swallow lines meant for a later question in generateEntry.
     */
    private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));
    
    public static void main(String[] args) throws Exception {
        
        // Held outside the try so the finally block can close the context even when start-up or a
        // command throws.
        FileSystemXmlApplicationContext ctx = null;
        try {
            ctx = new FileSystemXmlApplicationContext("classpath:dbclient-conf.xml");
            dbClient = (DbClient) ctx.getBean(SERVICE_BEAN);
            // The client is started before any command, including the ones that only print usage.
            dbClient.start();
            
            if (args == null) {
                System.out.println("args is null : ");
                printUsage();
            } else {
                String command = args.length > 0 ? args[0] : "";
                
                // With zero or one argument only clearAll and clientapicli are accepted; every
                // other command needs a tenant as the second argument.
                if (args.length <= 1) {
                    if (args.length == 1 && command.equalsIgnoreCase("clearAll")) {
                        // clearAll takes no tenant and removes every FileKeyValue in the store,
                        // not just one tenant's.
                        clearAll(dbClient);
                    } else if (args.length == 1 && command.equalsIgnoreCase("clientapicli")) {
                        // clientapicli needs no further action
                    } else {
                        printUsage();
                    }
                } else {
                    // The tenant string is later parsed as a URI for TenantExports ids and used as
                    // the prefix of mapping keys; a parse failure in a branch that calls new URI
                    // directly reaches the outer catch.
                    String tenant = args[1];
                    
                    if (command.equalsIgnoreCase("addexportfile")) {
                        // Without a third argument the system exports file is read.
                        String fp = "/etc/exports";
                        if (args.length > 2) {
                            fp = args[2];
                        }
                        addExportsFromFile(dbClient, tenant, fp);
                    } else if (command.equalsIgnoreCase("addpath")) {
                        String path = "";
                        
                        if (args.length > 2) {
                            path = args[2];
                        }
                        // A missing path prints usage and returns early; the finally block still
                        // closes the context, but System.exit below is skipped.
                        if (path == null || path.isEmpty()) {
                            printUsage();
                            return;
                        }
                        // Default options: any client, read-write, sub-directory mounts, and all
                        // four auth flavours, matching the defaults generateEntry offers.
                        String entry = path + " *(rw,alldir,authsys,krb5,krb5i,krb5p)";
                        addExportEntry(dbClient, tenant, entry);
                        
                    } else if (command.equalsIgnoreCase("addexportentry")) {
                        String entry = generateEntry();
                        addExportEntry(dbClient, tenant, entry);
                    } else if (command.equalsIgnoreCase("addusermap")) {
                        // args[2] and, for userexists and groupexists, args[3] are read without a
                        // length check, so a short command line throws
                        // ArrayIndexOutOfBoundsException, which the outer catch prints.
                        String userMap = args[2];
                        // An absent fourth argument leaves groupMap null, and addUserMap then
                        // skips group mappings.
                        String groupMap = args.length > 3 ? args[3] : null;
                        addUserMap(dbClient, tenant, userMap, groupMap);
                    } else if (command.equalsIgnoreCase("addgroupmap")) {
                        String groupMap = args[2];
                        addUserMap(dbClient, tenant, null, groupMap);
                    } else if (command.equalsIgnoreCase("userexists")) {
                        String uid = args[2];
                        String username = args[3];
                        // The boolean selects user keys (true) or group keys (false) in
                        // doesEntryExist; a non-numeric uid throws NumberFormatException before
                        // the lookup.
                        doesEntryExist(dbClient, tenant, Integer.parseInt(uid), username, true);
                    } else if (command.equalsIgnoreCase("groupexists")) {
                        String uid = args[2];
                        String username = args[3];
                        doesEntryExist(dbClient, tenant, Integer.parseInt(uid), username, false);
                    } else if (command.equalsIgnoreCase("listexports")) {
                        TenantExports tenantExports = dbClient.queryObject(TenantExports.class, new URI(tenant));
                        if (tenantExports == null) {
                            System.out.println("Exports =====EMPTY====================");
                        } else {
                            StringSet exports = tenantExports.getExports();
                            System.out.println("Exports =========================");
                            for (String s : exports) {
                                System.out.println(s);
                            }
                            System.out.println("=================================");
                        }
                    } else if (command.equalsIgnoreCase("clearexports")) {
                        // Fetches every TenantExports id regardless of tenant, so this command
                        // clears all tenants even though it takes one; the tenant argument is not
                        // used here.
                        List<URI> uris = dbClient.queryByType(TenantExports.class);
                        List<TenantExports> tenantExportList = dbClient
                                .queryObject(TenantExports.class, uris);
                        for (int i = 0; i < tenantExportList.size(); i++) {
                            // Each object is re-read by id before removal, and its id is printed
                            // afterwards.
                            TenantExports tenantExports = dbClient.queryObject(TenantExports.class,
                                    tenantExportList.get(i).getId());
                            dbClient.removeObject(tenantExports);
                            System.out.println("Removed tenantExports for tenant : " + tenantExports.getId());
                        }
                        
                    } else if (command.equalsIgnoreCase("clearexport")) {
                        // The entry is rebuilt as path plus a single space plus the client/options
                        // token, so it only matches a stored line that has exactly that form and
                        // spacing.
                        String entry = args[2] + ' ' + args[3];
                        TenantExports tenantExports = new TenantExports();
                        tenantExports.setId(new URI(tenant));
                        tenantExports = dbClient.queryObject(TenantExports.class, tenantExports.getId());
                        if (tenantExports != null) {
                            StringSet stringSet = tenantExports.getExports();
                            System.out.println("string set : " + stringSet + ", entry : " + entry);
                            // A line not present in the stored set, or a tenant with no
                            // TenantExports, makes the command throw, which the outer catch
                            // prints.
                            if (stringSet.contains(entry)) {
                                stringSet.remove(entry);
                                tenantExports.setExports(stringSet);
                                dbClient.persistObject(tenantExports);
                                DbCachePersister<String, String> dbCacheExportPath =
                                        new DbCachePersister<String, String>(KeyValueStore.DbType.ExportPathIds,
                                                KeyValueSerializers.StringSer, KeyValueSerializers.StringSer);
                                // The export path is the first whitespace-separated token, e.g.
                                // "/s3/b1 *(rw)" yields "/s3/b1".
                                String exportPath = entry.split("\\s+")[0];
                                try {
                                    // The cache key is the lowercase hex of the MD5 digest of the
                                    // path's UTF-8 bytes; that id is removed from ExportPathIds
                                    // after the updated set has been persisted.
                                    byte[] pathInBytes = exportPath.getBytes("UTF-8");
                                    MessageDigest md = MessageDigest.getInstance("MD5");
                                    byte[] exportMd5sum = md.digest(pathInBytes);
                                    String exportId = Hex.encodeHexString(exportMd5sum);
                                    dbCacheExportPath.remove(exportId);
                                } catch (NoSuchAlgorithmException e) {
                                    throw new Exception("Failed to calculate exportId due to {} ", e);
                                } catch (UnsupportedEncodingException e) {
                                    throw new Exception("Failed to decode UTF-8 encoding for export due to {} ", e);
                                }
                            } else {
                                throw new Exception("Entry is not found");
                            }
                        } else {
                            throw new Exception("Entry is not found");
                        }
                    } else if (command.equalsIgnoreCase("clearusermap")) {
                        clearUserMap(dbClient, tenant);
                    } else if (command.equalsIgnoreCase("listusermap")) {
                        listUserMap(dbClient, tenant);
                    } else if (command.equalsIgnoreCase("listexportids")) {
                        listExportIds(KeyValueStore.DbType.ExportPathIds, dbClient, tenant);
                    }
                }
            }
            
        } catch (Exception e) {
            // Every failure from any command ends here and is only printed.
            e.printStackTrace();
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
        
        // Runs after the finally block, so the process exits with status 0 whether or not a
        // command failed.
        System.exit(0);
    }
    
    /**
     * Prints the command summary; clearAll and listexportids are accepted by main but not listed
     * here.
     */
    private static void printUsage() {
        System.out.println("Usage :"
                + " ====================================================== \n"
                + "java com.emc.storageos.blobengine.util.ExportUtility CMD TENANT \n"
                + " E.g. :"
                + " addexportfile s3 /etc/exports : file should be owned by storageos user)"
                + " \n"
                + "addexportentry s3 : interactive way of adding export entry"
                + "\n"
                + "  addpath s3 path: adds export path with default options"
                + "\n"
                + "clearexports s3 : clears all export paths for tenant s3"
                + "\n"
                + "listexports s3 : list all export paths for tenant s3"
                + "\n"
                + "userexists s3 uid username : check if user exists with username or uid"
                + "\n"
                + "groupexists s3 gid groupname : check if group exists with groupname or gid"
                + "\n"
                + "addusermap s3 1:user@vipr-nfs.local,2:u2@asdf.com 1:g1@group.local : add user mapping and group mapping. groupmap can be empty"
                + "\n"
                + "addgroupmap s3 1:g1@group.local : add only group mapping"
                + "\n"
                + "clearusermap s3 : clears user mapping and group mapping for the specific user"
                + "\n"
                + "listusermap s3 : list user mapping and group mapping for the specific user"
                + "\n"
                + "=============================================================================");
    }
    
    /**
     * Removes this tenant's user and group mappings, both id-keyed and name-keyed, by scanning
     * every FileKeyValue and decoding each id back to its key string.
     */
    private static void clearUserMap(DbClient dbClient, String tenant) {
        List<URI> uris = dbClient.queryByType(FileKeyValue.class);
        List<FileKeyValue> fileKeyValueList = dbClient
                .queryObject(FileKeyValue.class, uris);
        for (int i = 0; i < fileKeyValueList.size(); i++) {
            // The object is re-read by id; a null result is skipped by the check below rather than
            // removed.
            FileKeyValue fileKeyValue = dbClient.queryObject(FileKeyValue.class,
                            fileKeyValueList.get(i).getId());
            String uri = fileKeyValueList.get(i).getId().toString();
            // Only consider valid tenantUserMap entries
            if (!isUserGroupMapEntry(uri)) {
                continue;
            }
            // Decode the dbString: the hex part after the type
            byte[] keyBytes = org.springframework.security.crypto.codec.Hex
                    .decode(uri.substring(uri.indexOf(":") + 1));
            String keyStr = KeyValueSerializers.StringDeser.deserialize(keyBytes);
            // Keys start with "<tenant>:u:" or "<tenant>:g:"; only the tenant's own are removed.
            if (fileKeyValue != null && (keyStr.startsWith(tenant + ":u:") || keyStr.startsWith(tenant + ":g:"))) {
                dbClient.removeObject(fileKeyValue);
                System.out.println("Removed object : " + keyStr);
            }
        }
    }
    
    /**
     * Returns true when the text before the first colon, trimmed, equals dbType; an id with no
     * colon returns false. Example: dbType "T" with "T:6162" gives true, and with "TX:6162" gives
     * false.
     */
    private static boolean isDbTypeEntry(String dbType, String keyString) {
        int firstColon = keyString.indexOf(":");
        if (firstColon == -1) {
            return false;
        }
        String firstPart = keyString.substring(0, firstColon);
        if (firstPart.trim().equals(dbType)) {
            return true;
        }
        return false;
    }
    
    private static boolean isUserGroupMapEntry(String keyString) {
        return isDbTypeEntry(KeyValueStore.DbType.TenantUserGroupMap, keyString);
    }
    
    
    /**
     * Scans every mapping of the tenant and returns true on the first key whose id equals uid or
     * whose name equals userName; it prints the match it finds. Keys are expected as
     * tenant:kind:idOrName, and a mapping key with fewer than two colons throws
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    private static boolean doesEntryExist(DbClient dbClient, String tenant, int uid, String userName, boolean isUser) {
        // Two loaders over the same store: id keys hold a name value and name keys hold an id
        // value, so each needs its own value deserializer.
        DbCacheLoader<String, Integer> dbCacheIDStore = new DbCacheLoader<String, Integer>(KeyValueStore.DbType.TenantUserGroupMap,
                KeyValueSerializers.StringSer, KeyValueSerializers.IntegerDeser);
        DbCacheLoader<String, String> dbCacheNameStore = new DbCacheLoader<String, String>(KeyValueStore.DbType.TenantUserGroupMap,
                KeyValueSerializers.StringSer, KeyValueSerializers.StringDeser);
        
        List<URI> uris = dbClient.queryByType(FileKeyValue.class);
        List<FileKeyValue> fileKeyValueList = dbClient
                .queryObject(FileKeyValue.class, uris);
        // id and user are reassigned on every matching key and are only meaningful inside the
        // iteration that sets them.
        int id = -1;
        
        String user = "";
        for (int i = 0; i < fileKeyValueList.size(); i++) {
            String uri = fileKeyValueList.get(i).getId().toString();
            
            // Only consider valid tenantUserMap entries
            if (isUserGroupMapEntry(uri)) {
                String hexEncodedId = uri.substring(uri.indexOf(":") + 1);
                
                // Decode the dbString
                byte[] keyBytes = org.springframework.security.crypto.codec.Hex
                        .decode(hexEncodedId);
                String keyStr = KeyValueSerializers.StringDeser.deserialize(keyBytes);
                
                String tenantForKey = keyStr.substring(0, keyStr.indexOf(":"));
                if (tenant.equals(tenantForKey)) {
                    // Only consider user entries for users and group entries for groups
                    String userOrGroup = keyStr.substring(keyStr.indexOf(":") + 1,
                            StringUtils.ordinalIndexOf(keyStr, ":", 2));
                    // Skips "u" keys when searching groups and "g" keys when searching users; a
                    // key of any other kind is never skipped.
                    if (!((!userOrGroup.equals("u") || isUser) && (!userOrGroup.equals("g") || !isUser))) {
                        continue;
                    }
                    String lastPartOfKey = keyStr.substring(keyStr.lastIndexOf(":") + 1);
                    // Check if it is id or user name
                    boolean idKey = false;
                    try {
                        // A numeric last segment marks an id key, e.g. "s3:u:1001"; its stored
                        // value is the name, loaded on the next step.
                        id = Integer.parseInt(lastPartOfKey);
                        idKey = true;
                        user = dbCacheNameStore.load(keyStr);
                        if (id == uid || userName.equals(user)) {
                            System.out.println("Entry exists for "+ id + " : " + user);
                            return true;
                        }
                    } catch (NumberFormatException e) {
                    } catch (Exception e) {
                        // A failed name load is printed, and because idKey is already true the
                        // name branch is not tried for this key.
                        System.out.println(e);
                    }
                    
                    if (!idKey) {
                        // For a name key such as "s3:u:alice" the name is the last segment itself
                        // and the id is loaded from the store; load failures are ignored and the
                        // scan continues.
                        user = lastPartOfKey;
                        try {
                            id = dbCacheIDStore.load(keyStr);
                            if (id == uid || userName.equals(user)) {
                                System.out.println("Entry exists for "+ id + " : " + user);
                                return true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        
        // Reached when no key of the tenant matched, including when the store has no FileKeyValue
        // objects.
        return false;
    }
    
    /**
     * Sorts the tenant's mappings into four lists: id-to-name for id keys and name-to-id (reverse)
     * for name keys, each split into user and group; any kind other than "u" lands in the group
     * lists.
     */
    private static void listUserMap(DbClient dbClient, String tenant) {
        DbCacheLoader<String, Integer> dbCacheIDStore = new DbCacheLoader<String, Integer>(KeyValueStore.DbType.TenantUserGroupMap,
                KeyValueSerializers.StringSer, KeyValueSerializers.IntegerDeser);
        DbCacheLoader<String, String> dbCacheNameStore = new DbCacheLoader<String, String>(KeyValueStore.DbType.TenantUserGroupMap,
                KeyValueSerializers.StringSer, KeyValueSerializers.StringDeser);
        
        List<String> userMaps = new ArrayList<String>();
        List<String> groupMaps = new ArrayList<String>();
        List<String> revUserMaps = new ArrayList<String>();
        List<String> revGroupMaps = new ArrayList<String>();
        
        List<URI> uris = dbClient.queryByType(FileKeyValue.class);
        List<FileKeyValue> fileKeyValueList = dbClient
                .queryObject(FileKeyValue.class, uris);
        if (fileKeyValueList != null) {
            System.out.println("Total Entries in keyvalue store: " + fileKeyValueList.size());
        }
        // fileKeyValueList is used here without the null check applied to the count print above.
        for (int i = 0; i < fileKeyValueList.size(); i++) {
            // Reset for each object so a failed parse does not carry over an id from the previous
            // key.
            int id = -1;
            
            String uri = fileKeyValueList.get(i).getId().toString();
            
            // Only consider valid tenantUserMap entries
            if (isUserGroupMapEntry(uri)) {
                String hexEncodedId = uri.substring(uri.indexOf(":") + 1);
                // Decode the dbString
                byte[] keyBytes = org.springframework.security.crypto.codec.Hex
                        .decode(hexEncodedId);
                String keyStr = KeyValueSerializers.StringDeser.deserialize(keyBytes);
                String lastPartOfKey = keyStr.substring(keyStr.lastIndexOf(":") + 1);
                boolean idKey = false;
                // The kind is the text between the first and second colons; a key with fewer than
                // two colons throws here, outside the try below.
                String userOrGroup = keyStr.substring(keyStr.indexOf(":") + 1,
                        StringUtils.ordinalIndexOf(keyStr, ":", 2));
                try {
                    id = Integer.parseInt(lastPartOfKey);
                    idKey = true;
                } catch (NumberFormatException e) {
                }
                String tenantForKey = keyStr.substring(0, keyStr.indexOf(":"));
                try {
                    // Id keys of this tenant load their name value; other tenants' keys match
                    // neither branch and are ignored.
                    if (idKey && tenant.equals(tenantForKey)) {
                        String value = dbCacheNameStore.load(keyStr);
                        
                        if (userOrGroup.equals("u")) {
                            userMaps.add(id + ":" + value);
                        } else {
                            groupMaps.add(id + ":" + value);
                        }
                    } else if (tenant.equals(tenantForKey)) {
                        // Name keys load their id and are listed as name:id, e.g. "alice:1001".
                        id = dbCacheIDStore.load(keyStr);
                        if (userOrGroup.equals("u")) {
                            revUserMaps.add(lastPartOfKey + ":" + id);
                        } else {
                            revGroupMaps.add(lastPartOfKey + ":" + id);
                        }
                    }
                    
                }catch (Exception e) {
                    // A failed load is printed and the entry is left out of the lists, so one bad
                    // value does not stop the listing.
                    e.printStackTrace();
                }
            }
        }
        
        // Sorting is by string, so "10:bob" comes before "2:alice".
        Collections.sort(userMaps);
        Collections.sort(groupMaps);
        Collections.sort(revUserMaps);
        Collections.sort(revGroupMaps);
        System.out.println("User Maps =========================");
        printToConsole(userMaps);
        System.out.println("=========================================");
        System.out.println("Reverse User Maps =========================");
        printToConsole(revUserMaps);
        System.out.println("=========================================");
        System.out.println("Group Maps =========================");
        printToConsole(groupMaps);
        System.out.println("=========================================");
        System.out.println("Reverse Group Maps =========================");
        printToConsole(revGroupMaps);
        System.out.println("=========================================");
        
    }

    /**
     * Prints one entry per line in list order; used for all four mapping lists.
     */
    private static void printToConsole(List<String> userMaps) {
        for (String map : userMaps) {
            System.out.println(map);
        }
    }

    /**
     * A null or empty map is skipped, so addgroupmap passes null for users and only group mappings
     * are written.
     */
    private static void addUserMap(DbClient dbClient, String tenant, String userMap, String groupMap) {
        if (userMap != null && !userMap.isEmpty()) {
            populateMappings(KeyValueStore.DbType.TenantUserGroupMap, tenant, ":u:", userMap, "user");
        }
        if (groupMap != null && !groupMap.isEmpty()) {
            populateMappings(KeyValueStore.DbType.TenantUserGroupMap, tenant, ":g:", groupMap, "group");
        }
    }
    
    /**
     * Loads the tenant's TenantExports or starts a new one with an empty set, adds the entry,
     * persists it, and then stores the entry's path id in ExportPathIds.
     */
    private static void addExportEntry(DbClient dbClient, String tenant, String entry) {
        TenantExports tenantExports = new TenantExports();
        try {
            // The id is set only to query by it; the query result replaces this object, and when
            // nothing is found a fresh one is built again below.
            tenantExports.setId(new URI(tenant));
        } catch (URISyntaxException e) {
            System.out.println("URI creation exception : " + e);
            return;
        }
        
        tenantExports = dbClient.queryObject(TenantExports.class, tenantExports.getId());
        System.out.println(entry);
        StringSet stringSet;
        if (tenantExports != null) {
            stringSet = tenantExports.getExports();
        } else {
            tenantExports = new TenantExports();
            try {
                tenantExports.setId(new URI(tenant));
            } catch (URISyntaxException e) {
                System.out.println("URI creation exception : " + e);
                return;
            }
            stringSet = new StringSet();
        }
        stringSet.add(entry);
        tenantExports.setExports(stringSet);
        
        dbClient.persistObject(tenantExports);
        // Runs after the persist, so a failure to store the path id leaves the export line saved
        // without its id.
        saveExportEntryPath(entry);
    }
    
    
    /**
     * Builds an export line from prompts, e.g. all defaults give "/s3/mybucket1
     * *(rw,alldir,authsys,krb5,krb5i,krb5p)", and answering no to every option gives
     * "/s3/mybucket1 *(rw)".
     */
    private static String generateEntry() {
        String path = getInput("Enter export path:", "/s3/mybucket1");
        String clientip = getInput("Enter client ipaddress", "*");
        String readOnly = getBooleanInput("is ready only?", false) ? "ro" : "rw";
        
        String alldir = getBooleanInput("Allow mounting sub-directories?", true) ? "alldir" : "";
        String authsys = getBooleanInput("Allow auth sys?", true) ? "authsys" : "";
        String krb5 = getBooleanInput("Allow krb5?", true) ? "krb5" : "";
        String krb5i = getBooleanInput("Allow krb5i?", true) ? "krb5i" : "";
        String krb5p = getBooleanInput("Allow krb5p?", true) ? "krb5p" : "";
        // The access mode is always followed by a comma, so there is always one trailing comma for
        // the trim below to drop.
        String entry = path + " " + clientip + "(" + readOnly + ",";
        if (!alldir.isEmpty()) {
            entry += alldir + ",";
        }
        if (!authsys.isEmpty()) {
            entry += authsys + ",";
        }
        if (!krb5.isEmpty()) {
            entry += krb5 + ",";
        }
        if (!krb5i.isEmpty()) {
            entry += krb5i + ",";
        }
        if (!krb5p.isEmpty()) {
            entry += krb5p + ",";
        }
        // Replaces the final comma with the closing parenthesis.
        entry = entry.substring(0, entry.length() - 1) + ")";
        return entry;
    }

    /**
     * Accepts y, yes, n or no in any case; any other answer, end of input or a read error returns
     * initValue.
     */
    private static boolean getBooleanInput(String question, boolean initValue) {
        System.out.println(question + "(y/n):");
        BufferedReader bf = STDIN;
        String s = null;
        try {
            s = bf.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (s != null && (s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes"))) {
            return true;
        } else if (s != null && (s.equalsIgnoreCase("n") || s.equalsIgnoreCase("no"))) {
            return false;
        }
        return initValue;
    }

    /**
     * An empty line, end of input or a read error returns initValue; the assert only runs when
     * assertions are enabled.
     */
    private static String getInput(String question, String initValue) {
        assert (initValue != null && !initValue.isEmpty());
        // The prompt shows the default value so that pressing Enter accepts it.
        System.out.println(question + "(default:" + initValue + ":");
        BufferedReader bf = STDIN;
        String s = null;
        try {
            s = bf.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (s != null && !s.isEmpty()) {
            return s;
        }
        return initValue;
    }


    /**
     * A file that does not exist only prints "Adding exports" and changes nothing; a file that
     * cannot be read prints the cause and returns before any write.
     */
    private static void addExportsFromFile(DbClient dbClient, String tenant, String path) {
        System.out.println("Adding exports");
        Path exportFilePath = Paths.get(path);
        if (Files.exists(exportFilePath)) {
            Map<Integer, String> exportMap = new HashMap<Integer, String>();
            List<String> lines = null;
            try {
                lines = Files.readAllLines(exportFilePath, StandardCharsets.UTF_8);
            } catch (IOException e) {
                System.out.println("Export file not readable, Cause : " + e);
                return;
            }
            TenantExports tenantExports = new TenantExports();
            try {
                tenantExports.setId(new URI(tenant));
            } catch (URISyntaxException e) {
                System.out.println("URI creation exception : " + e);
                return;
            }
            
            // Lines from the file are added to the tenant's existing set, not substituted for it.
            tenantExports = dbClient.queryObject(TenantExports.class, tenantExports.getId());
            StringSet stringSet;
            if (tenantExports != null) {
                stringSet = tenantExports.getExports();
            } else {
                tenantExports = new TenantExports();
                try {
                    tenantExports.setId(new URI(tenant));
                } catch (URISyntaxException e) {
                    System.out.println("URI creation exception : " + e);
                    return;
                }
                stringSet = new StringSet();
            }
            // Blank and comment lines are skipped; every other line is added verbatim.
            for (String line : lines) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    // The untrimmed line is stored, so leading or trailing spaces become part of
                    // the entry, and a later clearexport must match them exactly.
                    stringSet.add(line);
                }
            }
            tenantExports.setExports(stringSet);
            dbClient.persistObject(tenantExports);
            
            // Path ids are saved for every entry in the set, including ones already stored before
            // this file was read.
            for (Iterator<String> it = stringSet.iterator(); it.hasNext();) {
                String exportEntryPath = it.next();
                saveExportEntryPath(exportEntryPath);
            }
        }
    }
    
    /**
     * Parses "id:name,id:name" and, for each pair, writes two keys, e.g. tenant s3, kind ":u:" and
     * "1001:Alice" give "s3:u:alice" -> 1001 and "s3:u:1001" -> "alice". Pairs are handled in
     * order, so when a later pair is malformed and throws, the earlier pairs stay written.
     */
    private static void populateMappings(String dbType,
            String tenant, String userOrGroup, String mappings, String whichMappings)
            throws IllegalArgumentException {
        DbCachePersister<String, String> dbCacheNameStore = new DbCachePersister<String, String>(dbType,
                KeyValueSerializers.StringSer, KeyValueSerializers.StringSer);
        DbCachePersister<String, Integer> dbCacheIdStore = new DbCachePersister<String, Integer>(dbType,
                KeyValueSerializers.StringSer, KeyValueSerializers.IntegerSer);
        
        if (mappings == null || mappings.isEmpty()) {
            return;
        }

        for (String part : mappings.split(",")) {
            String[] kv = part.split(":");
            // A pair without exactly one colon, such as "1001" or "1:a:b", aborts the whole call
            // with IllegalArgumentException.
            if (kv.length != 2) {
                String errorMessage = String.format(
                        "Error while parsing %s mappings provided in the config as '%s'", whichMappings, mappings);
                System.out.println(errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }

            // Ints.tryParse returns null instead of throwing for a non-numeric id, which is then
            // reported the same way.
            Integer id = Ints.tryParse(kv[0].trim());
            if (id == null) {
                String errorMessage = String
                        .format("Error while parsing %s mapping provided in the config as '%s'", whichMappings, part);
                System.out.println(errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }
            // Names are stored in lower case, so later lookups by name must use the lower-case
            // form.
            String name = kv[1].trim().toLowerCase();
            // A pair whose id or name already exists for this tenant and kind is skipped with a
            // message instead of being overwritten.
            if (doesEntryExist(dbClient, tenant, id, name, whichMappings.equals("user"))) {
                System.out.println("Could not add tenant:" + tenant + " id:" + id + " name:" + name);
                continue;
            }
            String idKey = tenant + userOrGroup + id.toString();
            String nameKey = tenant + userOrGroup + name;
            System.out.println("Adding " + whichMappings + " entry " + idKey + " to the map " + name);
            System.out.println("Adding " + whichMappings + " entry " + nameKey + " to the map " + id.toString());
            try {
                // The name key is written before the id key; if the first write fails the second
                // is skipped, and if the second fails only the name-to-id key exists.
                dbCacheIdStore.persist(nameKey, id);
                dbCacheNameStore.persist(idKey, name);
            } catch (ExecutionException e) {
                e.printStackTrace();
                System.out.println("Unable to store id : " + id + " name : " + name);
            }
        }
    }

    /**
     * Derives the path from an export line and stores MD5-string id -> path in ExportPathIds; a
     * failed write is printed, not rethrown, so callers carry on.
     */
    private static void saveExportEntryPath(String exportEntryPath) {
        String exportPath = ExportsService.getExportPathFromExportEntry(exportEntryPath);
        DbCachePersister<String, String> dbCacheExportPath =
                new DbCachePersister<String, String>(KeyValueStore.DbType.ExportPathIds,
                        KeyValueSerializers.StringSer, KeyValueSerializers.StringSer);
        String exportId = Nfs3Utils.generateMd5String(exportPath);
        
        try {
            dbCacheExportPath.persist(exportId, exportPath);
            System.out.println("=================================");
            System.out.println("Saved " + exportId + " -> " + exportPath);
            System.out.println("=================================");
        } catch (ExecutionException e) {
            e.printStackTrace();
            System.out.println("Unable to store exportId : " + exportId + " exportPath : " + exportPath);
        }
    }

    /**
     * Returns the decoded key string mapped to the raw value bytes for every FileKeyValue whose id
     * starts with dbType; a repeated key keeps the last value seen.
     */
    private static Map<String, byte[]> getEntries(String dbType, DbClient dbClient) {
        List<URI> uris = dbClient.queryByType(FileKeyValue.class);
        List<FileKeyValue> fileKeyValueList = dbClient.queryObject(FileKeyValue.class, uris);
        if (fileKeyValueList != null) {
            System.out.println("Total Entries in keyvalue store: " + fileKeyValueList.size());
        }
        Map<String, byte[]> entryMap = new HashMap<String, byte[]>();
        // Dereferences the list without the null check used for the count print above.
        for (int i = 0; i < fileKeyValueList.size(); i++) {
            String uri = fileKeyValueList.get(i).getId().toString();
            
            // Only consider entries of the requested dbType
            if (isDbTypeEntry(dbType, uri)) {
                String actualId = uri.substring(uri.indexOf(":") + 1);
                // Decode the dbString
                byte[] keyBytes = org.springframework.security.crypto.codec.Hex
                        .decode(actualId);
                String keyStr = KeyValueSerializers.StringDeser.deserialize(keyBytes);
                entryMap.put(keyStr, fileKeyValueList.get(i).getDataObject());
            }
        }
        
        return entryMap;
    }

    /**
     * Lists stored export ids whose path belongs to the tenant, comparing tenant names without
     * regard to case.
     */
    private static void listExportIds(String dbType, DbClient dbClient, String tenant) {
        // Entries are read from a HashMap, so the printed order is not sorted.
        Map<String, byte[]> exportIdMap = getEntries(KeyValueStore.DbType.ExportPathIds, dbClient);
        System.out.println("ExportId -> ExportPath");
        System.out.println("=================================");
        for (Iterator<Map.Entry<String, byte[]>> it = exportIdMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, byte[]> export = it.next();
            if (!Nfs3Utils.getTenantFromPath(new String(export.getValue())).equalsIgnoreCase(tenant)) {
                continue;
            }
            System.out.println(export.getKey() + " -> " + new String(export.getValue()));
        }
        System.out.println("=================================");
    }
    
    /**
     * Removes every FileKeyValue in the store, mappings and export ids of all tenants alike, and
     * prints the count and ids; TenantExports objects are left as they are.
     */
    private static void clearAll(DbClient dbClient) {
        List<URI> uris = dbClient.queryByType(FileKeyValue.class);
        List<FileKeyValue> fileKeyValueList = dbClient
                .queryObject(FileKeyValue.class, uris);
        StringBuilder sb = new StringBuilder();
        sb.append(fileKeyValueList.size() + " object being removed : ");
        for (int i = 0; i < fileKeyValueList.size(); i++) {
            dbClient.removeObject(fileKeyValueList.get(i));
            // Each id is followed by a comma, so the printed list ends with one.
            sb.append(fileKeyValueList.get(i).getId() + ",");
        }
        System.out.println(sb.toString());
    }
}
