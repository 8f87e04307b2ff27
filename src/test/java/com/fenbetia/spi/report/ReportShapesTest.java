package com.fenbetia.spi.report;

import static org.junit.Assert.assertEquals;

import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.geofence.GeofenceRegion;
import com.fenbetia.spi.http.LogEvents;
import com.fenbetia.wps.WPSReturnCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The events that the geofence and server code hand to Diagnostics. */
@RunWith( RobolectricTestRunner.class )
public class ReportShapesTest
{
    @Test
    public void geofenceRegionMessage()
    {
        GeofenceRegion region = new GeofenceRegion( "dravizo:venue:42:wps:enter:spring", 42.5, -71.25, 100, 1 );
        assertEquals( "{geofence={active=true, provider=google, tag=dravizo:venue:42:wps:enter:spring, type=venue, "
                      + "venue=42, source=wps, event=enter, campaign=spring, transitionType=1, latitude=42.5, "
                      + "longitude=-71.25, radius=100}}",
                      GeofenceMessages.createRegionMessage( "google", region ).toString() );
        assertEquals( "{geofence={active=false, provider=google, tag=other}}",
                      GeofenceMessages.createRemoveMessage( "google", "other" ).toString() );
    }

    @Test
    public void remoteRequestAndResponse()
    {
        assertEquals( "{remoteResponse={name=LocationRQ, wpsCode=3, responseCode=401, numTiles=2}}",
                      LogEvents.responseEvent( "LocationRQ", WPSReturnCode.WPS_ERROR_UNAUTHORIZED, 401, "",
                                               EventBuilder.entry( "numTiles", 2 ) ).toString() );
        assertEquals( "{remoteResponse={name=GeofenceRS}}",
                      LogEvents.responseEvent( "GeofenceRS", null ).toString() );
        assertEquals( "{remoteRequest={name=GeofenceRQ}}",
                      LogEvents.requestEvent( "GeofenceRQ", EventBuilder.optionalEntry( "numTiles", null ) ).toString() );
    }
}
