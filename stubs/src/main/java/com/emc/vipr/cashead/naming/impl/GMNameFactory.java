// Stand-in for the naming library of the content-addressed (CAS) head, which is not part of this
// repository: it derives an object's content address from the digest of its data and the head's
// naming attributes. Here the address is the SHA-256, in upper-case hex, of the digest followed by
// the attributes in key order.
package com.emc.vipr.cashead.naming.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class GMNameFactory {

    public String getObjectName(byte[] digest, Map<String, String> namingAttributes) throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(digest);
        for (Map.Entry<String, String> attribute : new TreeMap<>(namingAttributes).entrySet()) {
            sha.update((attribute.getKey() + "=" + attribute.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : sha.digest()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
