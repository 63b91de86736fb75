package com.emc.storageos.data.object.expiration;

/**
 * When an object expires under its bucket's expiration policy: on a date, or a number of days
 * after its creation, and the id of the rule that says so.
 */
public class ObjectExpiryDetails {
    public final String expiryAbsoluteDate;
    public final Integer expiryDays;
    public final String ruleId;

    public ObjectExpiryDetails(String expiryAbsoluteDate, Integer expiryDays, String ruleId) {
        this.expiryAbsoluteDate = expiryAbsoluteDate;
        this.expiryDays = expiryDays;
        this.ruleId = ruleId;
    }
}
