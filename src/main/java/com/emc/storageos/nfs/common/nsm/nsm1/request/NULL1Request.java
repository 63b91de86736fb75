/*
 * Holds nothing, since the NSM null call carries no arguments.
 */
package com.emc.storageos.nfs.common.nsm.nsm1.request;

public class NULL1Request {
}
