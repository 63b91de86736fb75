/*
 * Builds the whole client API stats tree under a "client_api" group below the root, with one
 * holder each for bucket, blob, dir and metadata operations. The constructor creates client_api
 * and then calls the four initialize methods. Each of those makes its named child group and builds
 * the matching holder into a private field, which a getter returns.
 */
package com.emc.storageos.nfs.stats;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticsGroup;

/***
 * ClientAPIWrapperStats class is used to collect all stats which are present in the
 * methods of ClientAPIWrapper class
 *
 */
public class ClientAPIWrapperStats {
	private BucketStats  bucketStats;
	private BlobStats   blobStats;
	private DirStats    dirStats;
	private MetadataStats metadataStats;

	public ClientAPIWrapperStats(StatisticClient sc) {

		StatisticsGroup client_api = sc.getStatisticsGroup(sc.getRootGroup(),"client_api");

		// The order of these four calls does not matter to this class, because each one only reads
		// client_api and writes its own field.
		initializeBucketGroupStats(sc, client_api);

		initializeBlobGroupStats(sc, client_api);

		initializeDirGroupStats(sc, client_api);

		initializeMetadataGroupStats(sc, client_api);
	}

	/**
	 * This method is public, so it can be called again later. Doing so builds a new BucketStats
	 * and replaces the one the getter returns, while any caller still holding the old one keeps
	 * recording into it.
	 */
	public void initializeBucketGroupStats(StatisticClient statisticClient,
			StatisticsGroup client_api) {
		StatisticsGroup bucket_group = statisticClient.getStatisticsGroup(client_api, "bucket");
		this.bucketStats = new BucketStats(statisticClient, bucket_group);
	}

	public void initializeBlobGroupStats(StatisticClient statisticClient,
			StatisticsGroup client_api) {
		StatisticsGroup blob_group = statisticClient.getStatisticsGroup(client_api, "blob");
		this.blobStats = new BlobStats(statisticClient, blob_group);
	}

	public void initializeDirGroupStats(StatisticClient statisticClient,
			StatisticsGroup client_api) {
		StatisticsGroup dir_group = statisticClient.getStatisticsGroup(client_api, "dir");
		this.dirStats = new DirStats(statisticClient,dir_group);
	}

	public void initializeMetadataGroupStats(StatisticClient statisticClient,
			StatisticsGroup client_api) {
		StatisticsGroup metadata_group = statisticClient.getStatisticsGroup(client_api, "metadata");
		this.metadataStats = new MetadataStats(statisticClient,metadata_group);
	}

	public BucketStats getBucketStats() {
		return bucketStats;
	}

	public BlobStats getBlobStats() {
		return blobStats;
	}

	public DirStats getDirStats() {
		return dirStats;
	}

	public MetadataStats getMetadataStats() {
		return metadataStats;
	}
}
