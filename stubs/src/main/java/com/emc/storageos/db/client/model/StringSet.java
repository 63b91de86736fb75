// Stand-in for the cluster database's string-set column type, as used by TenantExports.
package com.emc.storageos.db.client.model;

import java.util.HashSet;

public class StringSet extends HashSet<String> {

    private static final long serialVersionUID = 1L;
}
