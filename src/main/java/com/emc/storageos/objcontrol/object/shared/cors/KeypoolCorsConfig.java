/*
 * Converts a bucket's list of CORS rules to one string and back. marshal() joins the rules with
 * ';' and each rule's fields with ','. unmarshal() splits on those same separators and rebuilds
 * each rule from its one-letter tags. Values are URL-encoded, so a ',', ';' or ':' inside an
 * origin, method or header is escaped and cannot split a field or a rule.
 */
package com.emc.storageos.objcontrol.object.shared.cors;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A bucket's CORS configuration.
 *
 * The marshalled form, as the bucket keeps it, lists the rules separated by ';', each as
 * comma-separated fields "o:origin", "m:method", "h:header" and "a:maxAge" with URL-encoded values.
 */
public class KeypoolCorsConfig {
    public List<KeypoolCorsRule> kpCorsRules = new ArrayList<>();

    public String marshal() {
        StringBuilder sb = new StringBuilder();
        for (KeypoolCorsRule rule : kpCorsRules) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            StringBuilder ruleText = new StringBuilder();
            append(ruleText, "o:", rule.origins);
            append(ruleText, "m:", rule.methods);
            append(ruleText, "h:", rule.headers);
            if (rule.maxAge != null) {
                field(ruleText).append("a:").append(encode(rule.maxAge));
            }
            sb.append(ruleText);
        }
        return sb.toString();
    }

    /**
     * @return the configuration, or null for null or empty text
     * @throws IllegalArgumentException when the text was not written by marshal()
     */
    public static KeypoolCorsConfig unmarshal(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        KeypoolCorsConfig config = new KeypoolCorsConfig();
        // The limit of -1 keeps trailing empty rules, so "o:x;" reads back as two rules, the
        // second with no fields.
        for (String ruleText : text.split(";", -1)) {
            KeypoolCorsRule rule = new KeypoolCorsRule();
            for (String field : ruleText.split(",")) {
                if (field.isEmpty()) {
                    continue;
                }
                // Each field must be at least a tag letter and ':'. The empty value after "o:" is
                // allowed.
                if (field.length() < 2 || field.charAt(1) != ':') {
                    throw new IllegalArgumentException("not a CORS rule field: " + field);
                }
                // URLDecoder throws IllegalArgumentException on a malformed '%' escape, which
                // matches the exception this method documents.
                String value = decode(field.substring(2));
                switch (field.charAt(0)) {
                    case 'o':
                        rule.origins.add(value);
                        break;
                    case 'm':
                        rule.methods.add(value);
                        break;
                    case 'h':
                        rule.headers.add(value);
                        break;
                    // If "a:" appears more than once, the last one wins.
                    case 'a':
                        rule.maxAge = value;
                        break;
                    default:
                        throw new IllegalArgumentException("not a CORS rule field: " + field);
                }
            }
            config.kpCorsRules.add(rule);
        }
        return config;
    }

    private static void append(StringBuilder sb, String tag, List<String> values) {
        if (values != null) {
            for (String value : values) {
                field(sb).append(tag).append(encode(value));
            }
        }
    }

    private static StringBuilder field(StringBuilder sb) {
        return sb.length() > 0 ? sb.append(',') : sb;
    }

    private static String encode(String value) {
        // UTF-8 is always supported in Java, so the checked exception cannot happen here and is
        // rethrown unchecked.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return marshal();
    }
}
