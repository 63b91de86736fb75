package com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.impl;

import com.emc.storageos.nfs.nfs3.handler.listdir.Cookie;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;

import org.apache.commons.lang3.StringUtils;

/**
 * This class caches the continuation tokens of directory listing cookies in a form which can be persisted.
 * The cookies are stored in a ring of <code>StringBuilder <StringBuilder|null> sb</code>
 * The continuation token is stored as string.
 *
 * Each cookie is stored in the format <cookie>:<Escaped continuation token for the specific cookie>;
 */
public class PersistentCookieList implements CookieList {
    /**
     * position is the slot last filled by incrementPosition. current collects tokens added since
     * then and is not searched until incrementPosition moves it into the ring.
     */
    int position;
    int size;
    StringBuilder current;
    StringBuilder sb[];

    public PersistentCookieList(int size) {
        this.size = size;
        sb = new StringBuilder[size];
        position = 0;
    }

    private PersistentCookieList() {
    }

    // add only to the current list
    public void addContinuationToken(long cookie, Cookie cookieToken) {
        // Only the continuation token is kept; the cached listing and index are dropped, so a
        // lookup returns a Cookie holding just the token.
        if (current == null) {
            current = new StringBuilder();
        }
        current.append(cookie).append(":").append(escapeToken(cookieToken.getContinuationToken())).append(";");
        cookieToken = null;
    }

    /**
     * Moves the current batch into the next slot and overwrites the oldest batch once all slots
     * are used. With size 3 and position 2, the batch goes to slot 0. size must be above zero.
     */
    public void incrementPosition() {
        position = (position + 1) % size;
        sb[position] = current;
        current = null;
    }

    // escape ; so that it is not taken as the end of a token
    private String escapeToken(String token) {
        String newToken = StringUtils.replace(token, ":", "\\:");
        newToken = StringUtils.replace(token, ";", "\\;");
        return newToken;
    }

    /**
     * Returns the text after "<cookie>:" up to the first ';' not preceded by a backslash, or null
     * if the cookie is absent. In "12:abc\;d;7:x;", cookie 12 gives "abc\;d" and cookie 7 gives
     * "x".
     */
    private String getContinuationToken(StringBuilder sb, long cookie) {
        String result = null;
        String cookieStr = new String("" + cookie);
        int cookiePos = sb.indexOf(cookie + ":");
        while (cookiePos > 0 && sb.charAt(cookiePos - 1) != ';') {
            cookiePos = sb.indexOf(cookie + ":", cookiePos + 1);
        }
        if (cookiePos == -1) {
            return null;
        }
        int tokenStart = cookiePos + cookieStr.length() + 1;

        // to take care of tokens with ; in them.
        int tokenEnd = tokenStart - 1;
        do {
            tokenEnd = sb.indexOf(";", tokenEnd + 1);
        } while (tokenEnd - 1 > 0
                && sb.charAt(tokenEnd - 1) == '\\');
        result = sb.substring(tokenStart, tokenEnd);
        return result;
    }

    /**
     * With size 4 and position 1, slots are checked in the order 0, 3, 2, then 1. The first match
     * wins.
     */
    public Cookie getContinuationToken(long cookie) {
        // search backwards, starting from the slot before the current position.
        for (int i = size + position - 1, j = 0; j < size; j++, i--) {
            if (sb[i % size] != null) {
                String result = getContinuationToken(sb[i % size], cookie);
                if (result != null) {
                    return new Cookie().continuationToken(result);
                }
            }
        }
        return null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("pos:").append(position).append(" size:").append(size);
        for (int i = 0; i < size; i++) {
            sb.append(" ").append(i).append(":").append(this.sb[i]);
        }
        return sb.toString();
    }

    // layout: int position, int size, then for each slot an int length
    // followed by its bytes (length 0 for an empty slot)
    public byte[] serialize() {
        // Buffer length is 8 bytes for position and size, 4 per slot for its length prefix, and
        // the slot's bytes. Two slots holding "5:t;" and nothing give 8 + 8 + 4 = 20. The
        // current batch is not written, so it is lost on a round trip.
        int arrSize = 2 * 4 + size * 4;
        for (int i = 0; i < size; i++) {
            if (sb[i] != null) {
                arrSize += sb[i].toString().getBytes().length;
            }
        }

        CookieArray cookie = new CookieArray(arrSize);
        cookie.writeInt(position);
        cookie.writeInt(size);
        for (int i = 0; i < size; i++) {
            if (sb[i] != null) {
                cookie.writeString(sb[i].toString());
            } else {
                cookie.writeInt(0);
            }
        }
        return cookie.serialize();
    }

    // reads the layout written by serialize()
    public static PersistentCookieList deSerialize(byte[] b) {
        CookieArray c = new CookieArray(b);
        PersistentCookieList l = new PersistentCookieList();
        l.position = c.readInt();
        l.size = c.readInt();
        l.sb = new StringBuilder[l.size];
        for (int i = 0; i < l.size; i++) {
            String s = c.readString();
            // A zero length prefix reads back as a null slot, so an empty slot and an empty string
            // are restored the same way.
            if (s != null) {
                l.sb[i] = new StringBuilder(s);
            } else {
                l.sb[i] = null;
            }
        }
        return l;
    }

    public static class CookieArray {
        int offset;

        byte b[];

        public CookieArray(int size) {
            b = new byte[size];
            offset = 0;
        }

        public CookieArray(byte b[]) {
            this.b = b;
            offset = 0;
        }

        // write 32 bit big-endian int
        public void writeInt(int i) {
            b[offset++] = (byte) ((i >>> 24) & 0xff);
            b[offset++] = (byte) (i >> 16);
            b[offset++] = (byte) (i >> 8);
            b[offset++] = (byte) i;
        }

        public void writeString(String s) {
            byte[] bytestr = s.getBytes();
            writeInt(bytestr.length);
            System.arraycopy(bytestr, 0, b, offset, bytestr.length);
            offset += bytestr.length;
        }

        public int readInt() {
            // Masking each byte with 0xff stops sign extension before it is shifted into place.
            return ((b[offset++] & 0xff) << 24)
                    | ((b[offset++] & 0xff) << 16)
                    | ((b[offset++] & 0xff) << 8)
                    | (b[offset++] & 0xff);
        }

        public String readString() {
            int size = readInt();
            if (size == 0) {
                return null;
            }
            // Decodes with the default charset, matching getBytes in writeString.
            String result = new String(b, offset, size);
            offset += size;
            return result;
        }

        public byte[] serialize() {
            return b;
        }
    }
}
