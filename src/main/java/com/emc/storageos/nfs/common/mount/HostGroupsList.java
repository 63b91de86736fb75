/*
 * Parses a ';'-separated export client list into an ordered list of matchers, each carrying the
 * MountOptions written in parentheses after its host pattern. It then answers which options apply
 * to a given client. getMatch turns each token into a match-all, CIDR, wildcard or exact matcher.
 * getOptions tries the matchers in list order, takes the first hit, and falls back to default
 * MountOptions when none match. Answers are cached per address string, and each cache entry
 * carries its own expiry time.
 */
package com.emc.storageos.nfs.common.mount;

import com.emc.storageos.nfs.common.util.LightWeightCache;
import com.emc.storageos.nfs.common.util.LightWeightGSet;
import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the list of hosts or networks which a mount might be exported to. This class represents a string containing
 * string tokens separated by ';'. Each token is represented by a Match, which can match a subnet, ip, hostname etc.
 * 
 */
public class HostGroupsList {

    public static final Logger _log = LoggerFactory.getLogger(HostGroupsList.class);

    /**
     * Cache record keyed by the client address string. Equality and hash ignore options and
     * expiry, so a fresh probe entry with null options finds the stored record for the same
     * address.
     */
    static class AccessCacheEntry implements LightWeightCache.Entry {
        private final String hostAddr;
        private MountOptions options; 
        private final long expirationTime;
        /**
         * Chain link kept by the cache's hash set through setNext and getNext.
         */
        private LightWeightGSet.LinkedElement next;

        AccessCacheEntry(final String hostAddr, final MountOptions options, final long expirationTime) {
            // Guava's checkArgument throws IllegalArgumentException for a null address, which
            // hashCode and equals dereference.
            Preconditions.checkArgument(hostAddr != null);
            this.hostAddr = hostAddr;
            this.options = options;
            this.expirationTime = expirationTime;
        }

        @Override
        public int hashCode() {
            return hostAddr.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof AccessCacheEntry) {
                final AccessCacheEntry entry = (AccessCacheEntry) obj;
                return this.hostAddr.equals(entry.hostAddr);
            }
            return false;
        }

        @Override
        public void setNext(final LightWeightGSet.LinkedElement next) {
            this.next = next;
        }

        @Override
        public LightWeightGSet.LinkedElement getNext() {
            return next;
        }

        @Override
        public void setExpirationTime(final long timeNano) {
            // expirationTime is final, nothing to do
        }

        @Override
        public long getExpirationTime() {
            return expirationTime;
        }
    }

    /**
     * Matchers in the order they appear in the export string. This order decides which options a
     * client gets when several matchers accept it.
     */
    private final List<Match> matches;
    private final LightWeightCache<AccessCacheEntry, AccessCacheEntry> accessCache;
    /**
     * Added to System.nanoTime() when an entry is created to give its expiry. For example, an
     * entry created at 1000 with a period of 500 expires at 1500.
     */
    private final long cacheExpirationPeriod;

    private static final String IP_ADDRESS = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";
    private static final String SLASH_FORMAT_SHORT = IP_ADDRESS + "/(\\d{1,3})";
    private static final String SLASH_FORMAT_LONG = IP_ADDRESS + "/" + IP_ADDRESS;

    private static final Pattern CIDR_FORMAT_SHORT = Pattern.compile(SLASH_FORMAT_SHORT);
    private static final Pattern CIDR_FORMAT_LONG = Pattern.compile(SLASH_FORMAT_LONG);

    /**
     * Constructor to create HostGroups object.
     * 
     * @param cacheSize
     *            Total cached entries size
     * @param expirationPeriodNano
     *            Cache expiration period
     * @param matchHosts
     *            String containing tokens separate by ';', each token a matchers
     */
    public HostGroupsList(final int cacheSize, final long expirationPeriodNano,
            final String matchHosts) {
        cacheExpirationPeriod = expirationPeriodNano;
        accessCache = new LightWeightCache<>(cacheSize, cacheSize, expirationPeriodNano, 0);

        String[] matchStrings = matchHosts.split(";");
        matches = new ArrayList<>(matchStrings.length);
        for (String mStr : matchStrings) {
            if (_log.isDebugEnabled()) {
                _log.debug("Processing match string '" + mStr + "'");
            }
            mStr = mStr.trim();
            if (!mStr.isEmpty()) {
                matches.add(getMatch(mStr));
            }
        }
    }

    /**
     * Returns each matcher's group string in list order, e.g. '*' for the match-all entry and
     * 'address/netmask' for a CIDR entry.
     */
    public String[] getHostGroupList() {
    	int listSize=matches.size();
    	String[] hostGroups=new String[listSize];
    	for (int i=0; i < matches.size(); i++) {
    		hostGroups[i]=matches.get(i).getHostGroup();
    	}
    	return hostGroups;
    }
    /**
     * Checks a client's access to entries in the HostGroup. Results are cached per client address until the
     * cache expiration period has passed.
     * 
     * @param addr
     *            The host IP.
     * @return single mount option associated with HostGroup
     */
    public MountOptions getOptions(final InetAddress addr) {
        // Matches on both the textual IP and the canonical hostname. getCanonicalHostName may do a
        // reverse DNS lookup, and it runs before the cache is consulted.
        return getOptions(addr.getHostAddress(), addr.getCanonicalHostName());
    }
    /**
     * Lets callers supply the address and hostname strings directly instead of an InetAddress.
     */
    protected MountOptions getOptions(final String address, final String hostname) {
        final long now = System.nanoTime();

        // The entry serves first as the cache probe and, on a miss, as the record that is stored,
        // with its expiry already fixed from now.
        AccessCacheEntry newEntry = new AccessCacheEntry(address, null, now + cacheExpirationPeriod);
        final AccessCacheEntry cachedEntry = accessCache.get(newEntry);
        // A hit counts only while now is before the cached entry's own expiry. A missing or
        // expired entry falls through to a full match.
        if ((cachedEntry != null) && now < cachedEntry.expirationTime) {
            return cachedEntry.options;
        }

        for (Match match : matches) {
            if (match.isIncluded(address, hostname)) {
                newEntry.options = match.getMountOptions();
                break;
            }
        }
        // A client that no matcher accepts still gets a default MountOptions instead of null, and
        // that default is cached like any other result.
        if (newEntry.options == null) {
            newEntry.options = new MountOptions();
        }
        // Storing the probe replaces any expired record for the same address, because equality
        // uses the address alone.
        accessCache.put(newEntry);
        return newEntry.options;
    }

    // Abstract Match class
    private static abstract class Match {
        /**
         * Options parsed from this token's parentheses. The same instance is returned to every
         * client the matcher accepts.
         */
        private final MountOptions _options;

        private Match(MountOptions options) {
            _options = options;
        }

        /**
         * Receives the textual IP and the canonical hostname; an implementation may accept on
         * either one.
         */
        public abstract boolean isIncluded(String address, String hostname);

        /**
         * Host group associated may be hostname,address or network address
         * @return string equivalent of host group associated with object
         */
        public abstract String getHostGroup();
        
        public MountOptions getMountOptions() {
            return _options;
        }
        
    }

    // Anonymous Match class. Matches every client
    private static class AnonymousMatch extends Match {
        private AnonymousMatch( MountOptions options) {
            super(options);
        }

        @Override
        public boolean isIncluded(String address, String hostname) {
            // Accepts every client, so any matchers listed after a '*' entry are never reached.
            return true;
        }
        public String getHostGroup() {
        	return "*";
        }
        
    }

    // CIDR Match processes input string in CIDR format
    private static class CIDRMatch extends Match {
        private final SubnetUtils.SubnetInfo subnetInfo;

        private CIDRMatch( MountOptions options, SubnetUtils.SubnetInfo subnetInfo) {
            super(options);
            this.subnetInfo = subnetInfo;
        }

        @Override
        public boolean isIncluded(String address, String hostname) {
            // SubnetUtils decides membership from the parsed network and mask. Only the address
            // string is tested, never the hostname.
            if (subnetInfo.isInRange(address)) {
                if (_log.isDebugEnabled()) {
                    _log.debug("CIDRNMatcher low = " + subnetInfo.getLowAddress() + ", high = " + subnetInfo.getHighAddress()
                            + ", allowing client '" + address + "', '" + hostname + "'");
                }
                return true;
            }
            if (_log.isDebugEnabled()) {
                _log.debug("CIDRNMatcher low = " + subnetInfo.getLowAddress() + ", high = " + subnetInfo.getHighAddress()
                        + ", denying client '" + address + "', '" + hostname + "'");
            }
            return false;
        }
        @Override
        public String getHostGroup() {
        	return subnetInfo.getAddress() + "/" + subnetInfo.getNetmask();

        }
    }

    // Exact match class. Matches the Client IP address or hostname
    private static class ExactMatch extends Match {
        private final String ipOrHost;

        private ExactMatch(MountOptions options,String ipOrHost) {
            super(options);
            this.ipOrHost = ipOrHost;
        }

        @Override
        public boolean isIncluded(String address, String hostname) {
            // Compares case-insensitively against both the IP text and the hostname, so the token
            // 'nfs1.lab' accepts a client whose canonical name is 'NFS1.LAB'.
            if (ipOrHost.equalsIgnoreCase(address) || ipOrHost.equalsIgnoreCase(hostname)) {
                if (_log.isDebugEnabled()) {
                    _log.debug("ExactMatcher '" + ipOrHost + "', allowing client " + "'" + address + "', '" + hostname + "'");
                }
                return true;
            }
            if (_log.isDebugEnabled()) {
                _log.debug("ExactMatcher '" + ipOrHost + "', denying client " + "'" + address + "', '" + hostname + "'");
            }
            return false;
        }
        public String getHostGroup() {
        	return ipOrHost;
        }
    }

    // Regex match. Uses java.util.regex.Pattern as matcher
    private static class RegexMatch extends Match {
        private final Pattern pattern;
        private final String wildcard;

        private RegexMatch(MountOptions options, String wildcard) {
        	super(options);
            this.wildcard = wildcard;
            // Compiled case-insensitively, so the lowercased token still matches mixed-case
            // hostnames.
            pattern = Pattern.compile(wildcardToRegex(wildcard), Pattern.CASE_INSENSITIVE);
        }

        /**
         * Translates shell-style wildcards: '*' becomes '.*', '?' becomes '.', and backslash, . +
         * ( ) { } ^ $ | are backslash-escaped. For example, 'host?.lab*' becomes 'host.\.lab.*'.
         * Square brackets pass through unescaped, so '[ab]' stays a regex character class.
         */
        private static String wildcardToRegex(String wildcard) {
            StringBuilder sb = new StringBuilder();
            for (char c : wildcard.toCharArray()) {
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '?') {
                    sb.append('.');
                } else {
                    if ("\\.+(){}^$|".indexOf(c) >= 0) {
                        sb.append('\\');
                    }
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        @Override
        public boolean isIncluded(String address, String hostname) {
            // matches() requires the whole string to fit. So '*.lab' accepts 'a.lab' but not
            // 'a.lab.net'.
            if (pattern.matcher(address).matches() || pattern.matcher(hostname).matches()) {
                if (_log.isDebugEnabled()) {
                    _log.debug("RegexMatcher '" + pattern.pattern() + "', allowing client '" + address + "', '" + hostname + "'");
                }
                return true;
            }
            if (_log.isDebugEnabled()) {
                _log.debug("RegexMatcher '" + pattern.pattern() + "', denying client '" + address + "', '" + hostname + "'");
            }
            return false;
        }

		@Override
		public String getHostGroup() {
			return wildcard;
		}

    }

    /**
     * Parses input string and returns a Match object
     * @param line
     *            a string representing a hostname/ip/network, with optional options enclosed in parenthesis. 
     *               Eg1. domain.com -  Export to the domain, with no options
     *               Eg2. domain.com(ro,root_squash) - Exports to the domain, with options
     * @return Matches instance
     */
    private static Match getMatch(final String line) {
        // Splitting at '(' turns 'host(ro,root_squash)' into 'host' and 'ro,root_squash)'.
        final String[] parts = line.split("\\(");
        // These default options stay in force when the token has no parenthesised part.
        MountOptions mountOptions = new MountOptions();
        
        String host;
        switch(parts.length){
        case 1:
        	// The host text is lowercased before classification, which pairs with the
        	// case-insensitive comparisons in ExactMatch and RegexMatch.
        	host=parts[0].toLowerCase().trim();
        	break;
        default:
        	host = parts[0].toLowerCase().trim();
        	String optionsString = parts[1].trim();
        	optionsString = optionsString.substring(0, optionsString.length() - 1); //get rid of the ")" at end
            //convert string options to MountOptions
            mountOptions=MountOptions.getOptionsFromString(optionsString);
        }
        Match match;
        // The order of tests matters. '*' alone is match-all, both CIDR forms are checked before
        // the wildcard test, and anything without wildcard or bracket characters becomes an exact
        // IP or hostname match.
        if (host.equals("*")) {
            if (_log.isDebugEnabled()) {
                _log.debug("Using match all for '" + host);
            }
            match = new AnonymousMatch(mountOptions);
        } else if (CIDR_FORMAT_SHORT.matcher(host).matches()) {
            if (_log.isDebugEnabled()) {
                _log.debug("Using CIDR match for '" + host);
            }
            match = new CIDRMatch(mountOptions,new SubnetUtils(host).getInfo());
        } else if (CIDR_FORMAT_LONG.matcher(host).matches()) {
            if (_log.isDebugEnabled()) {
                _log.debug("Using CIDR match for '" + host);
            }
            final String[] pair = host.split("/");
            // The long form is split at '/' into an address and a dotted mask for the two-argument
            // SubnetUtils constructor.
            match = new CIDRMatch(mountOptions,new SubnetUtils(pair[0], pair[1]).getInfo());
        } else if (host.contains("*") || host.contains("?") || host.contains("[") || host.contains("]")) {
            if (_log.isDebugEnabled()) {
                _log.debug("Using Regex match for '" + host);
            }
            match = new RegexMatch(mountOptions,host);
        } else {
            if (_log.isDebugEnabled()) {
                _log.debug("Using exact match for '" + host);
            }
            match = new ExactMatch(mountOptions,host);
        }
        return match;
    }
    /**
     * Builds one 'group options;' section per matcher in list order, using the string form of each
     * matcher's MountOptions.
     */
    public String getInfo(){
    	StringBuilder sb = new StringBuilder();
    	for (Match m:matches){
    		sb.append(m.getHostGroup());
    		sb.append(" ");
    		sb.append(m._options);
    		sb.append(";");
    	}
    	return sb.toString();
    }
}
