// Stand-in for the client of the cluster's configuration service. The directory-table services
// receive it through their service context; the storage-server manager calls nothing on it.
package com.emc.storageos.data.config;

public class ConfigClient {
}
