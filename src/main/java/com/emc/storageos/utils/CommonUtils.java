package com.emc.storageos.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless static checks for tenant names, bucket names and object paths.
 */
public class CommonUtils {

    private static final Logger _log = LoggerFactory.getLogger(CommonUtils.class);

    // Tenant name validation regex
    private static final int MAX_TENANT_NAME_LEN = 255;
    /**
     * Lowercase only, unlike the bucket pattern. It is applied through String.matches, so it is
     * recompiled on every check.
     */
    private static final String TENANT_NAME_PATTERN = "[a-z0-9\\.\\-_]+";
    // i.e. a name should not be an IP address
    private static final String IPV4_ADDR_PATTERN = "^([1]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([1]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([1]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([1]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    /**
     * Matches a leading period, a trailing period or any run of two or more, e.g. ".a", "a." and
     * "a..b".
     */
    private static final String TENANT_NAME_INVALID_PERIOD_PATTERN = "(^\\..*)|(.*\\.$)|(.*\\.{2,}.*)";

    private static final Pattern _TENANT_NAME_INVALID_PERIOD_REGEX_PATTERN = Pattern
            .compile(TENANT_NAME_INVALID_PERIOD_PATTERN);
    private static final Pattern _TENANT_NAME_INVALID_IPV4_ADDR_PATTERN = Pattern
            .compile(IPV4_ADDR_PATTERN);

    // Bucket name validation regex
    private static final int MAX_BUCKET_NAME_LEN = 255;

    // Allowed characters : A to Z and a to z, digits 0 to 9 and '.', '-' and '_'
    private static final String BUCKET_NAME_PATTERN = "[a-zA-Z0-9\\.\\-_]+";
    
    // Leading, trailing or consecutive periods are not allowed
    private static final String BUCKET_NAME_INVALID_PERIOD_PATTERN = "(^\\..*)|(.*\\.$)|(.*\\.{2,}.*)";

    private static final Pattern _BUCKET_NAME_REGEX_PATTERN = Pattern
            .compile(BUCKET_NAME_PATTERN);
    private static final Pattern _BUCKET_NAME_INVALID_PERIOD_REGEX_PATTERN = Pattern
            .compile(BUCKET_NAME_INVALID_PERIOD_PATTERN);
    // i.e. new bucket name should not be an IP address
    private static final Pattern _BUCKET_NAME_INVALID_IPV4_ADDR_PATTERN = Pattern
            .compile(IPV4_ADDR_PATTERN);
	
    /*
     * @param key string value
     * generate md5sum string of a given string
     */
    public static String generateMd5String(String key) {
        // A null key throws NullPointerException, which neither catch handles. Either caught
        // failure returns null; otherwise the 16-byte digest becomes 32 lowercase hex characters.
        try {
            byte[] pathInBytes = key.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] exportMd5sum = md.digest(pathInBytes);
            return Hex.encodeHexString(exportMd5sum);
        } catch (NoSuchAlgorithmException e) {
            _log.error("Failed to calculate md5sum {} ", e);
        } catch (UnsupportedEncodingException e) {
            _log.error("Failed to decode UTF-8 encoding : {} ", e);
        }
        return null;
    }

    /**
     * Add leading and trailing slashes
     *
     * @param path
     * @return Path with slashes
     */
    
    public static String addTrailingSlashes(String path) {
        // Both ends are forced, e.g. "a/b" becomes "/a/b/" and "" becomes "/".
        if (path == null) {
            return null;
        }
        
        String newPath = path;
        if (!path.startsWith("/")) {
            newPath = "/" + path;
        }
        if (!newPath.endsWith("/")) {
            newPath = newPath + "/";
        }

        _log.debug("path {} converted to {}", path, newPath);

        return newPath;
    }

    /**
     * Check if path is valid with /tenant-id/bucket-id/object_path
     * tenant-id can be lowercase alphanumeric, '.', '_' and '-' with length up to 255
     * bucket-id can be alphanumeric, '.', '-' and '_' with length up to 255
     * object_path can be alphanumeric, space, '-' and '_'
     *
     * @param path
     * @return true for valid path, false for invalid path
     */
    
    public static boolean isPathValid(String path) {
       
        // A null path throws here. The leading slash makes split put an empty string at index 0,
        // so the tenant is at index 1 and the bucket at index 2.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        
        // split drops trailing empty strings, so "/t/b/" gives three elements while "/t/" gives
        // only two and is rejected.
        String[] components = path.split("/");
        if (components.length <= 2) {
            return false;
        }
        
        String tenantName = components[1];
        String bucketName = components[2];

        /**
         * Validate Tenant name
         */
        if (isTenantNameValid(tenantName) == false) {
            _log.error("{} is an invalid tenant name.", tenantName);
            return false;
        }
        
        // Verify tenant bucket
        if (validateKeyPool(bucketName) == false ||
                validateS3KeyPool(bucketName)== false) {
            _log.error("{} is an invalid bucket name.", bucketName);
            return false;
        }
        
        // Have a file as well
        // array object has min. following elements
        // tenant, bucket and filename/object
        if (components.length > 3) {
            // An empty or blank segment, as in "/t/b//x" or "/t/b/ /x", is rejected even though
            // the pattern below allows spaces.
            // following file path, alpha num or a combination of '-', '_' is allowed
            Pattern p = Pattern.compile("[a-zA-Z 0-9_-]+");
            for (int i = 3; i < components.length; i++) {
                if (components[i].trim().length() == 0) {
                    // file path cannot be empty
                    _log.error("Invalid path following the bucket.");
                    return false;
                }

                Matcher m = p.matcher(components[i]);
                if (!m.matches()) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /*
     * @param tenant name validation
     * Verify with following criteria
     * 1) empty or null
     * 2) not beyond 255 character
     * 3) only lowercase alphanumeric, '.', '_' and '-' are allowed
     * 4) no dots at starting, trailing end, consecutive
     * 5) IPAddressV4 format are not allowed
     */
    
    private static boolean isTenantNameValid(String tenant) {
        if (tenant == null || tenant.length() == 0) {
            // null & empty not allowed
            return false;
        }
        
        // check 2, 3
        if (tenant.length() > MAX_TENANT_NAME_LEN ||
                tenant.matches(TENANT_NAME_PATTERN) == false) {
            return false;
        }
        
        // check 4
        if (_TENANT_NAME_INVALID_PERIOD_REGEX_PATTERN.matcher(tenant)
                .matches() ||
                // check 5
                _TENANT_NAME_INVALID_IPV4_ADDR_PATTERN
                        .matcher(tenant).matches()) {
            return false;
        }
        return true;
    }

    /**
     * Key-pool name alphanumeric with '.', '-' or '_'. 1 to 255 chars is allowed.
     * 
     * @param keyPoolName
     * @return true for valid name format, false otherwise.
     */
   
    public static boolean validateKeyPool(String keyPoolName) {
        // null, empty name is not allowed
        if (keyPoolName == null || keyPoolName.length() == 0) {
            return false;
        }

        // check the bounds
        if (keyPoolName.length() > MAX_BUCKET_NAME_LEN) {
            return false;
        }

        // check if matches
        return _BUCKET_NAME_REGEX_PATTERN.matcher(keyPoolName).matches();
    }

    /**
     * Key-pool name cannot be an IP address
     * cannot start with period, end with period or
     * have 2 or more consecutive period together 
     * @param keyPoolName key-pool name
     * @return true for valid name format, false otherwise.
     */
    
    public static boolean validateS3KeyPool(String keyPoolName) {
        // key-pool name should not start with period
        // key-pool name should not end with period
        // key-pool name should not have 2+ consecutive period
        if (_BUCKET_NAME_INVALID_PERIOD_REGEX_PATTERN.matcher(keyPoolName).matches() ||
                // key-pool name should not be an IP address
                _BUCKET_NAME_INVALID_IPV4_ADDR_PATTERN.matcher(keyPoolName).matches()) {

            return false;
        }

        return true;
    }

}
