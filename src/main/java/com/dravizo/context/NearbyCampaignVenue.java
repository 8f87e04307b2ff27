package com.dravizo.context;

import android.location.Location;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * This class represents a nearby venue for a marketing campaign.
 */
@NotObfuscated
public class NearbyCampaignVenue {

    public final long venueId;
    public final String campaignName;

    /**
     * The event type:
     *  - {@link CampaignVenue#CAMPAIGN_VENUE_EVENT_TYPE_INSIDE},
     *  - {@link CampaignVenue#CAMPAIGN_VENUE_EVENT_TYPE_NEAR}
     */
    public final int eventType;

    /**
     * Approximate distance (in meters) to the venue's center.
     */
    public final double distance;

    // the venue's center
    final Location location;

    NearbyCampaignVenue(final long venueId, final String campaignName,
                        final int eventType,
                        final double distance,
                        final double latitude, final double longitude) {
        this.venueId = venueId;
        this.campaignName = campaignName;
        this.eventType = eventType;
        this.distance = distance;

        // The Location carries an empty provider name and only latitude and longitude.
        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    @Override
    public String toString() {
        // Distance is rounded to two decimals: 12.3456 becomes 1234.56, rounds to 1235, and prints
        // as 12.35m.
        return "venue:" + venueId +
                " campaign:'" + campaignName +
                "' event:" + ContextUtils.eventTypeName(eventType) +
                " at " + Math.round(distance * 100) / 100.0 + "m";
    }
}
