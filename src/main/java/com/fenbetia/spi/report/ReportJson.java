package com.fenbetia.spi.report;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DeviceInfo;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.activity.PercentReading;
import com.fenbetia.spi.app.PackageDetails;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.cache.Hit;
import com.fenbetia.wps.cache.Observation;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ntp.TimeInfo;
import org.jetbrains.annotations.Nullable;

/**
 * Defines helper functions for creating JSON objects to send as reports to
 * the reporting service. Each function corresponds to a particular type
 * of report.
 */
public abstract class ReportJson extends EventBuilder
{
    /**
     * Creates an activity JSON report.
     * @param topActivity - The top (most probable) activity.
     * @param percentActivities - Other activities and their likelihood, or <code>null</code>.
     * @param eventTimestamp - The activity event's timestamp.
     * @param provider - The source of the event.
     * @return A map that can be converted into a JSON report.
     */
    public static Map activityReport( PercentReading topActivity,
                                      @Nullable List<PercentReading> percentActivities,
                                      long eventTimestamp, String provider )
    {
        // topActivity must not be null, because its converter reads its fields without a null
        // check. percentActivities may be null.
        return wrapEvent( "activity",
                  map( entry( "time", formatTime( eventTimestamp ) ),
                     entry( "provider", provider ),
                     entry( "mostProbableActivity",
                        activityConverter.convert( topActivity ) ),
                     optionalEntry( "activities",
                        convertList( percentActivities, activityConverter ) ) ) );
    }

    /**
     * Creates an application info JSON reports.
     * @param packageDetails - The application details.
     * @return A JSON object that can be converted into a report.
     */
    public static Map appInfoReport( PackageDetails packageDetails )
    {
        // sharedUserId goes through optionalEntry because it may be null. The other package fields
        // use plain entries.
        return wrapEvent( "appInfo",
                  map( entry( "packageName", packageDetails.getPackageName() ),
                     entry( "version", packageDetails.getVersionName() ),
                     entry( "versionCode", packageDetails.getVersionCode() ),
                     entry( "permissions",
                       packageDetails.getRequestedPermissions() ),
                     optionalEntry( "sharedUserId", packageDetails.getSharedUserId() ) ) );
    }

    /**
     * Creates a system info JSON reports.
     * @param contextSource - The context source that is used as a reference when fetching
     *                        the report data.
     * @param deviceInfo - The device details.
     * @return A JSON object that can be converted into a report.
     */
    public static Map systemInfoReport( ContextSource contextSource, DeviceInfo deviceInfo )
    {
        // The device id is the only field that needs the context source. The rest come from
        // deviceInfo alone.
        return wrapEvent( "systemInfo",
                  map( entry( "osName", deviceInfo.getOsName() ),
                     entry( "osVersion", deviceInfo.getOsVersion() ),
                     entry( "deviceId", deviceInfo.getDeviceId( contextSource ) ),
                     entry( "deviceManufacturer", deviceInfo.getDeviceManufacturer() ),
                     entry( "deviceModel", deviceInfo.getDeviceModel() ) ) );
    }

    /**
     * Creates a location fix JSON object.
     * @param fix - A fix object.
     * @return A JSON object that can be converted into a report.
     */
    public static Map fixReport( LocationFix fix )
    {
        // A null fix gives null, because FixConverter returns null for null input.
        return fixConverter.convert( fix );
    }

    /**
     * Creates a location fix request JSON object.
     * @param lastFix - Last calculated fix or null.
     * @param type - A fix type.
     * @return A JSON object that can be converted into a report.
     */
    public static Map fixRequestReport( LocationFix lastFix, String type )
    {
        // A null lastFix still gives a one-element locations list, and that element is null.
        return event( locationEventName(),
                  entry( "type", type ),
                  entry( "locations", Arrays.asList( fixReport( lastFix ) ) ) );
    }

    /**
     * Creates a device setting change report.
     * @param settingName - The name of the setting that was changed.
     * @return A JSON object that can be converted into a report.
     */
    public static Map deviceSettingChangedReport( String settingName )
    {
        return wrapEvent( "deviceSettingChanged", map( entry( "name", settingName ) ) );
    }

    /**
     * Creates a cell scan report with cell information metadata.
     * @param cellScanResults - Cell scan results.
     * @return A JSON object that can be converted into a report.
     */
    public static Map cellScanReport( Collection<CellReading> cellScanResults )
    {
        // Each reading becomes one map in the cells list. A null reading becomes null.
        return wrapEvent( "cellScan", map( entry( "cells", cellList( cellScanResults ) ) ) );
    }

    /**
     * Creates a WiFi scan report.
     * @param aps - Scan results.
     * @param type - Scan type.
     * @param duration - Scan duration.
     * @param updated - Whether the scan data was updated.
     * @return A JSON object that can be converted into a report.
     */
    public static Map wifiScanReport( List<AccessPointRecord> aps, String type, long duration, boolean updated )
    {
        // size is read straight from aps, so aps must not be null even when there are no results.
        return wrapEvent( "wifiScan",
                  map( entry( "type", type ),
                     entry( "duration", duration ),
                     entry( "updated", updated ),
                     entry( "size", aps.size() ),
                     optionalEntry( "aps", apList( aps ) ) ) );
    }

    /**
     * Creates a time info report.
     * @param ntpInfo - NTP server info or null.
     * @return A JSON object that can be converted into a report.
     */
    public static Map timeInfoReport( @Nullable TimeInfo ntpInfo )
    {
        // system is the device clock at the moment the report is built. ntp stays empty when no
        // NTP info is given.
        return event( "timeInfo",
                  entry( "system", System.currentTimeMillis() ),
                  optionalEntry( "ntp", ntpInfo( ntpInfo ) ) );
    }

    /**
     * Creates a location request report.
     * @param requestStatus - Request status.
     * @param requestType - Request type.
     * @param requestPeriod - Request period. (null if not set)
     * @return A JSON object that can be converted into a report.
     */
    public static Map locationRequestReport( boolean requestStatus, String requestType, @Nullable Long requestPeriod )
    {
        // period is optional because the request may have no period set.
        return event( "locationRequest",
                  entry( "active", requestStatus ),
                  entry( "type", requestType ),
                  optionalEntry( "period", requestPeriod ) );
    }

    /**
     * Creates an activity detection request report.
     * @param status - Request status.
     * @param type - Request type.
     * @param period - Request period. (null if unknown)
     * @param duration - Request duration. (null if unknown)
     * @return A JSON object that can be converted into a report.
     */
    public static Map activityRecognitionRequestReport( boolean status, String type,
                                                        @Nullable Long period, @Nullable Long duration )
    {
        // period and duration are each omitted on their own when unknown.
        return wrapEvent( "activityRecognitionRequest",
                  map( entry( "type", type ),
                     entry( "active", status ),
                     optionalEntry( "period", period ),
                     optionalEntry( "duration", duration ) ) );
    }

    /**
     * Creates a device setting read report.
     * @param name - The name of the setting that was read.
     * @param value - The value of the setting that was read.
     * @return A JSON object that can be converted into a report.
     */
    public static Map deviceSettingRead( String name, Object value )
    {
        // value is stored as given, so its JSON form depends on its runtime type.
        return event("deviceSettingRead", entry("name", name), entry("value", value));
    }

    /**
     * Creates an Access Point List reporting json object
     * @param accessPoints - A Collection of Wifi Access Point readings to be converted
     *                       to a JSON object
     * @return A JSON object that can be converted into a report.
     */
    public static Collection apList( Collection<AccessPointRecord> accessPoints )
    {
        // Null records in the collection turn into null entries, not skipped ones.
        return convertAll( accessPoints, wifiConverter );
    }

    /**
     * Creates time info report.
     * @param ntpInfo - NTP server info or null.
     * @return A JSON object that can be converted into a report.
     */
    private static Map ntpInfo( @Nullable TimeInfo ntpInfo )
    {
        // A null result here lets timeInfoReport leave out the ntp entry.
        if( ntpInfo == null )
        {
            return null;
        }
        // These three values are copied from the TimeInfo unchanged.
        return map( entry( "offset", ntpInfo.getOffset() ),
                  entry( "delay", ntpInfo.getDelay() ),
                  entry( "time", ntpInfo.getReturnTime() ) );
    }

    /**
     * Creates a cell list report.
     * @param cellScanResults - Cell scan results.
     * @return A JSON object that can be converted into a report.
     */
    public static Collection cellList( Collection<CellReading> cellScanResults )
    {
        // Null readings in the collection turn into null entries, not skipped ones.
        return convertAll( cellScanResults, cellConverter );
    }

    /**
     * Gets the fix time in epoch milliseconds.
     * If the fix has no time set, it is derived from the fix's elapsed time.
     * @param fix - Fix from which time should be read or calculated.
     * @return time value as epoch millis, or null if it cannot be determined.
     */
    static Long fixTimeMillis( LocationFix fix )
    {
        long time;
        // An explicitly set fix time always wins over the derived one.
        if( fix.isTimeSet() )
        {
            time = fix.getTime();
        }
        else
        {
            final Timestamp timestamp = fix.getTimestamp();
            // With neither a set time nor a timestamp there is nothing to derive from, so the
            // caller gets null.
            if( timestamp == null )
            {
                return null;
            }
            // The wall-clock time is back-dated by the elapsed value. For example, now 10,000 and
            // elapsed 1,500 give 8,500.
            time = System.currentTimeMillis() - timestamp.elapsed();
        }
        return time;
    }

    /**
     * These converters are stateless and shared by every report method.
     */
    private static final MapConverter<AccessPointRecord> wifiConverter =
            new WifiConverter();
    private static final MapConverter<CellReading> cellConverter =
            new CellConverter();
    private static final MapConverter<Hit> locationConverter =
            new HitConverter();
    private static final MapConverter<Observation> cellLocationConverter =
            new ObservationConverter();
    private static final MapConverter<LocationFix> fixConverter =
            new FixConverter();
    private static final MapConverter<PercentReading> activityConverter =
            new ActivityConverter();
}
