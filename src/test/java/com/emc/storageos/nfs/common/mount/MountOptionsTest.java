/*
 * Feeds comma-separated option strings to MountOptions.getOptionsFromString and checks the parsed
 * result. Switch names match in any case, a space after a comma is ignored and quotes around
 * values are dropped. Of ro and rw, the later one wins. A value that is missing or badly formed
 * leaves that setting as an empty string, and the Kerberos flavours are separate flags.
 */
package com.emc.storageos.nfs.common.mount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.nfs.common.nfs.AccessPrivilege;

import org.junit.Test;

public class MountOptionsTest {

    @Test
    public void switchesMatchAnyCaseAndValuesLoseQuotes() {
        MountOptions o = MountOptions.getOptionsFromString("RO, alldir,Async,authsys,nointr,root=\"admin\",anonuid='nobody',anongid=nogroup");
        assertEquals(AccessPrivilege.READ_ONLY, o.getAccessPrivilege());
        assertTrue(o.isAllDir());
        assertTrue(o.isAsync());
        assertTrue(o.isAuthSys());
        assertEquals("admin", o.getRootUser());
        assertEquals("nobody", o.getAnonUser());
        assertEquals("nogroup", o.getAnonGroup());
        // The expected text lowercases RO and Async, and it leaves out nointr and the anonuid and
        // anongid values.
        assertEquals("Mount Options : ro,alldir,async,authsys,root=admin", o.toString());
    }

    @Test
    public void laterAccessTokenWinsAndMissingOrBadValuesStayEmpty() {
        assertEquals(AccessPrivilege.READ_WRITE, MountOptions.getOptionsFromString("ro,rw").getAccessPrivilege());

        // Unlike the switches above, the upper-case ROOT key leaves the root user empty.
        // anonuid=a=b, with two equals signs, leaves the anon user empty. With neither ro nor rw
        // given, access stays NONE.
        MountOptions o = MountOptions.getOptionsFromString("krb5p,ROOT=admin,anonuid=a=b");
        assertEquals(AccessPrivilege.NONE, o.getAccessPrivilege());
        assertTrue(o.isKrb5p());
        assertFalse(o.isKrb5());
        assertFalse(o.isKrb5i());
        assertFalse(o.isAsync());
        assertEquals("", o.getRootUser());
        assertEquals("", o.getAnonUser());
    }

    @Test
    public void eachKerberosFlavourEnablesOnlyItself() {
        MountOptions o = MountOptions.getOptionsFromString("rw,krb5");
        assertTrue(o.isKrb5());
        assertFalse(o.isKrb5i());
        assertFalse(o.isKrb5p());
        // krb5i alone sets no krb5p flag, the counterpart of the krb5 case above.
        assertFalse(MountOptions.getOptionsFromString("krb5i").isKrb5p());
    }
}
