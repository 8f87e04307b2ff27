package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.http.AbortedException;
import com.fenbetia.spi.http.ResponseBase;
import com.fenbetia.spi.http.Transport;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.EventSelector;
import com.fenbetia.util.Pair;
import com.fenbetia.util.XmlUtil;
import com.fenbetia.wps.fixes.LocationSnapshot;
import com.fenbetia.wps.tiling.SnapshotManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes XML requests to the remote WPS server.
 */
final class RemoteLocator extends WpsXmlBuilder
{
    /** the logger */
    protected final static Logger                   log = Logger.getLogger(RemoteLocator.class);
    /** the listener that is given the snapshot after an asynchronous request */
    protected final SnapshotManager                 listener;
    /** the transport interface, to make HTTP requests */
    protected final Transport                       transport = Transport.getInstance();
    /** 
     * Utility to aid with parsing the XML responses.
     **/
    protected final XmlUtil                         xmlParser = new XmlUtil();

    /**
     * Constructor for synchronous (blocking) calls only.
     */
    RemoteLocator()
    {
        // With no listener, asynchronous requests still run, but their snapshots are never handed
        // to a SnapshotManager.
        this(null);
    }

    /**
     * Constructor for asynchronous (non-blocking) calls.
     * 
     * @param listener the SnapshotManager that will be notified when the location response is
     *                 received and processed
     */
    RemoteLocator(final SnapshotManager listener)
    {
        this.listener = listener;
    }

    /**
     * Makes a blocking location request with the given parameters.
     *
     * @param locationXml the location XML request
     * @param streetAddressLookup what kind of street address lookup to perform
     * @param withScore if true, will request a with-score location request.  Otherwise, will
     *                  request a plain location request.
     *
     * @return a Pair of the return code and, on success, the list of locations
     */
    private Pair requestLocation(final String locationXml,
                                           final WPSStreetAddressLookup streetAddressLookup,
                                           final boolean withScore)
    {
        // A null request body yields WPS_ERROR without any network call.
        if (locationXml == null)
        {
            log.error("location request is empty");
            return Pair.of(WPSReturnCode.WPS_ERROR, null);
        }
        final String path = withScore ? "/location-with-score" : "/location";
        final LocationResponseParser parser =
            new LocationResponseParser(streetAddressLookup, withScore);
        final Pair result = getRemotely2(path, locationXml, parser);
        // An OK reply with no location elements is reported as cannot-be-determined, so callers
        // never see WPS_OK with an empty list.
        if (result.first == WPSReturnCode.WPS_OK && ((List) result.second).isEmpty())
        {
            return Pair.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }
        return result;
    }

    /**
     * Aborts all active remote requests
     */
    void shutdown()
    {
        transport.abort();
    }

    /**
     * @param path part of the URL to request to
     * @param body the request body sent to the server
     * @param locationParser parses the location in the XML response.
     *
     * @return a Pair containing the WPSReturnCode (OK if it succeeded) and, if it succeeded, the
     *       value produced by the parser
     */
    private Pair getRemotely2(final String path,
                                                            final String body,
                                                            final LocationParser locationParser)
    {
        ResponseBase response = null;

        try
        {
            // Both clocks are read before the request is sent, so a fix without rqtime is aged by
            // the whole round trip.
            final Timestamp timestamp = Timestamp.obtain();
            final long currentTime = System.currentTimeMillis();

            response = transport.post2(path, body);

            // Non-200 codes are logged as errors; 200 is logged only at debug level.
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK)
            {
                log.error("status code: " + response.getStatusCode());
            }
            else if (log.isDebugEnabled())
            {
                log.debug("status code: " + response.getStatusCode());
            }

            switch (response.getStatusCode())
            {
            case HttpURLConnection.HTTP_OK:
                // no errors, so far so good
                break;

            // Both 401 and 403 map to unauthorized, which makes RemoteRequestTracker refuse new
            // requests for the configured timeout.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                return Pair.of(WPSReturnCode.WPS_ERROR_UNAUTHORIZED, null);

            // Every other status, including redirects and 5xx, is reported as server unavailable.
            default:
                if (log.isDebugEnabled()) log.debug("status text: " + response.getStatusText());

                return Pair.of(WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE, null);
            }

            // we successfully got a response from the remote server, so let's try to parse it now
            final Element rootNode = xmlParser.parse(response.getStream()).getDocumentElement();
            final Pair result =
                locationParser.parse(rootNode, timestamp, currentTime);
            return result;
        }
        catch (AbortedException hae)
        {
            // Reached when shutdown() aborts the transport. This gives plain WPS_ERROR rather than
            // server unavailable.
            log.info("getRemotely() interrupted");
            return Pair.of(WPSReturnCode.WPS_ERROR, null);
        }
        catch (IOException ioe)
        {
            // Network and stream failures count as the server being unavailable.
            log.warn("getRemotely() failed", ioe);
            return Pair.of(WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE, null);
        }
        catch (Throwable t)
        {
            // Anything else, including XML parse failures and missing fields, becomes WPS_ERROR,
            // so this method does not throw.
            log.warn("getRemotely() failed", t);
            return Pair.of(WPSReturnCode.WPS_ERROR, null);
        }
        finally
        {
            // The response is null when transport.post2 threw. Close failures are only logged, so
            // they cannot replace the result already chosen.
            if (response != null)
            {
                try
                {
                    response.close();
                }
                catch (Throwable t)
                {
                    log.info("exception while closing response", t);
                }
            }
        }
    }

    /**
     * @return a StreetAddress from the given value, depending on the StreetAddressLookup given
     */
    private static StreetAddress parseStreetAddress(final Element locNode,
            final WPSStreetAddressLookup tmpSal)
    {
        // With no lookup requested, no address object is built at all.
        if (tmpSal == WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP)
        {
            return null;
        }
        else
        {
            final StreetAddress streetAddress = new StreetAddress();
            streetAddress.metro1 = XmlUtil.getChildText(locNode, "metro1");
            streetAddress.metro2 = XmlUtil.getChildText(locNode, "metro2");
            streetAddress.postalCode = XmlUtil.getChildText(locNode, "postal-code");
            streetAddress.stateCode = XmlUtil.getChildAttribute(locNode, "state", "code");
            streetAddress.stateName = XmlUtil.getChildText(locNode, "state");
            streetAddress.countryCode = XmlUtil.getChildAttribute(locNode, "country", "code");
            streetAddress.countryName = XmlUtil.getChildText(locNode, "country");
                            
            // Full lookup adds street number, address lines and county to the fields every other
            // lookup level gets.
            if (tmpSal == WPSStreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP)
            {
                streetAddress.streetNumber = XmlUtil.getChildText(locNode, "street-number");
                streetAddress.addressLines = XmlUtil.getChildTexts(locNode, "address-line");
                streetAddress.county = XmlUtil.getChildText(locNode, "county");
            }
            return streetAddress;
        }
    }

    /**
     * @return a LocationFix from the given value, and timestamp from when it was fetched and
     *         StreetAddressLookup to create the StreetAddress
     */
    private static LocationFix parseLocation(final Element locationNode,
                                                               final Timestamp timestamp,
                                                               final WPSStreetAddressLookup saLookup,
                                                               final Boolean includeIp,
                                                               final long serverTs,
                                                               final String ipAddress)
    {
        final LocationFix candidate = new LocationFix();
        candidate.setProvider("dravizo_network");
        candidate.setLatitude(XmlUtil.getChildDouble(locationNode, "latitude"));
        candidate.setLongitude(XmlUtil.getChildDouble(locationNode, "longitude"));
        candidate.setHPE(XmlUtil.getChildInteger(locationNode, "hpe"));
        candidate.setNAP(XmlUtil.getInteger(locationNode, "nap"));

        // rqtime is multiplied by 1000 below, while age is used as-is, so rqtime is in seconds and
        // age in milliseconds.
        final Long requestTime = XmlUtil.getLong(locationNode, "rqtime");
        Long age = XmlUtil.getLong(locationNode, "age");

        // default the age to zero when it is absent
        if (age == null)
        {
            age = 0L;
        }

        final Integer nSat = XmlUtil.getInteger(locationNode, "nsat");
        final Integer nCell = XmlUtil.getInteger(locationNode, "ncell");
        final Integer nLac = XmlUtil.getInteger(locationNode, "nlac");
        final Integer nLoc = XmlUtil.getInteger(locationNode, "nloc");
        final Boolean withIp = XmlUtil.getBoolean(locationNode, "with-ip");

        // Counts missing from the response keep the LocationFix defaults.
        if (nSat != null)
        {
            candidate.setNSat(nSat);
        }
        if (nCell != null)
        {
            candidate.setNCell(nCell);
        }
        if (nLac != null)
        {
            candidate.setNLac(nLac);
        }
        if (nLoc != null)
        {
            candidate.setHistoricalLocationCount(nLoc);
        }
        if (withIp != null)
        {
            candidate.setWithIP(withIp);
        }

        // specify the timestamp for the candidate
        final Timestamp now = Timestamp.obtain();
        final long nowMillis = System.currentTimeMillis();
        // With rqtime, age is wall-clock now minus rqtime, clamped at 0 so clock skew cannot give
        // a negative age. For example, now 10,500 ms and rqtime 8 give 2,500 ms.
        final long ageFromLocation =
            requestTime == null ? timestamp.millisUntil(now)
                                : Math.max(nowMillis - (1000 * requestTime), 0);
        // The fix is dated age + ageFromLocation before now. For example, age 1,000 and 2,500 give
        // 3,500 ms back.
        candidate.setTimestamp(Timestamp.offsetFrom(age + ageFromLocation, now));
        // The wall-clock time is derived from the same offset, so both times describe the same
        // instant.
        candidate.setTime(nowMillis - candidate.getTimestamp().millisUntil(now));

        // and finally the street address
        candidate.setStreetAddress(parseStreetAddress(locationNode,
                                                                              saLookup));

        // Only with-score responses are read for score, IP and server timestamp.
        if (includeIp)
        {
            candidate.setScore(XmlUtil.getFloat(locationNode, "score"));
            candidate.setIp(ipAddress);

            // adjust by age reported in the response
            final double localTs = (serverTs - age) / 1000.0;
            candidate.setServerTimestamp(Math.round(localTs));
        }

        return candidate;
    }

    /**
     * @return false if the given root node has no "error" tag, and true and prints the error text
     *         if it does
     */
    static boolean hasError(final Element element)
    {
        // Only the presence of an error child matters; its text is just logged.
        final String errorText = XmlUtil.getChildText(element, "error");
        if (errorText != null)
        {
            if (log.isDebugEnabled()) log.debug("error: " + errorText);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @return the locations parsed from the given XML
     */
    static List parseLocations(final Element element,
                                                                final String childTag,
                                                                final Timestamp timestamp,
                                                                final WPSStreetAddressLookup saLookup,
                                                                final boolean includeIp)
    {
        // getElementsByTagName matches all descendants in document order, not just direct
        // children.
        final NodeList locationsXml = element.getElementsByTagName(childTag);
        final List locations =
            new ArrayList(locationsXml.getLength());

        // In a with-score response without a root timestamp, getLong gives null and longValue
        // throws; getRemotely2 reports that as WPS_ERROR. The -1 is never read.
        final long serverTs = includeIp
                              ? XmlUtil.getLong(element, "timestamp").longValue()
                              : -1;
        // The IP is read for every response, but it is only stored on with-score fixes.
        final String ipAddress = XmlUtil.getAttribute(element, "ip");

        // loop through each candidate in the XML response
        for (int i = 0; i < locationsXml.getLength(); i++)
        {
            final Element locationNode = (Element)locationsXml.item(i);
            final LocationFix candidate =
                parseLocation(locationNode, timestamp, saLookup, includeIp, serverTs,
                              ipAddress);
            locations.add(candidate);
        }

        return locations;
    }

    /**
     * Sends a registration request to the remote server.
     *
     * @param oldA the first authentication put in the registration request
     * @param newA the second authentication put in the registration request
     * @param sdkSecret the SDK secret put in the registration request
     *
     * @return WPSReturnCode.WPS_OK if registration was successful, WPS_ERROR_UNAUTHORIZED if the
     *         connection is insecure, or another WPSReturnCode if there was an error
     */
    WPSReturnCode register(final WPSAuthentication oldA, final WPSAuthentication newA,
                           final String sdkSecret)
    {
        // This is checked before the body is built, so the SDK secret is never sent over plain
        // HTTP.
        if (!transport.usesHttps())
        {
            log.warn("not allowed to register when using insecure connection");
            return WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
        }

        final String body = registrationXml(oldA, newA, sdkSecret);
        // Only the code matters; RegistrationResponseParser always returns null as the second
        // value.
        return (WPSReturnCode) getRemotely2("/registration", body,
                                              new RegistrationResponseParser()).first;
    }

    /**
     * Makes an asynchronous location request to the remote server in a new thread and, for
     * requests without score, calls {@link SnapshotManager#addSnapshot} inside that thread when
     * the response is returned
     *
     * @param authentication the authentication sent with the request
     * @param saLookup what kind of street address lookup to perform, or 
     *                 WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP to request no street
     *                 address
     * @param locationSnapshot describes the scans in the request
     * @param synchronous true for a with-score request, otherwise false
     * @param es notified when the request completes
     *
     * @return the Future created when it was submitted for execution
     */
    Future requestLocationAsync(final WPSAuthentication authentication,
                                final WPSStreetAddressLookup saLookup,
                                final LocationSnapshot locationSnapshot,
                                final boolean synchronous,
                                final EventSelector es)
    {
        // Here synchronous means with-score. SinkFuture offers itself to es when call() finishes,
        // fails or is cancelled.
        final SinkFuture future = new SinkFuture(es, new Callable()
        {
            Pair locate()
            {
                final String locationXml = locationRequestXml(authentication, saLookup,
                                                              locationSnapshot, synchronous);
                final Pair response =
                    requestLocation(locationXml, saLookup, synchronous);

                // Only non-score requests feed the listener. The snapshot is added whatever the
                // response was, on the worker thread.
                if (!synchronous)
                {
                    // give the results to the SnapshotManager for tile generation
                    if (listener != null)
                    {
                        listener.addScan(locationSnapshot.getSet());
                    }
                }

                return response;
            }

            @Override
            public Object call()
            {
                return locate();
            }

        });

        // Each request gets its own thread; RemoteRequestTracker caps how many are pending.
        final Thread t = new Thread(future);

        t.setPriority(Thread.NORM_PRIORITY + 1);
        // Daemon, so outstanding requests do not keep the process alive.
        t.setDaemon(true);
        t.start();

        // The Future is done once locate() returns; cancel(true) interrupts this thread.
        return future;
    }
}
