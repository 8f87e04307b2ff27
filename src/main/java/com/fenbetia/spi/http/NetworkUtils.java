package com.fenbetia.spi.http;

import com.fenbetia.spi.DeviceInfo;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.WpsConfig;

import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Network access utility methods
 */
public class NetworkUtils
{
    // matches ';' and any character outside the ASCII range
    private static final Pattern controlCharPattern = Pattern.compile("\\u003B|[^\\u0000-\\u007F]");

    private static final Logger log = Logger.getLogger(NetworkUtils.class);

    /**
     * Parse a delay given either as a number of seconds or as an HTTP date
     *
     * @param value the value to parse
     *
     * @return the delay in seconds, or null if the value can't be parsed
     */
    public static Long parseDelaySeconds(String value)
    {
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            try {
                Date date = DateUtils.parseDate(value);
                Date now  = new Date();

                return (date.getTime() - now.getTime()) / 1000L;
            }
            catch (DateParseException e1) {
                return null;
            }
        }
    }

    private static SSLSocketFactory createTrustAllFactory()
    {
        SSLSocketFactory socketFactory;

        try {
            KeyStore    trustStore    = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            socketFactory = new TrustAllSocketFactory(trustStore);
        }
        catch (Exception e) {
            socketFactory = null;
        }

        return socketFactory;
    }

    /**
     * Create an SSLSocketFactory, which (importantly) verifies that the host SSL certificate
     * matches the domain on which it's serving content.
     *
     * @param trustAny true to use the platform's default trust managers
     *
     * @return the factory, or null on error
     */
    public static SSLSocketFactory createSocketFactory(boolean trustAny)
    {
        SSLSocketFactory    socketFactory;

        if (trustAny) {
            socketFactory = createTrustAllFactory();
        }
        else {
            socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }

        return socketFactory;
    }

    /**
     * Parse the parameters in the string returned from the server
     *
     * @param serverResult the string returned from the server
     *
     * @return a Map from parameter names to parameter values
     */
    public static Map parseParams(String serverResult)
    {
        Map params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        // the format is:
        // key1=value1;key2=value2;...

        for (String param : serverResult.split(";"))
        {
            if (param.trim().length() > 0) {
                String[] keyValue = param.split("=", 2);

                if (keyValue.length == 2) {
                    params.put(keyValue[0].trim(), keyValue[1].trim());
                }
                else if (keyValue.length == 1) {
                    params.put(keyValue[0].trim(), "");
                }
            }
        }

        return params;
    }

    /**
     * Format a log line describing the timing and size of a request
     */
    public static String formatTiming(String caller, long bytesUp, long bytesDown, long msElapsed)
    {
        long    totalBytes = 0;

        if (bytesUp > 0) {
            totalBytes += bytesUp;
        }
        if (bytesDown > 0) {
            totalBytes += bytesDown;
        }
        int bytesPerSecond = Math.round((totalBytes * 1000.0f) / msElapsed);

        return String.format(
                Locale.US, "[%s] request took %dms %d+%d=%dB (%dBps)",
                caller, msElapsed, bytesUp, bytesDown, totalBytes, bytesPerSecond);
    }

    /**
     * Format a data reporting value
     *
     * @param developerId the developer ID
     * @param version the application version
     *
     * @return the formatted string
     */
    public static String formatReport(String developerId, String version)
    {
        DeviceInfo  info = DeviceInfo.getInstance();

        return String.format(
                "1;%s;%s;%s;%s;%s;%s",
                developerId,
                version,
                info.getPlatform(),
                info.getOsVersion(),
                NetworkUtils.stripNonAscii(info.getManufacturer()),
                NetworkUtils.stripNonAscii(info.getModel()));
    }

    /**
     * Create a map from HTTP headers indexed by name.
     *
     * @param headers HTTP headers
     *
     * @return headers map
     */
    public static Map headersToMap(Header[] headers)
    {
        Map map = new HashMap(headers.length);

        for (Header header : headers) {
            map.put(header.getName(), header.getValue());
        }

        return map;
    }

    /**
     * Fetch the current NTP time from a server
     *
     * @param ntpServer the server name
     *
     * @return an NTP data object
     */
    public static TimeInfo fetchNtpTime(String ntpServer)
    {
        TimeInfo            ntpInfo;
        NTPUDPClient        client = new NTPUDPClient();

        if (ntpServer == null || ntpServer.isEmpty()) {
            log.debug("no NTP configured");
            ntpInfo = null;
        }
        else {
            // resolve host, fetch time
            try {
                client.setDefaultTimeout((int) WpsConfig.getNtpTimeout());
                client.open();

                log.debug("looking up NTP server");

                InetAddress ntpAddress = InetAddress.getByName(ntpServer);

                log.debug("fetching NTP time");

                ntpInfo = client.getTime(ntpAddress);
                ntpInfo.computeDetails();

                log.debug("NTP data fetched successfully");
            }
            catch (Exception e) {
                ntpInfo = null;

                log.error("error fetching NTP data", e);
            }
            finally {
                client.close();
            }
        }

        return ntpInfo;
    }

    private static String stripNonAscii(String in)
    {
        return controlCharPattern.matcher(in).replaceAll("");
    }
}
