/*
 * Checks a key pool's CORS configuration and throws ObjectAccessException with
 * ERROR_INVALID_CORS_RULE at the first problem found. validateCorsRules is the only public entry.
 * It checks the rule count, then walks each rule in turn, checking origins, methods, optional
 * headers and optional max age through private helpers that return booleans. The origin and header
 * checks share wildcardCharCount and log the offending element before returning false. Only
 * constants are shared, so calls are independent of each other.
 */
package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsConfig;
import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsRule;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPoolCorsValidator {
    private static final Logger _log = LoggerFactory.getLogger(KeyPoolCorsValidator.class);
    private static final String WILDCARD_CHAR = "*";
    /**
     * The exception message below writes this limit as the literal 100, so the constant and the
     * message must be changed together.
     */
    public static final int MAX_CORS_RULES = 100;

    public static void validateCorsRules(String namespace, String keyPoolName, KeypoolCorsConfig kpCorsConfig)
            throws ObjectAccessException {

        // Exactly 100 rules still passes and 101 fails; kpCorsRules itself is dereferenced without
        // a null check.
        if (kpCorsConfig.kpCorsRules.size() > MAX_CORS_RULES) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_CORS_RULE,
                    "CORS config for namespace %s, bucket %s has more than 100 rules",
                    namespace, keyPoolName);
        }

        // Rules are checked in list order, and the first failing check of the first bad rule ends
        // validation. Origins and methods are iterated without null checks, while headers and
        // maxAge may be absent.
        for (KeypoolCorsRule kpCorsRule : kpCorsConfig.kpCorsRules) {
            if (!validAllowedOrigins(namespace, keyPoolName, kpCorsRule.origins)) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_CORS_RULE,
                        "CORS Rule has invalid AllowedOrigin element for namespace %s, bucket %s",
                        namespace, keyPoolName);
            }
            if (!validAllowedMethods(namespace, keyPoolName, kpCorsRule.methods)) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_CORS_RULE,
                        "CORS Rule has invalid AllowedMethod element for namespace %s, bucket %s",
                        namespace, keyPoolName);
            }
            // A null or empty header list skips the header check entirely.
            if (kpCorsRule.headers != null && !kpCorsRule.headers.isEmpty()) {
                if (!validAllowedHeaders(namespace, keyPoolName, kpCorsRule.headers)) {
                    throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_CORS_RULE,
                            "CORS Rule has invalid AllowedHeader element for namespace %s, bucket %s",
                            namespace, keyPoolName);
                }
            }
            // Only whether maxAge parses as an int is checked, so "-5" passes while "abc" or
            // "3000000000" (beyond int range) fails.
            if (kpCorsRule.maxAge != null) {
                if (!validMaxAge(kpCorsRule.maxAge)) {
                    throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_CORS_RULE,
                            "CORS Rule has invalid MaxAgeSeconds element for namespace %s, bucket %s",
                            namespace, keyPoolName);
                }
            }
        }
    }

    private static boolean validAllowedOrigins(String namespace, String keyPoolName, List<String> origins) {
        for (String origin : origins) {
            // At most one wildcard is allowed per origin: "*.a.b" passes, but "*.*.b" has a count
            // of 2 and is rejected.
            if (wildcardCharCount(origin) > 1) {
                _log.error("CORS Rule has Invalid AllowedOrigin : {}, namespace {}, keyPoolName {}",
                        origin, namespace, keyPoolName);
                return false;
            }
        }
        return true;
    }

    private static boolean validAllowedMethods(String namespace, String keyPoolName, List<String> methods) {
        for (String method : methods) {
            if (!validAllowedMethod(method)) {
                _log.error("CORS rule has Invalid AllowedMethod : {}, namespace {}, keyPoolName {}",
                        method, namespace, keyPoolName);
                return false;
            }
        }
        return true;
    }

    private static boolean validAllowedMethod(String method) {
        // Matching is exact and case-sensitive, so "get" or "PATCH" makes the whole rule invalid.
        if (!method.equals("GET") && !method.equals("PUT") && !method.equals("POST") && !method.equals("DELETE")
                && !method.equals("HEAD"))
            return false;
        return true;
    }

    private static boolean validMaxAge(String maxAge) {
        try {
            Integer.parseInt(maxAge);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean validAllowedHeaders(String namespace, String keyPoolName, List<String> headers) {
        // Each header may contain at most one wildcard.
        for (String header : headers) {
            if (wildcardCharCount(header) > 1) {
                _log.error("CORS rule has Invalid AllowedHeader : {}, namespace {}, keyPoolName {}",
                        header, namespace, keyPoolName);
                return false;
            }
        }
        return true;
    }

    /**
     * Counts occurrences of the first character of WILDCARD_CHAR; for example, "a*b*" returns 2,
     * and an empty string returns 0.
     */
    private static int wildcardCharCount(String element) {
        int count = 0;
        for (int i = 0; i < element.length(); i++) {
            if (element.charAt(i) == WILDCARD_CHAR.charAt(0))
                count++;
        }
        return count;
    }
}
