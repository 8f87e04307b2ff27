package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.Pair;

import org.w3c.dom.Element;

/**
 * Looks for locations in a response for a location request.
 */
class LocationResponseParser implements LocationParser
{
    /** if true then parse the location as a response to a with-score request */
    private final boolean withScore;
    private final WPSStreetAddressLookup sal;

    /**
     * withScore also decides whether score, IP and server timestamp are parsed for each fix.
     */
    LocationResponseParser(WPSStreetAddressLookup sal, boolean withScore)
    {
        this.sal = sal;
        this.withScore = withScore;
    }

    @Override
    public Pair parse(final Element element, final Timestamp timestamp,
        final long serverTs)
    {
        // An error tag means no locations are parsed. serverTs is not used by this parser.
        if (RemoteLocator.hasError(element))
        {
            return Pair.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }

        // otherwise, we got a location of some sort
        return Pair.of(WPSReturnCode.WPS_OK,
            RemoteLocator.parseLocations(element, "location", timestamp, sal, withScore));
    }
}
