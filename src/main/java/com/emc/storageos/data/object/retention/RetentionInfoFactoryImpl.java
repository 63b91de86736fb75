package com.emc.storageos.data.object.retention;

/**
 * Writes retention info into the text kept in system metadata ("retention") and reads it back.
 * The text is the retention in seconds, in decimal.
 */
public class RetentionInfoFactoryImpl {
    private static final RetentionInfoFactoryImpl INSTANCE = new RetentionInfoFactoryImpl();

    public static RetentionInfoFactoryImpl getInstance() {
        return INSTANCE;
    }

    /**
     * @return the text, or null for null
     */
    public String marshalRetentionInfo(RetentionInfo retentionInfo) {
        return retentionInfo == null ? null : String.valueOf(retentionInfo.getRetentionSeconds());
    }

    /**
     * @return the retention info, or null when the object has none
     * @throws NumberFormatException when the text was not written by marshalRetentionInfo
     */
    public RetentionInfo unmarshalRetentionInfo(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return new RetentionInfo(Long.parseLong(text.trim()));
    }
}
