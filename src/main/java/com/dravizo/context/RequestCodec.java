/*
 * Encodes outgoing messages to byte arrays and decodes responses from byte arrays. Login,
 * keep-alive, subscription, scan, location request, header and location hint messages each take a
 * uri and a UserIdentity. Responses are parsed into campaign, location, demographics, access
 * point, cell tower, IP address and acknowledgement results. getVersion reports the version string
 * of the format.
 */
package com.dravizo.context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface RequestCodec {
   String getVersion();

   byte[] encodeLogin(String uri, UserIdentity identity, String token, Collection options, boolean isDebug, boolean isSandbox);

   byte[] encodeKeepAlive(String uri, UserIdentity identity);

   byte[] encodeSubscription(String uri, UserIdentity identity, LocationFix fix);

   byte[] encodeScan(String uri, UserIdentity identity, Collection scan);

   byte[] encodeLocationRequest(String uri, UserIdentity identity, Location location, double horizontalAccuracy, Collection cachedCellTowers, Collection newCellTowers, Collection visibleAccessPoints, String addressType,
         Map params, Timestamp timeout);

   byte[] encodeHeader(String uri, UserIdentity identity);

   byte[] encodeLocationHint(String uri, UserIdentity identity, Location location, int horizontalAccuracy);

   CampaignResponse parseResponse(byte[] data);

   /**
    * The parsed fix is a CachedLocation, so its coordinates and time can't be changed afterwards.
    */
   CachedLocation parseLocation(byte[] responseData);

   DemographicsResult parsePersona(byte[] data);

   List parseAccessPoints(byte[] data);

   List parseCellTowers(byte[] data);

   List parseIpAddresses(byte[] data);

   CampaignMapsAndVenues parseAck(byte[] data);
}
