/*
 * Builds diagnostic event maps about geofences with the EventBuilder helpers. Region, tag,
 * access-point and removal messages share createBaseMessageWithVenue and are wrapped under
 * "geofence". Transitions form a separate "transition" object.
 */
package com.fenbetia.spi.geofence;

import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.wps.geofence.GeoFenceHelper;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GeofenceMessages extends EventBuilder
{
    public static Map createRegionMessage(final String provider, final GeofenceRegion region)
    {
        final Map args = createBaseMessageWithVenue(true, provider, region.requestId);
        args.put("transitionType", region.transitionType);
        if (region.wkt != null) {
            args.put("wkt", region.wkt);
        }
        // Coordinates are added only when all three are set, which holds for regions from the
        // coordinate constructor; a WKT region adds its wkt instead.
        if (region.latitude != null && region.longitude != null && region.radius != null) {
            merge(args, entry("latitude", region.latitude), entry("longitude",
                region.longitude), entry("radius", region.radius));
        }
        return wrapGeofence(args);
    }

    public static Map createTagMessage(final String provider, final String tag)
    {
        return wrapGeofence(createBaseMessageWithVenue(true, provider, tag));
    }

    public static Map createTransitionMessage(final String provider,
                                              final String requestId,
                                              final int type,
                                              final long time,
                                              @Nullable final Double overlap)
    {
        // Overlap goes through optionalEntry because it may be null; the call in
        // GoogleGeofenceManager passes null.
        return object("transition", entry("provider", provider), entry("tag", requestId),
            entry("type", type), entry("time", timestamp(time)), optionalEntry("overlap", overlap));
    }

    public static Map createApMessage(final String provider,
                                      final String requestId,
                                      final List aps)
    {
        // The access-point list is merged into the same base message before wrapping.
        final Map args = createBaseMessageWithVenue(true, provider, requestId);
        return wrapGeofence(merge(args, entry("aps", aps)));
    }

    private static Map wrapGeofence(final Map args)
    {
        return wrap("geofence", args);
    }

    /**
     * Base fields shared by every geofence message: the active flag, the provider name and the
     * tag.
     */
    public static Map createBaseMessage(final boolean active,
                                        final String provider,
                                        final String tag)
    {
        return merge(entry("active", active), entry("provider", provider), entry("tag", tag));
    }

    /**
     * Same base fields as a region message, but with active set to false.
     */
    public static Map createRemoveMessage(final String provider, final String tag)
    {
        return wrap("geofence", createBaseMessageWithVenue(false, provider, tag));
    }

    public static Map createBaseMessageWithVenue(final boolean active,
                                                 final String provider,
                                                 final String tag)
    {
        final Map args = createBaseMessage(active, provider, tag);
        final List parts = GeoFenceHelper.parseKey(tag);
        if (parts == null) {
            // Not a recognizable geofence key
            return args;
        }
        // Parts 0 to 4 of the parsed key become type, venue, source, event and campaign, merged
        // after the base fields.
        return merge(args, entry("type", elementAt(parts, 0)), entry("venue", elementAt(parts, 1)),
            entry("source", elementAt(parts, 2)), entry("event", elementAt(parts, 3)),
            entry("campaign", elementAt(parts, 4)));
    }
}
