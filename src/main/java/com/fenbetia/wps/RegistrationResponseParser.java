package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.Pair;

import org.w3c.dom.Element;

/**
 * Looks for an error in the response to a registration request.
 */
class RegistrationResponseParser implements LocationParser
{
    @Override
    public Pair parse(final Element rootNode, final Timestamp timestamp,
        final long serverTs)
    {
        // An error tag in a registration reply reads as server unavailable, not unauthorized. The
        // second value is always null.
        return Pair.of(RemoteLocator.hasError(rootNode) ? WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE
                                               : WPSReturnCode.WPS_OK, null);
    }
}
