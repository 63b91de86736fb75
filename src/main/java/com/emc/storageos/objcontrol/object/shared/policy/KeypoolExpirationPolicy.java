package com.emc.storageos.objcontrol.object.shared.policy;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A bucket's expiration policy: rules that let the objects under a key prefix expire on a date or
 * a number of days after their creation. A rule names a date or days, not both.
 *
 * The marshalled form, as the bucket keeps it, lists the rules separated by ';', each as
 * comma-separated name=value fields (id, prefix, enabled, days, date) with URL-encoded values.
 */
public class KeypoolExpirationPolicy {

    public static class Rule {
        public String id;
        public String prefix;
        public boolean enabled;
        public Integer days;
        public String date;
    }

    public final List<Rule> rules = new ArrayList<>();

    public String marshal() {
        StringBuilder sb = new StringBuilder();
        for (Rule rule : rules) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append("enabled=").append(rule.enabled);
            if (rule.id != null) {
                sb.append(",id=").append(encode(rule.id));
            }
            if (rule.prefix != null) {
                sb.append(",prefix=").append(encode(rule.prefix));
            }
            if (rule.days != null) {
                sb.append(",days=").append(rule.days);
            }
            if (rule.date != null) {
                sb.append(",date=").append(encode(rule.date));
            }
        }
        return sb.toString();
    }

    /**
     * @return the policy, or null for null or empty text
     * @throws IllegalArgumentException when the text was not written by marshal()
     */
    public static KeypoolExpirationPolicy unmarshal(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        KeypoolExpirationPolicy policy = new KeypoolExpirationPolicy();
        for (String ruleText : text.split(";")) {
            Rule rule = new Rule();
            for (String field : ruleText.split(",")) {
                int eq = field.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("not an expiration rule: " + ruleText);
                }
                String name = field.substring(0, eq);
                String value = field.substring(eq + 1);
                if (name.equals("enabled")) {
                    rule.enabled = Boolean.parseBoolean(value);
                } else if (name.equals("id")) {
                    rule.id = decode(value);
                } else if (name.equals("prefix")) {
                    rule.prefix = decode(value);
                } else if (name.equals("days")) {
                    rule.days = Integer.valueOf(value);
                } else if (name.equals("date")) {
                    rule.date = decode(value);
                } else {
                    throw new IllegalArgumentException("unknown expiration rule field: " + name);
                }
            }
            policy.rules.add(rule);
        }
        return policy;
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String value) {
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
