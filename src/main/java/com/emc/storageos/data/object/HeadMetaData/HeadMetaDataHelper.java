package com.emc.storageos.data.object.HeadMetaData;

import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts the metadata a bucket keeps for one head type between its record and a map.
 */
public class HeadMetaDataHelper {

    public static HeadMetaDataRecord.HeadMetaData constructHeadMetadata(String headType, Map<String, String> metadata) {
        HeadMetaDataRecord.HeadMetaData.Builder builder = HeadMetaDataRecord.HeadMetaData.newBuilder().setHeadType(headType);
        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                HeadMetaDataRecord.MetaDataEntry.Builder entryBuilder = HeadMetaDataRecord.MetaDataEntry.newBuilder()
                        .setKey(entry.getKey());
                if (entry.getValue() != null) {
                    entryBuilder.setValue(entry.getValue());
                }
                builder.addEntries(entryBuilder);
            }
        }
        return builder.build();
    }

    /**
     * @return the entries in record order; an empty map for a null record
     */
    public static Map<String, String> convertToMap(HeadMetaDataRecord.HeadMetaData headMetaData) {
        Map<String, String> map = new LinkedHashMap<>();
        if (headMetaData != null) {
            for (HeadMetaDataRecord.MetaDataEntry entry : headMetaData.getEntriesList()) {
                map.put(entry.getKey(), entry.hasValue() ? entry.getValue() : null);
            }
        }
        return map;
    }
}
