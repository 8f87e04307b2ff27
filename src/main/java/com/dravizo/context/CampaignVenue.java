package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

import java.util.Date;

/**
 * This class represents a venue for a marketing campaign.
 */
@NotObfuscated
public class CampaignVenue {

    /**
     * The event type indicating this {@link CampaignVenue} was triggered when the user is
     * inside geofence boundary
     */
    public static final int CAMPAIGN_VENUE_EVENT_TYPE_INSIDE = 1;

    /**
     * The event type indicating this {@link CampaignVenue} was triggered when the user is
     * just outside geofence boundary
     */
    public static final int CAMPAIGN_VENUE_EVENT_TYPE_NEAR = 2;

    /**
     * The enter condition
     */
    public static final int CAMPAIGN_VENUE_TRANSITION_ENTER = 1;

    /**
     * The exit condition
     */
    public static final int CAMPAIGN_VENUE_TRANSITION_EXIT = 2;

    /**
     * Package-private, so venues are built only inside this package. Values are stored as given.
     */
    CampaignVenue(final long venueId, final String campaignName, final Date timestamp,
                  final String customData, final int eventType) {
        this.venueId = venueId;
        this.campaignName = campaignName;
        this.timestamp = timestamp;
        this.customData = customData;
        this.eventType = eventType;
    }
    public final long venueId;

    public final String campaignName;

    public final Date timestamp;

    public final String customData;

    /**
     * The event type:
     *  - {@link CampaignVenue#CAMPAIGN_VENUE_EVENT_TYPE_INSIDE},
     *  - {@link CampaignVenue#CAMPAIGN_VENUE_EVENT_TYPE_NEAR}
     */
    public final int eventType;

    /**
     * Two {@link CampaignVenue} objects are equal if their {@link #venueId},
     * {@link #campaignName} and {@link #eventType} are equal.
     */
    @Override
    public boolean equals(final Object o) {
        // timestamp and customData are ignored, so two events for the same venue, campaign and
        // type are equal. campaignName must not be null on this object, or this throws
        // NullPointerException.
        return o != null && o instanceof CampaignVenue &&
                venueId == ((CampaignVenue) o).venueId &&
                campaignName.equals(((CampaignVenue) o).campaignName) &&
                eventType == ((CampaignVenue) o).eventType;
    }

    /**
     * Gets a fairly unique hash code for each {@link CampaignVenue}.
     *
     * @return An integer hash.
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal venues get equal hashes.
        int hash = (campaignName.hashCode() + 31) * 31;
        hash = ((hash + eventType) ^ (eventType >>> 16)) * 31;
        // Folds the two halves of the 64-bit id together. For example, venueId 4294967301 (2^32 +
        // 5) contributes 4.
        hash += (int) (venueId ^ (venueId >>> 32));
        return hash;
    }

    @Override
    public String toString() {
        // A null customData prints as empty brackets.
        return "venue:" + venueId +
                " campaign:'" + campaignName +
                "' event:" + ContextUtils.eventTypeName(eventType) +
                " @" + timestamp +
                " [" + (customData == null ? "" : customData) + "]";
    }
}
