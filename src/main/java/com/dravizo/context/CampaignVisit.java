package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

import java.util.Date;

/**
 * This class represents a visit to a single campaign.
 */
@NotObfuscated
public class CampaignVisit {

    /**
     * The campaign name.
     */
    public String campaignName;

    /**
     * The time at which an enter event was detected.
     */
    public Date enterTime;

    /**
     * The time at which an exit event was detected.
     */
    public Date exitTime;

    /**
     * Opaque custom data of the campaign.
     */
    public String customData;

    @Override
    public String toString() {
        // All fields are public and mutable and may be null. A null customData prints as empty
        // brackets, and null times print as "null".
        return "'" + campaignName + "' enterTime:" + enterTime + " exitTime:" + exitTime + " [" + (customData == null ? "" : customData) + "]";
    }
}
