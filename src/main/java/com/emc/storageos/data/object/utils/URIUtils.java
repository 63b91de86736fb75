/*
 * Builds random resource-id URIs and turns a URI back into text.
 */
package com.emc.storageos.data.object.utils;

import java.net.URI;
import java.util.UUID;

/**
 * Resource ids are URIs of the form urn:storageos:&lt;Type&gt;:&lt;uuid&gt;:
 */
public class URIUtils {

    public static URI createId(String type) {
        return URI.create(String.format("urn:storageos:%s:%s:", type, UUID.randomUUID()));
    }

    public static String fromURI(URI uri) {
        // A null URI gives null rather than failing.
        return uri == null ? null : uri.toString();
    }
}
