/*
 * Keeps a local SQLite store of map tiles, campaigns, geofences, the links between them, triggered
 * fences, campaign visits and two history tables, and answers proximity and history queries over
 * that data. Most entry points in the lower half wrap their work in a DbTask built with a
 * reference to this object. They submit it to a single-thread executor, block until it finishes
 * and turn any failure into null or false, so those jobs never overlap. The SQL helpers above them
 * are the shared building blocks: saveTiles, saveCampaignTiles and saveFences write tile data, the
 * purge methods remove rows left without links, and queryNearbyVenues feeds findVenuesWithinRange,
 * which widens its radius until enough fences turn up. The constructor must finish three setup
 * jobs in order, and after close both the executor and the connection are null.
 */
package com.dravizo.context;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.Nullable;

import com.google.common.geometry.S2;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2LatLngRect;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Pair;
import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns one SQLiteDatabase connection and the executor that serializes jobs against it; both fields
 * are set to null in close, and a null executor is how runJob and close detect a closed instance.
 */
class CampaignDatabase
{
    /**
     * Evaluates once to the SQL text datetime(0, 'unixepoch'), built the same way as every other
     * time expression in this class.
     */
    static final String EPOCH_ZERO_SQL = epochSecondsToSql( 0L );

    final Logger logger = Logger.getLogger( getClass() );

    /**
     * Opened in the constructor and set to null by close; the SQL helpers use it directly, so
     * calling them after close throws NullPointerException.
     */
    SQLiteDatabase database;

    /**
     * A single worker thread, so every job submitted through runJob starts only after the previous
     * one has finished; runJob treats a null executor as closed.
     */
    private ExecutorService executor =
        Executors.newSingleThreadExecutor();

    CampaignDatabase( final File databaseFile,
                      final File legacyCampaignAssets )
    {
        // openOrCreateDatabase creates the file when it is absent, so a first run starts with an
        // empty database that the setup jobs below then fill.
        database =
            SQLiteDatabase.openOrCreateDatabase( databaseFile.getAbsoluteFile(), null );

        // The three setup jobs run in this order and the || short-circuits, so a failed step skips
        // the rest. Each step reports false both when its task returns false and when runJob
        // catches an exception or finds no executor.
        if ( !migrateLegacyDatabase( legacyCampaignAssets ) ||
             !initializeTables() ||
             !initializeIndexes() )
        {
            logger.error( "couldn't initialize database" );
            // Closing on failure nulls the executor, so every later job on this instance returns
            // null or false instead of touching a half-built schema.
            close();
        }
    }

    /**
     * removes all rows from Tiles
     */
    final void clearTiles()
    {
        execSql( "DELETE FROM Tiles" );
    }

    /**
     * removes all rows from CampaignEvents
     */
    final void clearCampaignEvents()
    {
        execSql( "DELETE FROM CampaignEvents" );
    }

    /**
     * removes all history rows and campaign visits
     */
    final void clearHistory()
    {
        // Three separate statements; without an enclosing transaction, a failure after the first
        // leaves the tables already emptied as they are.
        execSql( "DELETE FROM A" );
        execSql( "DELETE FROM B" );
        execSql( "DELETE FROM CampaignVisits" );
    }

    /**
     * removes triggered fences whose fence is no longer in any tile of the campaign
     */
    final void purgeOrphanTriggeredFences()
    {
        // A triggered fence survives only while its fence is still linked, through FencesTiles, to
        // a campaign tile of the same campaign it was triggered for; links from other campaigns'
        // tiles do not keep it. Example: fence 7 triggered for campaign 3 is deleted once only
        // campaign 5's tiles still list fence 7.
        execSql(
            "DELETE  " +
                "  FROM TriggeredFences" +
                " WHERE NOT EXISTS" +
                "  (" +
                "   SELECT 1" +
                "     FROM Fences f" +
                "     JOIN FencesTiles ft" +
                "       USING (fenceID)" +
                "     JOIN CampaignTiles ct" +
                "       ON ft.campaignTileID = ct.id" +
                "      AND ct.campaignID = TriggeredFences.campaignID" +
                "    WHERE f.fenceID = TriggeredFences.fenceID" +
                "  )"
        );
    }

    /**
     * removes fences that are not referenced by any tile
     */
    private void purgeOrphanFences()
    {
        // The LEFT JOIN leaves t.fenceID NULL exactly for fences that have no FencesTiles row, and
        // only those are deleted. The FencesTilesTrigger from createSchema acts when a link is
        // deleted; this sweep also catches fences that never received a link.
        execSql(
            "DELETE FROM Fences WHERE fenceID in" +
                "  (SELECT f.fenceID" +
                "     FROM Fences f" +
                "     LEFT JOIN FencesTiles t" +
                "       ON f.fenceID = t.fenceID" +
                "    WHERE t.fenceID IS NULL" +
                "  )"
        );
    }

    /**
     * Deletes triggered fences whose campaign no longer has a CampaignEvents row for the same
     * event type, so a trigger cannot outlive its event configuration; updateTileVersions runs it
     * after saveCampaigns has replaced the events.
     */
    private void purgeUnmatchedTriggeredFences()
    {
        execSql(
            "DELETE FROM TriggeredFences WHERE NOT EXISTS" +
                "  (" +
                "   SELECT 1" +
                "     FROM CampaignEvents ce" +
                "    WHERE ce.campaignID = TriggeredFences.campaignID" +
                "      AND ce.eventType = TriggeredFences.eventType" +
                "  )"
        );
    }

    /**
     * removes campaigns that have no tiles
     */
    final void purgeOrphanCampaigns()
    {
        // Deletes campaigns that no CampaignTiles row refers to; their CampaignEvents rows go with
        // them through ON DELETE CASCADE when SQLite foreign keys are enforced.
        execSql(
            "DELETE FROM Campaigns WHERE NOT EXISTS" +
                "  (SELECT 1" +
                "     FROM CampaignTiles ct" +
                "    WHERE ct.campaignID = Campaigns.id" +
                "  )"
        );
    }

    /**
     * removes all monitored campaigns
     *
     * @return whether any rows were removed
     */
    final boolean clearMonitoredCampaigns()
    {
        // The empty where clause makes deleteMonitoredCampaigns match every row, including the ''
        // row that marks monitoring of all campaigns; the result is false when the table was
        // already empty.
        return removeMonitoredCampaign( "" );
    }

    /**
     * removes all rows from TriggeredFences
     */
    final void clearTriggeredFences()
    {
        execSql( "DELETE FROM TriggeredFences" );
    }

    /**
     * closes the open entries in recentHistory
     */
    final void closeOpenVisits()
    {
        // SQLite's datetime('now') is UTC in the same text form epochToSql produces, so exit times
        // compare directly with enter times; rows that already have an exit time are left
        // unchanged.
        execSql(
            "UPDATE CampaignVisits" +
                "   SET exitTime = datetime('now') WHERE exitTime IS NULL"
        );
    }

    /**
     * get the database version
     *
     * @return -1 if no row was returned
     */
    final int getSchemaVersion()
    {
        // user_version is the number setSchemaVersion writes; queryInt gives -1 only when the
        // query yields no row.
        return queryInt( "PRAGMA user_version" );
    }

    /**
     * removes visits entered more than 30 days ago
     */
    final void purgeOldVisitsByTime()
    {
        logger.debug( "purging recent campaign visits over time limit" );
        // 2592000 seconds is 30 × 86400. Example: with now at 3,000,000 seconds the cutoff is
        // 407,200, and visits entered at or before it are removed.
        long oldest = ContextUtils.currentTimeSeconds() - 2592000L;

        // The cutoff is bound as a string and turned into a datetime inside the SQL, so it is
        // compared in the same text form as the stored enterTime values.
        database.execSQL(
            "DELETE FROM CampaignVisits " +
                "WHERE enterTime <= " + epochToSql( "?" ),
            new String[]{String.valueOf( oldest )}
        );
    }

    /**
     * removes the oldest visits so that at most 100 remain
     */
    final void purgeOldVisitsByEntryLimit()
    {
        // purge old entries if the table is over the item limit
        logger.debug( "purging recent campaign visits over entry limit" );
        // The inner LIMIT is the row count minus the bound 100, floored at 0. Example: with 130
        // visits the 30 earliest by enterTime are deleted; with 80 visits LIMIT 0 deletes nothing.
        database.execSQL(
            "DELETE FROM CampaignVisits WHERE rowid IN " +
                "  (SELECT rowid" +
                "     FROM CampaignVisits" +
                "    ORDER BY enterTime" +
                "    LIMIT max(0," +
                "              (SELECT COUNT(*) FROM CampaignVisits) - ?" +
                "  )" +
                ")",
            new String[]{String.valueOf( 100 )}
        );
    }

    /**
     * Measures two edges of the rectangle in meters with S2LatLng.getEarthDistance: the first
     * value runs from the north-west corner to the south-west corner along the western edge, the
     * second from the north-west corner to the north-east corner along the northern edge.
     * getSearchRadius uses only the larger one.
     */
    private static Pair<Double, Double> getRectEarthDistances( final S2LatLngRect bbox )
    {
        final S2LatLng sw = bbox.lo();
        final S2LatLng ne = bbox.hi();

        // The north-west corner takes its latitude from hi and its longitude from lo, so both
        // measured edges share it as an end point.
        final S2LatLng nw = S2LatLng.fromRadians(ne.latRadians(), sw.lngRadians());

        final double horizontal = nw.getEarthDistance( sw );
        final double vertical = nw.getEarthDistance( ne );

        return Pair.create( horizontal, vertical );
    }

    /**
     * Returns null for SQL NULL rather than the 0 that getInt would give, so callers can tell an
     * absent value from a zero.
     */
    Integer readInteger( final Cursor cursor, final int param )
    {
        return cursor.isNull( param ) ? null : cursor.getInt( param );
    }

    /**
     * Produces the tile ids that queryNearbyVenues binds into its tile IN list, one placeholder
     * per id. The tile key and neighbour span come from TileUtils and the configured depths, so
     * the list length depends on configuration.
     */
    private static List<String> getCoveringTileIds( final Location location )
    {
        return TileUtils.tileWithNeighbors(
                TileUtils.tileKey(
                    location.getLatitude(),
                    location.getLongitude(),
                    2
                ),
                2,
                ContextUtils.squareMinusOne( ConfigDefaults.getTileMainGroupDepth() + ConfigDefaults.getTileExtraNeighborDepth() ) + 1 );
    }

    /**
     * @return fences of monitored campaigns in the tiles around the location
     *         and within the given distance of it
     */
    private List<FenceQualifier> queryNearbyVenues(
        final Location location,
        final int meters,
        @Nullable final String source
    ) {

        // The seed tile ids come first in args, matching the order of the ? markers in the query
        // below.
        final List<String> seeds =
            getCoveringTileIds( location );

        // extents in degrees
        final double latExtent =
            meters / 6.3728E06 * 57.29577951308232;

        // The latitude extent above divides meters by 6.3728E06 and multiplies by
        // 57.29577951308232 (180/π) to get degrees; 1000 m gives 1000 / 6372800 × 57.2958 ≈
        // 0.00899 degrees. Longitude uses TileUtils.latitudeRadius at this latitude as the divisor
        // in place of the fixed value.
        final double lonExtent = meters /
                TileUtils.latitudeRadius( location.getLatitude() ) *
                57.29577951308232;

        // args must follow the order of the ? markers: the tile ids, then the four bounds, then
        // the optional source.
        final List<String> args = new ArrayList<String>();
        args.addAll( seeds );

        // lat + extent binds f.minLat <= ?, lat − extent binds f.maxLat >= ?, and likewise for
        // longitude, so a fence is kept when its bounding box overlaps the search box. Example: at
        // latitude 10.0 with extent 0.009, a fence spanning 10.005 to 10.02 passes because 10.005
        // <= 10.009 and 10.02 >= 9.991.
        args.add( String.valueOf( location.getLatitude() + latExtent ) );
        args.add( String.valueOf( location.getLatitude() - latExtent ) );
        args.add( String.valueOf( location.getLongitude() + lonExtent ) );
        args.add( String.valueOf( location.getLongitude() - lonExtent ) );

        String untriggeredFilter;

        // With a source, fences already triggered for that source under the same campaign and
        // event type are left out; with null the filter is empty and triggered fences are returned
        // too. The source is added last because its ? is the last one in the query.
        if ( source != null )
        {
            args.add( source );

            untriggeredFilter =
                "AND (NOT EXISTS" +
                    "  (SELECT 1" +
                    "     FROM TriggeredFences tr" +
                    "    WHERE tr.fenceID = f.fenceID" +
                    "      AND tr.campaignID = ct.campaignID" +
                    "      AND tr.eventType = ce.eventType" +
                    "      AND tr.source = ?" +
                    "  )" +
                ")";
        }
        else
        {
            untriggeredFilter = "";
        }

        // DISTINCT collapses rows that the joins repeat, such as a fence linked from several seed
        // tiles of the same campaign. An event joins only if it uses shapes, or uses access points
        // and the fence has a non-empty aps list. The monitoring test admits every campaign once
        // MonitoredCampaigns holds the '' row, otherwise only the listed names.
        final Cursor cursor = database.rawQuery(
            "SELECT DISTINCT f.fenceID," + // 0
                "                c.name," + // 1
                "                ce.eventType," + // 2
                "                ce.distance," + // 3
                "                f.latitude," + // 4
                "                f.longitude," + // 5
                "                f.radius" + // 6
                "  FROM Fences f" +
                "  JOIN FencesTiles ft" +
                "    USING (fenceID)" +
                "  JOIN CampaignTiles ct" +
                "    ON ft.campaignTileID = ct.id" +
                "  JOIN Campaigns c" +
                "    ON ct.campaignID = c.id" +
                "  JOIN CampaignEvents ce" +
                "    ON ce.campaignID = c.id" +
                "   AND (ce.useShapes != 0" +
                "         OR (ce.useAps != 0" +
                "               AND length(f.aps) > 0))" +
                "  JOIN Tiles t" +
                "    ON ct.tileID = t.id" +
                " WHERE (EXISTS" +
                "         (SELECT 1" +
                "            FROM MonitoredCampaigns" +
                "           WHERE campaignName = ''" +
                "         )" +
                "         OR c.name IN" +
                "           (SELECT campaignName" +
                "              from MonitoredCampaigns" +
                "           )" +
                "       )" +
                "   AND t.tileID IN (" +
                    placeholders( seeds.size() ) +
                ")" +
                "   AND f.minLat <= ?" +
                "   AND f.maxLat >= ?" +
                "   AND f.minLon <= ?" +
                "   AND f.maxLon >= ?" +
                untriggeredFilter,

            args.toArray( new String[args.size()] )
        );

        try
        {
            final List<FenceQualifier> data =
                new ArrayList<FenceQualifier>();

            // The numbered comments in the SELECT give the column index read for each field here.
            while ( cursor.moveToNext() )
            {
                // The per-event distance column may be NULL; in that case the fence radius from
                // column 6 is passed instead.
                final Double distance = readDouble( cursor, 3 );

                data.add( new FenceQualifier(
                    new FenceKey(
                        cursor.getLong( 0 ),
                        cursor.getString( 1 ),
                        cursor.getInt( 2 )
                    ),
                    cursor.getDouble( 4 ),
                    cursor.getDouble( 5 ),
                    distance == null ? cursor.getDouble( 6 ) : distance
                ));
            }

            return data;
        }
        finally
        {
            // Closed in finally so an exception while building rows does not leave the cursor
            // open.
            cursor.close();
        }
    }

    /**
     * widens the search radius until enough venues are found or the
     * maximum radius is reached, then sorts the venues by distance
     *
     * @param location     search center
     * @param minResults   number of venues wanted; also the result limit
     * @param source       trigger source whose triggered fences are skipped, or null
     * @param radiusMeters initial search radius
     * @param maxRadius    maximum search radius
     *
     * @return at most minResults venues, closest first
     */
    List<FenceQualifier> findVenuesWithinRange(
        final Location location,
        final int minResults,
        final String source,
        final int radiusMeters,
        final int maxRadius
    ) {

        // Starts empty so the loop runs at least once whenever minResults is positive; with
        // minResults of 0 or less no query is made.
        List<FenceQualifier> scoredVenues = Collections.emptyList();

        int scanRadius = radiusMeters;

        // Example: radiusMeters 100, maxRadius 1000, minResults 5, with too few hits each time:
        // passes scan 100, 200, 400 and 800, then 1600 is clamped to 1000 and that pass is the
        // last. Each pass replaces the list rather than adding to it, since the wider box also
        // covers the earlier hits.
        while ( scoredVenues.size() < minResults )
        {
            // clamp the search extent to max
            scanRadius = Math.min( scanRadius, maxRadius );

            scoredVenues = queryNearbyVenues(
                location,
                scanRadius,
                source
            );

            logger.debug(
                "%d venues found within %dm range",
                scoredVenues.size(),
                scanRadius
            );

            // always eventually break out after 1 cycle at max
            if ( scanRadius >= maxRadius )
                break;

            // Doubling may overshoot maxRadius; the clamp at the top of the next pass pulls it
            // back, and that pass then ends the loop.
            scanRadius *= 2;
        }

        // The score is the great-circle distance from the location to the fence point minus the
        // fence's accuracy, floored at 0, so any fence whose accuracy is at least its distance
        // scores 0. Example: 250 m away with accuracy 100 scores 150; 80 m away with accuracy 100
        // scores 0.
        for ( final FenceQualifier fence : scoredVenues )
            fence.score = Math.max(TileUtils.greatCircleDistance(
                    fence.lat,
                    fence.lon,
                    location.getLatitude(),
                    location.getLongitude()
            ) - fence.accuracy, 0.0);

        // Sorting must come before truncateList so the entries kept are the first ones in
        // ScoreComparator order.
        Collections.sort( scoredVenues, new ScoreComparator( this ) );

        // The last pass can return more than minResults fences; only the first minResults of the
        // sorted list remain.
        truncateList( scoredVenues, minResults );

        return scoredVenues;
    }

    /**
     * constraint is handed to LoadCampaignEventsTask as SQL text and args fill its ? markers; the
     * result is null when the job fails or the instance is closed.
     */
    private Map queryVenues( final String constraint, final String[] args )
    {
        return (Map) runJob(new LoadCampaignEventsTask(this, constraint, args));
    }

    /**
     * Accepts null so it can run in a finally block without a separate check.
     */
    void closeCursor( final Cursor cursor )
    {
        if ( cursor != null )
            cursor.close();
    }

    /**
     * Reads columns in the order id, text, text, int, seconds and appends one CampaignVenue per
     * row to the caller's collection. When the date converted from expiry is non-null it replaces
     * column 4 for every row; otherwise each row's own seconds value is converted.
     */
    void readVenues(
        final Cursor cursor,
        final Long expiry,
        final Collection<CampaignVenue> recentVisits
    ) {
        final Date time = ContextUtils.toDate(expiry);

        while ( cursor.moveToNext() ) {
            CampaignVenue entry;
            entry = new CampaignVenue(
                cursor.getLong( 0 ),
                cursor.getString( 1 ),
                (time != null) ? time : ContextUtils.dateFromSeconds( cursor.getLong( 4 ) ),
                cursor.getString( 2 ),
                cursor.getInt( 3 )
            );
            recentVisits.add( entry );
        }

    }

    /**
     * Accepts null so finally blocks can close statements whose compile step never ran.
     */
    private void closeStatement( final SQLiteStatement stmt )
    {
        if ( stmt != null )
            stmt.close();
    }

    // statement parameters use 1-based indexes

    private void bindBoolean(
        final SQLiteStatement binder,
        final int param,
        final Boolean value
    ) {
        // Stores true as 1, false as 0 and null as SQL NULL, which readBoolean reads back as true,
        // false and null.
        if ( value != null )
            binder.bindLong( param, value ? 1 : 0 );
        else
            binder.bindNull( param );
    }

    private void bindInteger(
        final SQLiteStatement binder,
        final int param,
        final Integer value
    ) {
        // null becomes SQL NULL, so optional event settings are stored as absent rather than as 0.
        if ( value != null )
            binder.bindLong( param, value );
        else
            binder.bindNull( param );
    }

    private void bindString(
        final SQLiteStatement binder,
        final int param,
        final String value
    ) {
        // SQLiteStatement.bindString rejects null; this helper stores SQL NULL instead.
        if ( value != null )
            binder.bindString( param, value );
        else
            binder.bindNull( param );
    }

    void updateVisitExits( final FenceFacet entry, final long timestampSeconds )
    {
        logger.debug( "updating recent campaign visit exits" );

        // Finds the visit by campaign name and enter time as insertVisitEnter wrote them, sets its
        // exit time and refreshes customText from Campaigns. enterTime must be the same seconds
        // value that was stored, since both sides go through datetime(?, 'unixepoch'); a mismatch
        // updates no row and raises no error.
        database.execSQL(
            "UPDATE CampaignVisits" +
                "   SET exitTime = " + epochToSql( "?" ) +
                "     , customText" +
                "         = (SELECT customText FROM Campaigns WHERE name = ?)" +
                " WHERE campaignName = ?" +
                "   AND enterTime = " + epochToSql( "?" ),

            new String[]{
                String.valueOf( timestampSeconds ),
                String.valueOf( entry.key.campaign ),
                String.valueOf( entry.key.campaign ),
                String.valueOf( entry.enterTime )
            }
        );
    }

    void deleteTriggeredFence(
        final FenceFacet entry,
        final String source
    ) {
        logger.debug( "untriggering venues" );

        // Removes the one row matching fence, campaign (looked up by name), event type and source;
        // the unique index on TriggeredFences allows at most one. String.valueOf turns a null
        // source into the text "null", which matches only rows stored with that text.
        database.execSQL(
            "DELETE FROM TriggeredFences" +
                " WHERE fenceID = ?" +
                "   AND campaignID = (SELECT id FROM Campaigns WHERE name = ?)" +
                "   AND eventType = ?" +
                "   AND source = ?",

            new String[]{
                String.valueOf( entry.key.fenceId ),
                String.valueOf( entry.key.campaign ),
                String.valueOf( entry.key.event ),
                String.valueOf( source )
            }
        );
    }

    /**
     * adds or replaces the visit row for the fence's campaign
     *
     * @param key           triggered fence
     * @param timestampSecs timestamp at which fence was entered
     */
    void insertVisitEnter(
        final FenceKey key,
        final long timestampSecs
    ) {
        logger.debug( "updating recent campaign visit enters" );

        // CampaignVisits.campaignName is UNIQUE, so REPLACE drops the campaign's earlier visit row
        // and inserts a new one with a NULL exitTime, making the visit open again. customText is
        // copied from Campaigns at this moment and is NULL when the campaign is not stored.
        database.execSQL(
            "INSERT OR REPLACE INTO CampaignVisits" +
                "   (campaignName, enterTime, customText)" +
                " VALUES" +
                "   (?, " + epochToSql( "?" ) + ", (SELECT customText FROM Campaigns WHERE name = ?))",

            new String[]{
                String.valueOf( key.campaign ),
                String.valueOf( timestampSecs ),
                String.valueOf( key.campaign )
            }
        );
    }

    /**
     * adds value to the list stored under key, creating the list if needed
     */
    static void appendToListMap(
        final String value,
        final String key,
        final Map<String, List<String>> map
    ) {
        // Example: appending "t1" then "t2" under "c" to an empty map leaves c → [t1, t2]; the
        // list stays in the map and is added to in place.
        List<String> list = map.get( key );

        if ( list == null )
        {
            list = new ArrayList<String>();
            map.put( key, list );
        }

        list.add( value );
    }

    /**
     * @param venues  list to shorten in place
     * @param mapsize maximum number of entries to keep
     */
    private static void truncateList( List<?> venues, int mapsize )
    {
        // Clearing a subList removes that range from the backing list. Example: 7 entries with
        // mapsize 5 clears indices 5 and 6; when mapsize is at least the size the range is empty
        // and nothing changes.
        venues.subList( Math.min( mapsize, venues.size() ), venues.size() ).clear();
    }

    /**
     * deletes least recently accessed tiles until the fence count fits the limit
     *
     * @param venues        tiles that must not be deleted
     * @param neighborCount maximum number of fences
     * @param primaryTile   tile being saved, for logging
     */
    private void evictOldTiles(
        final List<String> venues,
        final int neighborCount,
        final String primaryTile
    ) {
        // The protected tile ids fill the NOT IN placeholders and the limit goes last for CAST(?
        // AS INTEGER); the same args serve every pass.
        List<String> args = new ArrayList<String>();
        args.addAll(venues);
        args.add(Integer.toString( neighborCount ));

        // Deleting Tiles rows removes fences only through the cascade to CampaignTiles and
        // FencesTiles and then the FencesTilesTrigger, so the loop re-counts Fences after each
        // delete instead of trusting the stored sizes.
        while ( countRows( "Fences" ) > neighborCount )
        {
            // For each unprotected tile t, the self-join pairs it with itself and every tile
            // accessed later (ties broken by id) and sums their campaign tile sizes; t is deleted
            // when that running total, counted from the newest tile down to t, exceeds the limit.
            // Example, limit 60: X at time 10 with size 30, Y at 20 with 50 and Z at 30 with 40
            // give totals 120, 90 and 40, so X and Y go and Z stays.
            if (database.delete("Tiles",
                "id IN " +
                        "(SELECT t.id" +
                        "     FROM Tiles t" +
                        "     JOIN Tiles t1" +
                        "       ON t.accessTime < t1.accessTime" +
                        "       OR (t.accessTime = t1.accessTime AND" +
                        "           t.id >= t1.id" +
                        "     )" +
                        "     JOIN CampaignTiles ct" +
                        "       ON t1.id = ct.tileID" +
                        "    WHERE t.tileid NOT IN " +
                        "      (" + placeholders( venues.size() ) + ")" +
                        "    GROUP BY t.id" +
                        "   HAVING total(ct.size) > CAST(? AS INTEGER)" +
                        ")",
                        args.toArray( new String[args.size()] )) > 0)
                continue;

            // Nothing more can be deleted while the count is still over the limit, so the loop
            // stops instead of repeating the same query; addTile still saves the new tile
            // afterwards.
            logger.debug( "saving tile even though not enough room: " + primaryTile );
            break;
        }
    }

    private boolean runBooleanJob( final DbTask task )
    {
        // runJob returns null on failure or after close; both count as false here.
        final Boolean result = (Boolean) runJob(task);

        return result != null && result;
    }

    /**
     * updates measurements for a triggered fence
     *
     * @param key          triggered fence
     * @param source       trigger source
     * @param measurements serialized measurements
     */
    boolean updateMeasurements(
        final FenceKey key,
        final String source,
        final String measurements
    ) {
        // Failures surface as exceptions from execSQL; when none is thrown the method returns true
        // even if no row matched.
        database.execSQL(
            "UPDATE TriggeredFences" +
                "   SET measurements = ?" +
                " WHERE fenceID = ?" +
                "   AND campaignID = (SELECT id FROM Campaigns WHERE name = ?)" +
                "   AND eventType = ?" +
                "   AND source = ?",
            new String[]{
                String.valueOf( measurements ),
                String.valueOf( key.fenceId ),
                String.valueOf( key.campaign ),
                String.valueOf( key.event ),
                String.valueOf( source )
            }
        );

        return true;
    }

    /**
     * @param legacyCampaigns legacy campaigns database file
     *
     * @return whether the job succeeded
     */
    private boolean migrateLegacyDatabase( final File legacyCampaigns )
    {
        // First of the constructor's three setup jobs; a false result stops the other two.
        return runBooleanJob(new ConfigureDatabaseTask(this, legacyCampaigns));
    }

    /**
     * @param whereClause where clause, or empty to delete all rows
     * @param arg         argument to whereClause, or null
     *
     * @return whether removal succeded
     */
    boolean deleteMonitoredCampaigns(
        final String whereClause,
        final String arg
    ) {
        // An empty clause becomes "1", which matches every row while delete still reports how many
        // rows went; when given, arg fills a single ? in the clause.
        boolean removed = database.delete(
            "MonitoredCampaigns",

            ((whereClause.isEmpty()) ? "1" : whereClause),

            (arg == null) ? null : new String[]{ arg }
        ) > 0;

        if ( !removed )
            logger.debug( "no campaigns to delete" );

        return removed;
    }

    /**
     * removes the oldest rows from a table
     *
     * @param from     table name
     * @param orderBy  column giving the age of a row
     * @param toRemove number of rows to remove
     *
     * @return whether the action succeeded
     */
    private boolean clearOldestRows(
        final String from,
        final String orderBy,
        final int toRemove
    ) {
        // A count of zero or less succeeds without submitting a job.
        if ( toRemove <= 0 ) return true;

        return runBooleanJob( new PurgeOldRowsTask(
            this, from, orderBy, toRemove
        ));
    }

    boolean tableHasRows( final String from, final boolean negate )
    {
        // negate switches to NOT EXISTS, so tableHasRows("X", true) is true when X is empty. from
        // is placed into the SQL text as is and may carry a WHERE clause, as hasTable uses it.
        return queryInt(
            "SELECT " + (negate ? "NOT" : "") + " EXISTS" +
                " (SELECT 1 FROM " + from + ")"
        ) > 0;
    }

    /**
     * Returns half the diagonal of a square whose side is the rectangle's longer edge. Example:
     * edges of 100 m and 60 m give 1.41421 × 100 / 2 ≈ 70.7 m, which saveFences stores as the
     * fence radius.
     */
    private static double getSearchRadius( S2LatLngRect bbox)
    {
        Pair<Double, Double> extremeRadii = getRectEarthDistances( bbox );

        double extremeRadius = Math.max( extremeRadii.first, extremeRadii.second );

        return S2.M_SQRT2 * extremeRadius / 2.0;
    }

    /**
     * Returns null for SQL NULL rather than 0.0, which lets queryNearbyVenues fall back to the
     * fence radius.
     */
    private Double readDouble( final Cursor cursor, final int param )
    {
        return cursor.isNull( param ) ? null : cursor.getDouble( param );
    }

    /**
     * Submits the task and blocks the calling thread until the single worker has run it. Any
     * Throwable, including an exception thrown inside the task and delivered wrapped by get, is
     * logged and turned into null, so callers see a failure and a task that returned null the same
     * way.
     */
    private Object runJob( final DbTask task )
    {
        if ( executor == null )
            return null;

        try
        {
            return executor.submit( task ).get();
        }
        catch ( final Throwable e )
        {
            logger.warn( "SQL job failed", e );

            return null;
        }
    }

    /**
     * Example: 60 gives the text datetime(60, 'unixepoch').
     */
    static String epochSecondsToSql( final long seconds )
    {
        return epochToSql( Long.toString( seconds ) );
    }

    /**
     * adds the campaign tiles and fences of a single tile
     *
     * @param tiles         campaign tiles and their fences
     * @param candidates    tiles to keep; the added tile is appended
     * @param expires       passed to purgeStaleTiles
     * @param neighborCount maximum number of fences
     */
    final void addTile(
        final CampaignMapsAndVenues tiles,
        final List<String> candidates,
        final int expires,
        final int neighborCount
    ) {

        // Collects the tile id of every campaign tile in the batch; the set merges ids shared by
        // several campaigns.
        final Set<String> keys = new HashSet<String>();

        for ( final NamedTileList campaign : (List<NamedTileList>) tiles.campaignMaps )
            for ( final GeofenceSpec tile : (List<GeofenceSpec>) campaign.tiles )
                keys.add( tile.tileId );

        // The assert expects exactly one distinct tile id, so a batch must describe a single tile.
        assert keys.size() == 1;

        // An empty batch leaves the set empty, and next then throws NoSuchElementException.
        final String primaryTile = keys.iterator().next();

        // Adds the tile to the caller's protected list so evictOldTiles cannot delete it; the list
        // is changed in place.
        if ( !candidates.contains( primaryTile ) )
            candidates.add( primaryTile );

        // Counts the fences whose ids are not yet stored, the rows this save will add.
        final int dupes = countNewFences( tiles.venues );

        logger.debug( "adding %d venues, %d new", tiles.venues.size(), dupes );

        // Room left for existing fences once the new ones are in. Example: neighborCount 500 with
        // 120 new fences evicts down to 380; with 600 new fences the margin is clamped to 0 and
        // eviction aims for no existing fences.
        int margin = neighborCount - dupes;

        if ( margin <= 0 )
        {
            logger.debug( "tile takes up all available space: " + primaryTile );
            margin = 0;
        }

        // Eviction runs before the saves so the count it checks covers existing fences only.
        evictOldTiles( candidates, margin, primaryTile );

        // The order is required: saveTiles comes first because CampaignTiles rows look up the tile
        // in Tiles, and a missing Tiles row would leave the NOT NULL tileID column NULL.
        // FencesTiles links are written before the fences, which works because that reference is
        // DEFERRABLE INITIALLY DEFERRED and is checked at commit.
        saveTiles( keys );
        saveCampaignTiles( tiles.campaignMaps );
        saveFences( tiles.venues );

        // Cleanup after the saves: fences without links, triggered fences whose fence left their
        // campaign's tiles, and empty tiles not refreshed for more than expires seconds.
        purgeOrphanFences();
        purgeOrphanTriggeredFences();
        purgeStaleTiles( expires );
    }

    void deleteOldestRows(
        final String table,
        final String orderBy,
        final int count
    ) {
        // SQLite treats a negative LIMIT as no limit, so without this check a negative count would
        // delete every row.
        if ( count <= 0 ) return;

        // table and orderBy are written into the SQL text, so they must be fixed identifiers; only
        // count is bound. Example: ("A", "c", 5) deletes the five rows with the smallest c.
        database.execSQL(
            "DELETE FROM " + table + " WHERE rowid IN" +
                "   (SELECT rowid" +
                "      FROM " + table +
                "     ORDER BY " + orderBy +
                "     LIMIT ?)",
            new String[]{String.valueOf( count )}
        );
    }

    /**
     * skips campaign tiles whose version is already stored, refreshes the
     * tiles and removes campaign tiles of campaigns no longer in a tile
     *
     * @param addUpdates campaign tiles grouped by tile; stored ones are removed
     * @param clearRows  campaign configurations to save
     * @param keepTiles  campaign name -> tile ids already up to date (output)
     */
    void updateTileVersions(
        final Collection<Collection<TileInfo>> addUpdates,
        final Collection<NamedGroup> clearRows,
        final Map<String, List<String>> keepTiles
    ) {
        // cleanup for out of date tiles
        final SQLiteStatement tileVersion =
            database.compileStatement(
                "SELECT EXISTS" +
                    "  (SELECT 1" +
                    "     FROM CampaignTiles ct" +
                    "     JOIN Tiles t" +
                    "       ON ct.tileID = t.id" +
                    "     JOIN Campaigns c" +
                    "       ON ct.campaignID = c.id" +
                    "    WHERE t.tileID = ?" +
                    "      AND c.name = ?" +
                    "      AND ct.version = ?" +
                    ")"
            );

        SQLiteStatement updateTile = null;
        long now = ContextUtils.currentTimeSeconds();

        try
        {
            updateTile = database.compileStatement(
                "UPDATE Tiles" +
                    "   SET refreshTime = " + epochToSql( "?" ) +
                    " WHERE tileID = ?"
            );

            // Each inner collection describes one tile; empty groups are skipped because they have
            // no tile id.
            for ( final Collection<TileInfo> tile : addUpdates )
            {
                // The size is read before any removal, because it sizes the NOT IN list that
                // keepCampaigns fills with every name of the group, removed or not.
                final int update = tile.size();

                if ( update <= 0 ) continue;

                // The tile id comes from the first element, so all elements of a group are
                // expected to share it.
                final String tileId = tile.iterator().next().tileID;

                // don't re-add an unchanged campaign
                List<String> keepCampaigns = new ArrayList<String>();

                // An explicit Iterator lets matched entries be removed from the caller's
                // collection during the walk without a ConcurrentModificationException.
                Iterator<TileInfo> iter = tile.iterator();

                while ( iter.hasNext() )
                {
                    final TileInfo campaignTile = iter.next();

                    // Every name is recorded whether or not it is removed below, so the delete
                    // further on spares all campaigns still listed for this tile.
                    keepCampaigns.add( campaignTile.campaignName );

                    // The statement is reused across iterations, so old bindings are cleared
                    // before binding this tile, campaign and version.
                    tileVersion.clearBindings();
                    tileVersion.bindString( 1, tileId );
                    tileVersion.bindString( 2, campaignTile.campaignName );
                    tileVersion.bindLong( 3, campaignTile.version );

                    // A stored row with the same tile, campaign and version means nothing changed:
                    // the pair goes into keepTiles as campaign → tile ids and is removed from the
                    // caller's collection, leaving only new or changed campaign tiles there.
                    if ( tileVersion.simpleQueryForLong() != 0 )
                    {
                        appendToListMap(
                            tileId, campaignTile.campaignName, keepTiles
                        );

                        iter.remove(); // don't even bother adding
                    }
                }

                updateTile.clearBindings();
                updateTile.bindLong(1, 0 < tile.size() ? 0L : now);
                updateTile.bindString( 2, tileId );
                updateTile.execute();

                // The tile id fills the first ? and the campaign names fill the NOT IN list.
                // Example: campaigns A, B and C stored for tile t and a group naming A and C
                // deletes B's campaign tile for t.
                List<String> fetchUpdateClear = new ArrayList<String>();
                fetchUpdateClear.add( tileId );
                fetchUpdateClear.addAll( keepCampaigns );

                database.execSQL(
                    "DELETE FROM CampaignTiles" +
                        " WHERE id IN" +
                        "   (SELECT ct.id" +
                        "      FROM CampaignTiles ct" +
                        "      JOIN Tiles t" +
                        "        ON ct.tileID = t.id" +
                        "      JOIN Campaigns c" +
                        "        ON ct.campaignID = c.id" +
                        "     WHERE t.tileID = ?" +
                        "       AND c.name NOT IN (" +
                        placeholders( update ) +
                        ")" +
                        "   )",

                    fetchUpdateClear.toArray(
                        new String[fetchUpdateClear.size()]
                    )
                );
            }

            // drop triggered fences no longer in a tile of their campaign
            purgeOrphanTriggeredFences();

            // drop orphaned campaigns
            purgeOrphanCampaigns();

            // save campaign details and events
            saveCampaigns( clearRows );

            // drop triggered fences whose campaign event no longer exists
            purgeUnmatchedTriggeredFences();
        }
        finally
        {
            // Both statements are closed even when a query throws; closeStatement accepts
            // updateTile still being null if its compile failed.
            closeStatement( tileVersion );
            closeStatement( updateTile );
        }
    }

    /**
     * @param fence    triggered fence record
     * @param exitTime time the fence was exited
     *
     * @return whether the insert was successful
     */
    boolean recordFenceExit(
        final FenceFacet fence,
        final long exitTime
    ) {
        // The isDebugEnabled check avoids building the message when debug logging is off.
        if ( logger.isDebugEnabled() )
            logger.debug( "untriggered fence: " + fence.key.fenceId +
                " entered: " + fence.enterTime );

        try
        {
            // VALUES without a column list fills the columns of table B by position, so these
            // seven values must stay in B's column order; the two times go through epochToSql like
            // every other stored time.
            database.execSQL(
                "INSERT OR REPLACE INTO B" +
                    "  VALUES" +
                    "   (?, ?, ?, ?," +
                    "    " + epochToSql( "?" ) + "," +
                    "    " + epochToSql( "?" ) + "," +
                    "    ?)",

                new String[]{
                    String.valueOf( fence.key.campaign ),
                    String.valueOf( fence.source ),
                    String.valueOf( fence.key.event ),
                    String.valueOf( fence.key.fenceId ),
                    String.valueOf( fence.enterTime ),
                    String.valueOf( exitTime ),
                    String.valueOf( fence.measurements )
                }
            );

            return true;
        }
        catch ( final SQLiteException e )
        {
            // Only SQLiteException is caught here; that write failure is reported as false rather
            // than thrown.
            logger.warn( "problem logging exit fence", e );

            return false;
        }
    }

    /**
     * queries TriggeredFences for one record
     *
     * @param key    triggered fence
     * @param source trigger source
     * @return fence details, or null
     */
    FenceFacet loadTriggeredFence(
        final FenceKey key,
        final String source
    ) {

        // strftime('%s', …) turns the stored datetime back into Unix seconds as text, which
        // getLong reads as a number. The unique index on (campaignID, fenceID, eventType, source)
        // and the unique campaign name allow at most one row.
        final Cursor cursor = database.rawQuery(
            "SELECT strftime('%s', tr.timestamp)," + // 0
                "       tr.measurements" + // 1
                "  FROM TriggeredFences tr" +
                "  JOIN Campaigns c" +
                "    ON c.id = tr.campaignID" +
                " WHERE tr.fenceID = ?" +
                "   AND tr.source = ?" +
                "   AND c.name = ?" +
                "   AND tr.eventType = ?",

            new String[]{
                String.valueOf( key.fenceId ),
                String.valueOf( source ),
                String.valueOf( key.campaign ),
                String.valueOf( key.event )
            }
        );

        try
        {
            // No row means the fence is not triggered for this source, reported as null.
            if ( !cursor.moveToNext() )
                return null;

            return new FenceFacet(
                key,
                source,
                cursor.getLong( 0 ),
                cursor.getString( 1 )
            );
        }
        finally
        {
            cursor.close();
        }
    }

    Boolean readBoolean( final Cursor cursor, final int param )
    {
        return cursor.isNull( param ) ? null : cursor.getInt( param ) != 0;
    }

    /**
     * Example: ["a", "b"] gives "a,b" and an empty list gives "", which splitList reads back as an
     * empty list; items containing commas do not survive that round trip.
     */
    private String joinWithCommas( List<String> items)
    {
        StringBuilder sb = new StringBuilder();
        String separator = "";

        for (String value : items)
        {
            sb.append(separator).append(value);
            separator = ",";
        }

        return sb.toString();
    }

    /**
     * @param rows fences to check
     *
     * @return how many fenceIDs did not already exist
     */
    private int countNewFences(
        final Collection<FenceInfo> rows
    ) {
        // Compiled once and reused for every row; its result is 1 or 0.
        final SQLiteStatement exists =
            database.compileStatement(
                "SELECT EXISTS" +
                    "  (SELECT 1" +
                    "     FROM Fences" +
                    "    WHERE fenceID = ?" +
                    ")"
            );

        // Each row is checked on its own, so an unstored id that appears twice in rows counts
        // twice.
        int total = 0;
        try
        {
            for ( final FenceInfo row : rows )
            {
                // Rebinding parameter 1 replaces the previous id, so clearBindings is not needed
                // between rows.
                exists.bindLong( 1, row.id );

                if ( 0 == exists.simpleQueryForLong() )
                    ++total;
            }
        }
        finally
        {
            exists.close();
        }

        return total;
    }

    String readString( final Cursor cursor, final int param )
    {
        return cursor.isNull( param ) ? null : cursor.getString( param );
    }

    /**
     * queries TriggeredFences for one record's measurements
     *
     * @param key    triggered fence
     * @param source trigger source
     * @return map of measurements, or null
     */
    Map loadMeasurements(
        final FenceKey key,
        final String source
    ) {
        final FenceFacet fence = loadTriggeredFence( key, source );

        if ( fence == null )
            return null;

        // Parses the stored measurements text with parseMeasurements, which builds a new
        // MapStringParser.
        return parseMeasurements( fence.measurements );
    }

    /**
     * removes tiles without campaign tiles that were refreshed too long ago
     */
    private void purgeStaleTiles( final int maxAge )
    {
        // maxAge is in seconds and is written into the SQL as a number. Example: with maxAge
        // 86400, a tile last refreshed two days ago and with no campaign tiles is deleted; a tile
        // that still has campaign tiles is kept however old.
        execSql(
            "DELETE FROM Tiles WHERE (strftime('%s','now') - strftime('%s',refreshTime)) > " + maxAge +
                "   AND NOT EXISTS" +
                "     (SELECT 1" +
                "        FROM CampaignTiles ct" +
                "       WHERE ct.tileID = Tiles.id)"
        );
    }

    /**
     * inserts or updates campaigns and replaces their events
     *
     * @param rows campaign configurations
     */
    private void saveCampaigns(
        final Collection<NamedGroup> rows
    ) {
        // The three statements compiled here sit outside the try, but the finally block closes
        // them too.
        final SQLiteStatement hasCampaign =
            database.compileStatement(
                "SELECT COUNT(*) FROM Campaigns" +
                    " WHERE name = ?"
            );

        final SQLiteStatement updateCampaign =
            database.compileStatement(
                "UPDATE Campaigns" +
                    "   SET customText = ?" +
                    " WHERE name = ?"
            );

        final SQLiteStatement insertCampaign =
            database.compileStatement(
                "INSERT INTO Campaigns" +
                    "   (name," +
                    "    customText)" +
                    " VALUES" +
                    "   (?, ?)"

            );

        SQLiteStatement deleteTiles = null;
        SQLiteStatement getCampaign = null;
        SQLiteStatement insertTiles = null;

        try
        {
            deleteTiles = database.compileStatement(
                "DELETE FROM CampaignEvents" +
                    " WHERE campaignID = ?"
            );

            getCampaign = database.compileStatement(
                "SELECT id" +
                    "  FROM Campaigns" +
                    " WHERE name = ?"
            );

            insertTiles = database.compileStatement(
                "INSERT INTO CampaignEvents" +
                    "   (campaignID," +
                    "    eventType," +
                    "    dwellTime," +
                    "    accuracy," +
                    "    distance," +
                    "    useAps," +
                    "    useShapes," +
                    "    gfConfig)" +
                    " VALUES" +
                    "   (?, ?, ?, ?, ?, ?, ?, ?)"
            );

            for ( final NamedGroup row : rows )
            {
                // A null or empty value stores NULL customText, so the two are not told apart
                // later.
                final String customText =
                    (null != row.value && 0 < row.value.length()) ?
                    row.value : null;

                hasCampaign.clearBindings();
                bindString( hasCampaign, 1, row.key );

                // Update-or-insert keeps an existing campaign's id, which CampaignTiles and
                // TriggeredFences rows refer to; an INSERT OR REPLACE on the unique name would
                // delete that row and give it a new id.
                if ( hasCampaign.simpleQueryForLong() > 0 )
                {
                    // update the existing entry
                    updateCampaign.clearBindings();
                    bindString( updateCampaign, 1, customText );
                    updateCampaign.bindString( 2, row.key );
                    updateCampaign.execute();
                }
                else
                {
                    // create a new entry
                    insertCampaign.clearBindings();
                    insertCampaign.bindString( 1, row.key );
                    bindString( insertCampaign, 2, customText );
                    insertCampaign.execute();
                }

                // then purge the old events of the campaign
                getCampaign.clearBindings();
                getCampaign.bindString( 1, row.key );

                // The id is read back by name so inserted and updated campaigns are handled alike;
                // the row exists at this point because of the step above.
                long campaignId = getCampaign.simpleQueryForLong();

                // Old events are deleted before the new ones are inserted; otherwise the unique
                // index on (campaignID, eventType) would reject any event type that is kept.
                deleteTiles.clearBindings();
                deleteTiles.bindLong( 1, campaignId );
                deleteTiles.execute();

                // Fields map to columns as: timeoutMs to dwellTime, intervalMs to accuracy,
                // maxCount to distance, enabled to useAps, active to useShapes and rawParams to
                // gfConfig; queryNearbyVenues reads distance, useAps and useShapes. Two items with
                // the same eventType make the second insert fail on the unique index.
                for ( final FilterConfig eventRow : (Collection<FilterConfig>) row.items )
                {
                    insertTiles.clearBindings();
                    insertTiles.bindLong( 1, campaignId );
                    insertTiles.bindLong( 2, eventRow.eventType );
                    bindInteger( insertTiles, 3, eventRow.timeoutMs );
                    bindInteger( insertTiles, 4, eventRow.intervalMs );
                    bindInteger( insertTiles, 5, eventRow.maxCount );
                    bindBoolean( insertTiles, 6, eventRow.enabled );
                    bindBoolean( insertTiles, 7, eventRow.active );
                    bindString( insertTiles, 8, eventRow.rawParams );
                    insertTiles.execute();
                }
            }
        }
        finally
        {
            // All six statements are closed on every path; the three compiled inside try may still
            // be null.
            closeStatement( insertTiles );

            closeStatement( deleteTiles );
            closeStatement( getCampaign );

            closeStatement( hasCampaign );
            closeStatement( updateCampaign );
            closeStatement( insertCampaign );
        }
    }

    /**
     * @param limit maximum number of history entries wanted in total
     *
     * @return oldest fence history entries, or null on a parse error
     */
    Collection<GeofenceEvent> queryFenceHistory(
        final int limit
    ) {
        final Collection<GeofenceEvent> history = new ArrayList<GeofenceEvent>();

        // Table A is given up to half the limit and this query takes the rest. Example: limit 100
        // with 30 rows in A reads 70 rows here; with 80 rows in A the min gives 50, so 50 rows are
        // read here.
        int needed = limit - Math.min( countRows( "A" ), limit / 2 );

        // Oldest first by column f; columns e and f come back as Unix seconds through strftime.
        final Cursor cursor = database.rawQuery(
            "SELECT b" +
                "     , a" +
                "     , c" +
                "     , d" +
                "     , strftime('%s',e)" +
                "     , strftime('%s',f)" +
                "     , g" +
                "  FROM B ORDER BY f LIMIT ?",
            new String[]{String.valueOf( needed )}
        );

        try
        {
            while ( cursor.moveToNext() )
            {
                // Columns b, a, c, d, e, f, g go to the GeofenceEvent constructor in that order,
                // with the two times converted from seconds to dates.
                history.add( new GeofenceEvent(
                    cursor.getString( 0 ),
                    cursor.getString( 1 ),
                    cursor.getInt( 2 ),
                    cursor.getLong( 3 ),
                    ContextUtils.dateFromSeconds( cursor.getLong( 4 ) ),
                    ContextUtils.dateFromSeconds( cursor.getLong( 5 ) ),
                    cursor.getString( 6 )
                ));
            }
        }
        catch ( final NumberFormatException e )
        {
            // A NumberFormatException ends the read and the method returns null rather than a
            // partial list; finally still closes the cursor.
            logger.warn( "error parsing number", e );

            return null;
        }
        finally
        {
            cursor.close();
        }

        return history;
    }

    /**
     * inserts missing tiles and refreshes existing ones
     *
     * @param tileIds tiles to save
     */
    private void saveTiles(
        final Collection<String> tileIds
    ) {
        SQLiteStatement countTile = null;
        SQLiteStatement updateTile = null;
        SQLiteStatement insertTile = null;

        // One timestamp for the whole batch, so all tiles saved together share the same time.
        long access = ContextUtils.currentTimeSeconds();

        try
        {
            countTile = database.compileStatement(
                "SELECT COUNT(*) FROM Tiles WHERE tileID = ?"
            );
            updateTile = database.compileStatement(
                "UPDATE Tiles" +
                    "   SET refreshTime = " + epochToSql( "?" ) +
                    " WHERE tileID = ?"
            );
            insertTile = database.compileStatement(
                "INSERT INTO Tiles" +
                    "   (tileID, accessTime, refreshTime)" +
                    " VALUES" +
                    "   (?, " +
                    epochToSql( "?" ) + ", " +
                    epochToSql( "?" ) + ")"
            );

            // Bindings persist across executions, so the time is bound once here and only the tile
            // id is bound inside the loop.
            updateTile.bindLong( 1, access );
            insertTile.bindLong( 2, access );
            insertTile.bindLong( 3, access );

            for ( final String id : tileIds )
            {
                countTile.bindString( 1, id );

                // Existing tiles get a new refreshTime only and keep their accessTime, which
                // orders eviction in evictOldTiles; new tiles start with both times set to now.
                if ( countTile.simpleQueryForLong() > 0 )
                {
                    updateTile.bindString( 2, id );
                    updateTile.execute();
                }
                else
                {
                    insertTile.bindString( 1, id );
                    insertTile.execute();
                }
            }
        }
        finally
        {
            closeStatement( countTile );
            closeStatement( updateTile );
            closeStatement( insertTile );
        }
    }

    /**
     * @param limit maximum number of entries
     *
     * @return oldest campaign history entries
     */
    Collection<VenueRecord> queryCampaignHistory( final int limit )
    {
        final Collection<VenueRecord> history =
            new ArrayList<VenueRecord>();

        // Oldest first by column c; columns c and f come back as Unix seconds through strftime.
        final Cursor cursor = database.rawQuery(
            "SELECT a" + // 0
                "     , b" + // 1
                "     , strftime('%s',c)" + // 2
                "     , d" + // 3
                "     , e" + // 4
                "     , strftime('%s',f)" + // 5
                "  FROM A ORDER BY c LIMIT ?",

            new String[]{String.valueOf( limit )}
        );

        try
        {
            // Columns 3, 4 and 5 may be NULL and become null; column 3 is wrapped in a MacAddress
            // when present.
            while ( cursor.moveToNext() )
                history.add( new VenueRecord(
                    cursor.getString( 0 ),
                    cursor.getDouble( 1 ),
                    ContextUtils.dateFromSeconds( cursor.getLong( 2 ) ),
                    cursor.isNull( 3 ) ? null : new MacAddress(cursor.getString(3)),
                    cursor.isNull( 4 ) ? null : cursor.getString( 4 ),
                    cursor.isNull( 5 ) ?
                        null : ContextUtils.dateFromSeconds( cursor.getLong( 5 ) )
                ));

            // The isDebugEnabled check avoids building the message when debug logging is off.
            if ( logger.isDebugEnabled() )
                logger.debug( "fetched " + history.size() + " history entries" );
        }
        finally
        {
            cursor.close();
        }

        return history;
    }

    /**
     * inserts or updates campaign tiles and links their fences
     *
     * @param campaigns tiles of each campaign
     */
    private void saveCampaignTiles(
        final Collection<NamedTileList> campaigns
    ) {
        SQLiteStatement insertTile = null;
        SQLiteStatement insertFenceTile = null;

        try
        {
            // Campaign and tile ids are looked up by name inside the insert; if either row is
            // missing the subquery yields NULL and the NOT NULL column makes the insert fail.
            insertTile = database.compileStatement(
                "INSERT INTO CampaignTiles" +
                    "   (campaignID, tileID, version, size)" +
                    " VALUES" +
                    "   ((SELECT id FROM Campaigns WHERE name = ?)," +
                    "    (SELECT id FROM Tiles WHERE tileID = ?)," +
                    "     ?, ?)"
            );

            // OR IGNORE skips a link that the unique index on (campaignTileID, fenceID) already
            // holds, so saving a tile again adds only new links.
            insertFenceTile = database.compileStatement(
                "INSERT OR IGNORE INTO FencesTiles" +
                    "   (campaignTileID, fenceID)" +
                    " VALUES" +
                    "   (?, ?)"
            );

            // One ContentValues is reused for every update; both keys are put each time, so no
            // value from an earlier tile is carried over.
            final ContentValues values = new ContentValues();

            for ( final NamedTileList campaign : campaigns )
            {
                // Parameter 1 stays bound for all tiles of this campaign; the inner loop rebinds
                // only parameters 2 to 4.
                insertTile.bindString( 1, campaign.name );

                for ( final GeofenceSpec tile : (List<GeofenceSpec>) campaign.tiles )
                {
                    final Cursor cursor = database.rawQuery(
                        "SELECT id" +
                            "   FROM CampaignTiles" +
                            " WHERE campaignID = (SELECT id" +
                            "                       FROM Campaigns" +
                            "                      WHERE name = ?)" +
                            "   AND tileID = (SELECT id" +
                            "                   FROM Tiles" +
                            "                  WHERE tileID = ?)",
                        new String[]{ campaign.name, tile.tileId }
                    );

                    long campaignTileId;

                    try
                    {
                        // An existing (campaign, tile) row is updated in place, keeping its id and
                        // so its FencesTiles links; otherwise a new row is inserted and its row id
                        // is used for the links.
                        if ( cursor.moveToNext() )
                        {
                            values.put( "version", Integer.valueOf( tile.version ) );
                            values.put( "size", Integer.valueOf( tile.fenceIds.size() ) );
                            campaignTileId = cursor.getLong( 0 );
                            database.update(
                                "CampaignTiles",
                                values,
                                "id = ?",
                                new String[]{ String.valueOf( campaignTileId ) }
                            );
                        }
                        else
                        {
                            insertTile.bindString( 2, tile.tileId );
                            insertTile.bindLong( 3, tile.version );
                            insertTile.bindLong( 4, tile.fenceIds.size() );
                            campaignTileId = insertTile.executeInsert();

                            // executeInsert returns -1 when no row is inserted; any value of 0 or
                            // less is thrown as SQLiteException so the batch stops.
                            if ( campaignTileId <= 0 )
                                throw new SQLiteException( "insert error" );
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }

                    // Links are added for every fence id of the tile; links to fences no longer
                    // listed are not removed here.
                    insertFenceTile.bindLong( 1, campaignTileId );

                    for ( final Long fenceId : tile.fenceIds )
                    {
                        insertFenceTile.bindLong( 2, fenceId );
                        insertFenceTile.executeInsert();
                    }
                }
            }
        }
        finally
        {
            closeStatement( insertTile );
            closeStatement( insertFenceTile );
        }
    }

    private void setSchemaVersion( final int version )
    {
        database.execSQL( "PRAGMA user_version = " + version );
    }

    /**
     * inserts fences that are new or changed
     *
     * @param rows fences to save
     */
    private void saveFences(
        final Collection<FenceInfo> rows
    ) {
        // A fence is skipped only when id, region text and joined aps all match a stored row; any
        // difference leads to an INSERT OR REPLACE of the row with that id.
        final SQLiteStatement hasFence =
            database.compileStatement(
                "SELECT EXISTS" +
                    "  (SELECT 1" +
                    "                 FROM Fences" +
                    "               WHERE fenceID = ?" +
                    "                 AND region = ?" +
                    "                 AND aps = ?" +
                    ")"
            );

        final SQLiteStatement insertFence =
            database.compileStatement(
                "INSERT OR REPLACE INTO Fences" +
                    "   (fenceID," +
                    "    region," +
                    "    aps," +
                    "    latitude," +
                    "    longitude," +
                    "    radius," +
                    "    minLat," +
                    "    maxLat," +
                    "    minLon," +
                    "    maxLon)" +
                    " VALUES" +
                    "   (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            );

        try
        {
        for ( final FenceInfo row : rows )
        {
            hasFence.bindLong( 1, row.id );
            hasFence.bindString( 2, row.wkt );
            hasFence.bindString( 3, joinWithCommas(row.aps) );

            if ( hasFence.simpleQueryForLong() != 0 )
                continue;

            // ContextUtils.boundsFromWkt yields a point and a bounding rectangle; a null result
            // aborts the save with SQLiteException, so the remaining rows are not written.
            Pair<S2LatLng, S2LatLngRect> bb = ContextUtils.boundsFromWkt( row.wkt );

            if ( bb == null )
                throw new SQLiteException( "error parsing WKT: " + row.wkt );

            // Columns receive the point as latitude and longitude, the radius from
            // getSearchRadius, then the rectangle's bounds in degrees, which
            // LatLonBoundsFencesIndex and the range test in queryNearbyVenues use.
            insertFence.bindLong( 1, row.id );
            insertFence.bindString( 2, row.wkt );
            insertFence.bindString( 3, joinWithCommas( row.aps ) );
            insertFence.bindDouble( 4, bb.first.latDegrees() );
            insertFence.bindDouble( 5, bb.first.lngDegrees() );
            insertFence.bindDouble( 6, getSearchRadius( bb.second ) );
            insertFence.bindDouble( 7, bb.second.latLo().degrees() );
            insertFence.bindDouble( 8, bb.second.latHi().degrees() );
            insertFence.bindDouble( 9, bb.second.lngLo().degrees() );
            insertFence.bindDouble( 10, bb.second.lngHi().degrees() );
            insertFence.executeInsert();
        }
        }
        finally
        {
            closeStatement( insertFence );
            closeStatement( hasFence );
        }
    }

    static String placeholders( int count )
    {
        // The marker count must equal the number of values bound for the IN list, which is why
        // each caller passes the size of the collection it binds.
        return CollectionUtils.repeatJoin( "?", count, "," );
    }

    List splitList( String value )
    {
        // Null and empty both give an immutable empty list; otherwise Arrays.asList returns a
        // fixed-size list over the split array. Example: "a,b" gives [a, b].
        if ( value != null && value.length() > 0 )
            return Arrays.asList( value.split( "," ) );
        else
            return Collections.emptyList();
    }

    /**
     * @param campaignName campaign name
     *
     * @return whether row was created
     */
    final boolean addMonitoredCampaign( String campaignName )
    {
        // MonitoredCampaigns has one unique column, so VALUES (?) fills it; OR IGNORE makes a
        // repeated name a no-op rather than an error.
        final SQLiteStatement insert =
            database.compileStatement( "INSERT OR IGNORE INTO MonitoredCampaigns VALUES (?)" );

        try
        {
            insert.bindString( 1, campaignName );

            // executeInsert returns -1 when the row was ignored, so false here means the name was
            // already present.
            boolean added = insert.executeInsert() > 0;

            if ( !added && logger.isDebugEnabled() )
                logger.debug( "already monitoring campaign: " + campaignName );

            return added;
        }
        finally
        {
            insert.close();
        }
    }

    /**
     * @param whereClause where clause, or empty to remove all rows
     *
     * @return whether removal succeded
     */
    final boolean removeMonitoredCampaign( final String whereClause )
    {
        return deleteMonitoredCampaigns( whereClause, null );
    }

    /**
     * @param name campaign name
     */
    final void clearCampaignTriggers( String name )
    {
        // Deletes every triggered fence of the named campaign across all sources and event types;
        // an unknown name matches nothing.
        database.execSQL(
            "DELETE FROM TriggeredFences" +
                " WHERE campaignID =" +
                "         (SELECT id" +
                "            FROM Campaigns" +
                "           WHERE name = ?" +
                "         )",

            new String[]{ name }
        );
    }

    private boolean initializeTables()
    {
        // Second setup job; runs UpgradeSchemaTask and reports false when it fails or returns
        // false.
        return runBooleanJob(new UpgradeSchemaTask(this));
    }

    /**
     * Creates the tables and indexes of schema version 6.
     */
    final void createSchema()
    {
        // Tables are created before the tables that reference them: Tiles and Campaigns before
        // CampaignTiles, Fences before FencesTiles. IF NOT EXISTS makes each statement a no-op on
        // an existing database.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS Tiles" +
                "  (id          INTEGER PRIMARY KEY," +
                "   tileID      TEXT     NOT NULL UNIQUE," +
                "   accessTime  DATETIME NOT NULL," +
                "   refreshTime DATETIME NOT NULL" +
                ")"
        );

        database.execSQL(
            "CREATE TABLE IF NOT EXISTS Campaigns" +
                "  (id         INTEGER PRIMARY KEY," +
                "   name       TEXT NOT NULL UNIQUE," +
                "   customText TEXT" +
                ")"
        );

        // Deleting a Tiles row deletes its CampaignTiles rows through ON DELETE CASCADE when
        // foreign keys are enforced; evictOldTiles depends on this chain.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS CampaignTiles" +
                "  (id         INTEGER PRIMARY KEY," +
                "   campaignID INTEGER NOT NULL REFERENCES Campaigns(id)," +
                "   tileID     INTEGER NOT NULL REFERENCES Tiles(id) " +
                "                                ON DELETE CASCADE," +
                "   version    INTEGER NOT NULL," +
                "   size       INTEGER NOT NULL" +
                ")"
        );

        // One campaign tile per (campaign, tile) pair; saveCampaignTiles looks up that pair before
        // inserting.
        database.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS CampaignTilesUniqueIndex" +
                " ON CampaignTiles(campaignID, tileID)"
        );

        database.execSQL(
            "CREATE INDEX IF NOT EXISTS CampaignTilesIndex" +
                " ON CampaignTiles(tileID)"
        );

        createFencesTable();

        // Deleting a campaign tile cascades to its links; the fence reference is deferred so links
        // may be written before the fence row, as addTile does.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS FencesTiles" +
                "  (campaignTileID INTEGER NOT NULL" +
                "                           REFERENCES CampaignTiles(id)" +
                "                           ON DELETE CASCADE," +
                "   fenceID        INTEGER NOT NULL " +
                "                           REFERENCES Fences(fenceID)" +
                "                           DEFERRABLE INITIALLY DEFERRED" +
                ")"
        );

        database.execSQL(
            "CREATE INDEX IF NOT EXISTS TilesFencesIndex" +
                " ON FencesTiles(campaignTileID)"
        );

        database.execSQL(
            "CREATE INDEX IF NOT EXISTS FencesTilesIndex" +
                " ON FencesTiles(fenceID)"
        );

        // When a fence loses its last link, the trigger deletes the fence, so fences disappear
        // along with the tiles that held them.
        database.execSQL(
            "CREATE TRIGGER IF NOT EXISTS FencesTilesTrigger" +
                " AFTER DELETE ON FencesTiles FOR EACH ROW" +
                "   WHEN NOT EXISTS" +
                "     (SELECT 1" +
                "        FROM FencesTiles f" +
                "       where f.fenceID = old.fenceID" +
                "     )" +
                "   BEGIN" +
                "     DELETE FROM Fences WHERE Fences.fenceID = old.fenceID;" +
                "   END"
        );

        createFencesTilesIndex();

        // The empty campaignName '' is the marker that isMonitoring, queryNearbyVenues and
        // fetchMonitoredVenueData read as monitoring every campaign.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS MonitoredCampaigns" +
                "  (campaignName TEXT NOT NULL UNIQUE" +
                ")"
        );

        createTriggeredFencesTable();
        createCampaignVisitsTable();
        createCampaignEventsTable();

        // Writes 6 as the recorded version, the same number upgradeToSchema6 ends with.
        setSchemaVersion( 6 );
    }

    /**
     * sets the exit time of the open visit of a campaign
     */
    final void closeOpenVisit( final String campaignName )
    {
        // Closes only this campaign's open visit; with campaignName UNIQUE there is at most one
        // row to change.
        database.execSQL(
            "UPDATE CampaignVisits" +
                "   SET exitTime = datetime('now')" +
                " WHERE exitTime IS NULL" +
                "   AND campaignName = ?",
            new String[]{ campaignName }
        );
    }

    final Map parseMeasurements( final String table )
    {
        // A new parser is created per call; the input is the measurements text stored in
        // TriggeredFences.
        return new MapStringParser().parseParams( table );
    }

    private boolean initializeIndexes()
    {
        // Third setup job; runs CreateTablesTask only after the other two have succeeded.
        return runBooleanJob(new CreateTablesTask(this));
    }

    /*
     * Upgrades to schema 2:
     *  - add customText column to Campaigns table
     */
    final void upgradeToSchema2()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "upgrading to schema version 2" );

        // Existing campaigns receive NULL customText.
        database.execSQL(
            "ALTER TABLE Campaigns ADD COLUMN customText TEXT"
        );

        // The version is written after the change, so a failure before this line leaves the
        // previous version recorded; every upgrade step follows this order.
        setSchemaVersion( 2 );
    }

    /**
     * @return whether all campaigns or the given campaign are monitored
     */
    final boolean isMonitoring( final String campaignName )
    {
        // Matches either the all-campaigns marker '' or the exact name.
        final Cursor cursor = database.rawQuery(
            "SELECT 1 FROM MonitoredCampaigns WHERE campaignName = ''" +
                "    OR campaignName = ?",
            new String[]{ campaignName }
        );

        final boolean empty;

        try
        {
            // The cursor is still before its first row, where isAfterLast is true only for an
            // empty result, so no row needs to be read.
            empty = cursor.isAfterLast();
        }
        finally
        {
            closeCursor( cursor );
        }

        return !empty;
    }

    private Boolean queryExists( final String from )
    {
        // Returns null when the job fails or the instance is closed, so callers of the Boolean
        // result must allow for null.
        return (Boolean) runJob(new CheckCampaignTask(this, from));
    }

    /*
     * Upgrades to schema 3:
     *  - add CampaignVisits table and supporting schema
     */
    final void upgradeToSchema3()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "upgrading to schema version 3" );

        // Uses the same helper as createSchema, so upgraded and new databases get the same table
        // and index.
        createCampaignVisitsTable();

        setSchemaVersion( 3 );
    }

    /*
     * Upgrades to schema 4:
     *  - add overlap, confirmed, maxOverlapTimestamp, and maxOverlap to
     *    TriggeredFences
     */
    final void upgradeToSchema4()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "upgrading to schema version 4" );

        // NOT NULL columns added with ALTER TABLE need a default, which existing rows receive;
        // overlap and confirmed start at 1.
        database.execSQL(
            "ALTER TABLE TriggeredFences ADD COLUMN overlap REAL NOT NULL DEFAULT 1"
        );

        database.execSQL(
            "ALTER TABLE TriggeredFences ADD COLUMN confirmed INTEGER NOT NULL DEFAULT 1"
        );

        // The two nullable columns start as NULL on existing rows.
        database.execSQL(
            "ALTER TABLE TriggeredFences ADD COLUMN maxOverlapTimestamp DATETIME"
        );

        database.execSQL(
            "ALTER TABLE TriggeredFences ADD COLUMN maxOverlap REAL"
        );

        setSchemaVersion( 4 );
    }

    /**
     * determine if the database table has rows
     *
     * @param table name of table
     *
     * @return whether rows were returned
     */
    final boolean hasAnyRows( final String table )
    {
        return tableHasRows( table, false );
    }

    /*
     * Upgrades to schema 5:
     *  - clear tiles and recreate Fences without bounds columns
     *  - recreate TriggeredFences and add CampaignEvents
     */
    final void upgradeToSchema5()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "upgrading to schema version 5" );

        // Tiles and links are emptied before Fences is dropped, so no FencesTiles row is left
        // pointing at a fence that no longer exists.
        database.execSQL( "DELETE FROM Tiles" );
        database.execSQL( "DELETE FROM CampaignTiles" );
        database.execSQL( "DELETE FROM FencesTiles" );

        database.execSQL( "DROP TABLE Fences" );
        // This Fences layout has no bound columns; upgradeToSchema6 replaces it with the layout
        // from createFencesTable.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS Fences" +
                "  (fenceID   INTEGER PRIMARY KEY NOT NULL," +
                "   region    TEXT NOT NULL," +
                "   aps       TEXT NOT NULL," +
                "   latitude  REAL NOT NULL," +
                "   longitude REAL NOT NULL," +
                "   radius    REAL NOT NULL" +
                ")"
        );

        // The old TriggeredFences, its indexes and every stored trigger are discarded;
        // createTriggeredFencesTable then rebuilds the table and its indexes without the columns
        // upgradeToSchema4 added.
        database.execSQL( "DROP INDEX TriggeredFencesIndex" );
        database.execSQL( "DROP INDEX TriggeredFencesCampaignIndex" );
        database.execSQL( "DROP TABLE TriggeredFences" );

        createTriggeredFencesTable();
        // CampaignEvents references Campaigns, which exists from the earlier schema versions.
        createCampaignEventsTable();

        setSchemaVersion( 5 );
    }

    /**
     * @param tableDef name of a table or index
     * @return whether sqlite_master has an entry with that name
     */
    private boolean hasTable( final String tableDef )
    {
        // The name is written into a quoted SQL literal, so it must not contain a single quote;
        // sqlite_master lists tables, indexes and triggers alike.
        return tableHasRows( "sqlite_master WHERE name = '" + tableDef + "'", false );
    }

    /**
     * count the number of rows in a table
     *
     * @param table name of table to get count of
     *
     * @return number of rows in table
     */
    final int countRows( final String table )
    {
        // count(*) always yields one row, so the -1 from queryInt does not arise here; the table
        // name is written into the SQL text.
        return queryInt( "SELECT count(*) FROM " + table );
    }

    /*
     * Upgrades to schema 6:
     *  - clear tiles and recreate Fences with bounds columns
     */
    final void upgradeToSchema6()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "upgrading to schema version 6" );

        // As in upgradeToSchema5, tiles and links are emptied before Fences is dropped so no link
        // points at a missing fence.
        database.execSQL( "DELETE FROM Tiles" );
        database.execSQL( "DELETE FROM CampaignTiles" );
        database.execSQL( "DELETE FROM FencesTiles" );

        database.execSQL( "DROP TABLE Fences" );

        // createFencesTable adds the bound columns and LatLonBoundsFencesIndex;
        // createFencesTilesIndex adds the unique link index that the INSERT OR IGNORE in
        // saveCampaignTiles relies on.
        createFencesTable();
        createFencesTilesIndex();

        setSchemaVersion( 6 );
    }

    private int queryInt( final String query )
    {
        // Reads the first column of the first row as an int and returns -1 when there is no row;
        // the cursor is closed on every path.
        final Cursor cursor = database.rawQuery( query, null );

        try
        {
            if ( !cursor.moveToNext() )
                return -1;

            return cursor.getInt( 0 );
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * (re)create the campaign visits table and its index
     */
    private void createCampaignVisitsTable()
    {
        // UNIQUE campaignName keeps one visit row per campaign, which insertVisitEnter replaces on
        // each new enter.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS CampaignVisits" +
                "  (campaignName TEXT NOT NULL UNIQUE," +
                "   enterTime    DATETIME NOT NULL," +
                "   exitTime     DATETIME," +
                "   customText   TEXT" +
                ")"
        );

        // The unique index on (enterTime, campaignName) covers the enterTime ordering and cutoffs
        // used by the visit purge methods.
        database.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS CampaignVisitsIndex" +
                " ON CampaignVisits(enterTime, campaignName)"
        );
    }

    /**
     * (re)create the campaign events table and its index
     * <p>
     * requires: Campaigns table
     */
    private void createCampaignEventsTable()
    {
        // A campaign's events are removed with it through the cascade; the unique index below
        // allows one row per (campaign, event type).
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS CampaignEvents" +
                "  (campaignID INTEGER NOT NULL" +
                "                      REFERENCES Campaigns(id)" +
                "                      ON DELETE CASCADE," +
                "   eventType  INTEGER NOT NULL," +
                "   dwellTime  INTEGER," +
                "   accuracy   INTEGER," +
                "   distance   INTEGER," +
                "   useAps     INTEGER," +
                "   useShapes  INTEGER," +
                "   gfConfig   TEXT" +
                  ")"
        );

        database.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS CampaignEventsIndex" +
                "          ON CampaignEvents(campaignID, eventType)"
        );
    }

    final void execSql( String sql )
    {
        database.execSQL( sql );
    }

    /**
     * SQL expression converting unix seconds to a datetime
     */
    static String epochToSql( final String value )
    {
        // value is inserted as SQL text, either a ? marker or a number. Example: "?" gives
        // datetime(?, 'unixepoch') and the bound seconds fill it.
        return "datetime(" + value + ", 'unixepoch')";
    }

    /**
     * creates the Fences table and its bounds index
     */
    private void createFencesTable()
    {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS Fences" +
                "  (fenceID   INTEGER PRIMARY KEY NOT NULL," +
                "   region    TEXT NOT NULL," +
                "   aps       TEXT NOT NULL," +
                "   latitude  REAL NOT NULL," +
                "   longitude REAL NOT NULL," +
                "   radius    REAL NOT NULL," +
                "   minLat    REAL NOT NULL," +
                "   maxLat    REAL NOT NULL," +
                "   minLon    REAL NOT NULL," +
                "   maxLon    REAL NOT NULL" +
                ")"
        );

        // The index on the four bounds serves the minLat, maxLat, minLon and maxLon range test in
        // queryNearbyVenues.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS LatLonBoundsFencesIndex" +
                "                       ON Fences (minLat, maxLat, minLon, maxLon)"
        );
    }

    /**
     * (re)create the triggered fences table and its indexes
     */
    private void createTriggeredFencesTable()
    {
        // The fence reference is deferred, so a row may point at a fence inserted later in the
        // same transaction; campaignID is checked immediately.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS TriggeredFences" +
                "  (fenceID             INTEGER NOT NULL" +
                "                              REFERENCES Fences(fenceID)" +
                "                              DEFERRABLE INITIALLY DEFERRED," +
                "   campaignID          INTEGER NOT NULL" +
                "                              REFERENCES Campaigns(id)," +
                "   eventType           INTEGER NOT NULL," +
                "   source              TEXT NOT NULL," +
                "   timestamp           DATETIME NOT NULL," +
                "   measurements        TEXT NOT NULL" +
                  ")"
        );

        // At most one trigger per campaign, fence, event type and source, which loadTriggeredFence
        // and deleteTriggeredFence rely on.
        database.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS TriggeredFencesCampaignIndex" +
                " ON TriggeredFences(campaignID, fenceID, eventType, source)"
        );

        // A second index on fenceID alone serves lookups by fence.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS TriggeredFencesIndex " +
                "ON TriggeredFences(fenceID)"
        );
    }

    /**
     * creates the unique index on FencesTiles
     */
    private void createFencesTilesIndex()
    {
        // With this unique pair index, duplicate links are ignored by the INSERT OR IGNORE in
        // saveCampaignTiles.
        database.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS FencesTilesUniqueIndex " +
                "   ON FencesTiles(campaignTileID, fenceID)");
    }

    /**
     * @return whether the CampaignEventsIndex exists
     */
    final boolean hasCampaignEventsIndex()
    {
        // Checks sqlite_master for the index that createCampaignEventsTable creates along with
        // CampaignEvents.
        return hasTable( "CampaignEventsIndex" );
    }

    /**
     * loads the history data out of the two history tables
     */
    FenceCollections fetchHistory( final int limit )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "fetching history with limit: " + limit );

        // Returns null when the job fails or the instance is closed.
        return (FenceCollections) runJob(new LoadHistoryPageTask(this, limit));
    }

    /**
     * @param window how many seconds to go back in the history
     * @param limit  entry count threshold
     *
     * @return whether history is over the threshold
     */
    Boolean isHistoryOverThreshold(
        final long window,
        final int limit
    ) {
        if ( logger.isDebugEnabled() )
            logger.debug(
                "checking if history is over threshold: " +
                    window + "s, " + limit
            );

        // The window becomes an absolute cutoff in seconds before the job runs. Example: now
        // 1,000,000 with window 3600 gives 996,400.
        long timeLimit =
            ContextUtils.currentTimeSeconds() - window;

        // Declared Boolean but built from runBooleanJob, so it is never null; a failure reads as
        // false.
        return runBooleanJob(new HistoryThresholdTask(this, timeLimit, limit));
    }

    /**
     * determines the size of the given tiles
     */
    Integer measureTiles(
        final Map tileIdMap
    ) {
        logger.debug( "determining size of tiles" );

        // Returns null when the job fails or the instance is closed.
        return (Integer) runJob(new TileSizeTask(this, tileIdMap));
    }

    /**
     * finds venues near the location
     *
     * @return list of venues, or null if the job failed
     */
    List<FenceQualifier> fetchNearbyVenues(
        final Location location,
        final int maxResults,
        final int windowIncrement,
        final int extent
    ) {
        logger.debug( "fetching nearby venues to location" );

        // Unchecked cast of the task result; a failed job or a closed instance gives null, which
        // callers must check.
        return (List<FenceQualifier>) runJob(new NearbyVenuesTask(
            this, location, maxResults, windowIncrement, extent
        ));
    }

    /**
     * finds the venues closest to the location
     *
     * @param source trigger source whose triggered fences are skipped
     *
     * @return list of venues, or null if the job failed
     */
    List<FenceQualifier> fetchClosestVenues(
        final Location location,
        final String source,
        final int limit,
        final int minimumSteps,
        final int defaultRadius,
        final int bunchRadius
    ) {
        logger.debug( "fetching closest venues to location" );

        // The task takes the arguments in its own order: minimumSteps before source, and limit
        // last.
        return (List<FenceQualifier>) runJob(new TileLookupTask(
            this, location, minimumSteps, source, defaultRadius, bunchRadius, limit
        ));
    }

    /**
     * @return measurements of a triggered fence, or null
     */
    Map fetchMeasurements(
        final FenceKey key,
        final String source
    ) {
        // Returns null when the fence is not found, the job fails or the instance is closed.
        return (Map) runJob(new TriggeredSourceTask(this, key, source));
    }

    Map fetchVenuesByFenceIds(
        final Collection<FenceKey> fenceIds
    ) {
        if ( logger.isDebugEnabled() )
            logger.debug( "fetching venue data for " + fenceIds );

        // Only the fence ids go to the task, as strings; the campaign and event of each key are
        // dropped and repeated ids stay repeated.
        final List<String> primaries = new ArrayList<String>();

        for ( final FenceKey id : fenceIds )
            primaries.add( String.valueOf( id.fenceId ) );

        return (Map) runJob(new FetchVenuesByIdsTask(this, primaries));
    }

    /**
     * closes the database connection
     */
    void close()
    {
        // The executor doubles as the open flag, so a second close only logs.
        if ( executor == null )
        {
            logger.debug( "already closed" );
            return;
        }

        // shutdown stops new submissions; nulling the field makes runJob return null from now on.
        executor.shutdown();
        executor = null;

        database.close();
        database = null;

        logger.debug( "closed" );
    }

    /**
     * adds campaign tiles and fences to the database
     *
     * @return whether the add succeeded
     */
    boolean addCampaigns(
        final CampaignMapsAndVenues fences,
        final List<String> keepTiles,
        final int reconFaceTiles,
        final int neighbors
    ) {
        logger.debug( "adding campaigns" );

        // False when the task returns false, throws or the instance is closed.
        return runBooleanJob(new ApplyBatchTask(
            this, fences, keepTiles, reconFaceTiles, neighbors
        ));
    }

    /**
     * @param key       fence to trigger
     * @param source    trigger source
     * @param timestamp trigger timestamp
     *
     * @return whether the database write succeeded
     */
    boolean triggerFence(
        final FenceKey key,
        final String source,
        final Timestamp timestamp,
        final boolean isRecordHistory
    ) {
        if ( logger.isDebugEnabled() )
            logger.debug( "triggering fence: " + key );

        // The Timestamp is converted by ContextUtils.ageSeconds into the long the task receives.
        long timestampSecs =
            ContextUtils.ageSeconds( timestamp );

        return runBooleanJob(
            new TriggerFenceTask(
                this,
                key,
                source,
                timestampSecs,
                isRecordHistory
            )
        );
    }

    /**
     * @param key       fence to untrigger
     * @param source    trigger source
     * @param timestamp untrigger timestamp
     *
     * @return whether the database write succeeded
     */
    boolean untriggerFence(
        final FenceKey key,
        final String source,
        final Timestamp timestamp,
        final boolean isRecordHistory,
        final boolean clearCampaigns
    ) {
        if ( logger.isDebugEnabled() )
            logger.debug( "untriggering fence: " + key );

        long timestampSecs =
            ContextUtils.ageSeconds( timestamp );

        // UntriggerFenceTask takes isRecordHistory before the seconds, unlike TriggerFenceTask.
        return runBooleanJob(
            new UntriggerFenceTask(
                this,
                key,
                source,
                isRecordHistory,
                timestampSecs,
                clearCampaigns
            )
        );
    }

    boolean setMeasurements(
        final FenceKey key,
        final String source,
        final Map measurements
    ) {
        // The map goes to the task as is; it is turned into a message only when debug logging is
        // on.
        if ( logger.isDebugEnabled() ) logger.debug(
            "setting measurements: " + measurements +
                " for fence: " + key
        );

        return runBooleanJob(
            new SetMeasurementsTask(
                this,
                key,
                source,
                measurements
            )
        );
    }

    /**
     * @param timestamp access time to set
     * @param tileIds   tiles to update
     *
     * @return whether the database update succeeded
     */
    boolean updateAccessTimes(
        final Timestamp timestamp,
        final List<String> tileIds
    ) {
        logger.debug( "updating access time" );

        // Converted once so every tile in the list gets the same value.
        final long timestampSecs =
            ContextUtils.ageSeconds( timestamp );

        return runBooleanJob(
            new UpdateAccessTimeTask(
                this,
                timestampSecs,
                tileIds
            )
        );
    }

    /**
     * @param campaignName campaign name
     * @return whether the name is null or empty
     */
    boolean isIllegalCampaignName( final String campaignName )
    {
        // Null and "" are both illegal; "" is the row the monitoring queries read as every
        // campaign, so a named start or stop can never insert or remove that marker.
        if ( campaignName != null && !campaignName.equals( "" ) )
            return false;

        if ( logger.isErrorEnabled() )
            logger.error(
                "an illegal value was specified for the campaign name: " +
                    campaignName
            );

        return true;
    }

    /**
     * adds a campaign history entry
     *
     * @return whether the add was successful
     */
    boolean recordVisit(
        final String campaignName,
        final double cellCount,
        final Timestamp timestamp,
        final MacAddress macAddress,
        final String strengthDb,
        final Timestamp enterTime
    ) {
        long timeSeconds =
            ContextUtils.ageSeconds( timestamp );

        // enterTime is optional; without it the task receives null.
        Long enterSeconds = null;

        if ( enterTime != null )
            enterSeconds = ContextUtils.ageSeconds( enterTime );

        return runBooleanJob(new SaveHistoryEntryTask(
            this, campaignName, cellCount, timeSeconds, macAddress, strengthDb, enterSeconds
        ));
    }

    /**
     * @return whether the database update succeeded
     */
    boolean checkNeededTiles(
        final Collection keepRows,
        final Collection keepTiles,
        final Map clearRows
    ) {

        logger.debug( "checking for needed tiles" );

        // False when the task returns false, throws or the instance is closed.
        return runBooleanJob(
            new SaveTilesTask(this, keepRows, keepTiles, clearRows)
        );
    }

    /**
     * @return whether the database update succeeded
     */
    boolean clearEmptyTiles( final List<String> candidates )
    {
        logger.debug( "clearing empty tiles" );

        // False when the task returns false, throws or the instance is closed.
        return runBooleanJob(new ClearEmptyTilesTask(this, candidates));
    }

    /**
     * @return enter time of a triggered fence
     */
    Long fetchEnterTime(
        final FenceKey key,
        final String source
    ) {
        return (Long) runJob(new FenceTimestampTask(this, key, source));
    }

    /**
     * @param tileIds tiles to check; at least one
     *
     * @return the oldest refresh time of the tiles
     */
    Long fetchOldestRefreshTime( final List<String> tileIds )
    {
        logger.debug( "fetching oldest refresh time" );

        final int size = tileIds.size();

        // An empty list is rejected before any job runs; with assertions enabled the assert
        // throws, otherwise System.currentTimeMillis() is returned.
        if ( size <= 0 )
        {
            logger.error( "at least one tile must be specified" );
            assert false;
            return System.currentTimeMillis();
        }

        return (Long) runJob(new OldestRefreshTimeTask(this, size, tileIds));
    }

    Map fetchTriggeredSourceFences(
        final String source
    ) {
        // Returns null when the job fails or the instance is closed.
        return (Map) runJob(new LoadFenceSightingsTask(this, source));
    }

    /**
     * fetches venue data for the campaigns of the given fences
     */
    Map fetchVenuesForFenceCampaigns(
        final Collection<FenceKey> fenceIds
    ) {
        if ( logger.isDebugEnabled() )
            logger.debug( "fetching venue data for fences " + fenceIds );

        // A set removes repeated campaign names so the placeholder count equals the number of
        // names bound. Example: keys from campaigns X, X and Y bind two values into c.name IN
        // (?,?).
        final Set<String> namespaces = new HashSet<String>();

        for ( final FenceKey id : fenceIds )
            namespaces.add( id.campaign );

        return queryVenues(
            "c.name IN " +
                "(" + placeholders( namespaces.size() ) + ")",
            namespaces.toArray( new String[namespaces.size()] )
        );
    }

    /**
     * clears data in the database
     */
    boolean clearData()
    {
        logger.debug( "clearing data" );

        // False when the task returns false, throws or the instance is closed.
        return runBooleanJob(new ClearDataTask(this));
    }

    /**
     * removes the oldest history rows
     *
     * @param count number of rows to remove
     *
     * @return whether the action succeeded
     */
    boolean clearOldestHistory( final int count )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "clearing oldest " + count + " history entries" );

        // Orders by column c, the same column queryCampaignHistory sorts by, so the rows removed
        // are the ones that query returns first.
        return clearOldestRows( "A", "c", count );
    }

    /**
     * purges old entries from history
     *
     * @param window   how many seconds to go back in the history
     * @param maxCount maximum number of entries to save in history
     *
     * @return whether the database update was successful
     */
    boolean purgeHistoryOverLimit( final long window, final int maxCount )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "purging history over limit: " + window + "s, " + maxCount );

        // The cutoff is passed as SQL text rather than a number. Example: now 1,000,000 and window
        // 3600 give datetime(996400, 'unixepoch').
        String smallest =
            epochSecondsToSql( ContextUtils.currentTimeSeconds() - window );

        return runBooleanJob(new PurgeHistoryTask(this, smallest, maxCount));
    }

    /**
     * starts monitoring the given campaign
     *
     * @param campaignName a campaign name
     * @return whether database write succeeded
     */
    Boolean startMonitoring( final String campaignName )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "starting monitoring for campaign: " + campaignName );

        // With assertions enabled an illegal name throws AssertionError; otherwise false is
        // returned and no job runs.
        if ( isIllegalCampaignName( campaignName ) )
        {
            assert false;
            return false;
        }

        // Returns null when the job fails or the instance is closed.
        return (Boolean) runJob(new StartCampaignMonitoringTask(this, campaignName));
    }

    Map fetchAllVenueData()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "fetching venue data for all campaigns" );

        // "1" is an always-true constraint and null leaves no arguments, so data for every
        // campaign is loaded.
        return queryVenues( "1", null );
    }

    Map fetchVenuesByCampaigns(
        final Collection<String> campaignNames
    ) {
        if ( logger.isDebugEnabled() )
            logger.debug( "fetching venue data for campaigns " + campaignNames );

        // Unlike fetchVenuesForFenceCampaigns, names are not deduplicated; repeats only add more
        // bound values to the IN list.
        return queryVenues(
            "c.name IN " +
                "(" + placeholders( campaignNames.size() ) + ")",
            campaignNames.toArray( new String[campaignNames.size()] )
        );
    }

    /**
     * removes the oldest fence history rows
     *
     * @param count number of rows to remove
     *
     * @return whether the action succeeded
     */
    boolean clearOldestFenceHistory( final int count )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "clearing oldest " + count + " fence history entries" );

        return clearOldestRows( "B", "f", count );
    }

    /**
     * stops monitoring the given campaign
     *
     * @param campaignName a campaign name
     * @return whether database write succeeded
     */
    Boolean stopMonitoring( final String campaignName )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "stopping monitoring for campaign: " + campaignName );

        if ( isIllegalCampaignName( campaignName ) )
        {
            assert false;
            return false;
        }

        // Returns null when the job fails or the instance is closed.
        return (Boolean) runJob(new StopCampaignMonitoringTask(this, campaignName));
    }

    Map fetchMonitoredVenueData()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "fetching venue data for monitored campaigns" );

        // The same monitoring test as in queryNearbyVenues: the '' row admits every campaign,
        // otherwise only the listed names.
        return queryVenues(
            "(EXISTS" +
                "   (SELECT 1" +
                "      FROM MonitoredCampaigns" +
                "      WHERE campaignName = ''" +
                "    )" +
                " OR c.name IN" +
                "   (SELECT campaignName" +
                "      from MonitoredCampaigns" +
                "    )" +
                ")",
            null
        );
    }

    Set fetchTriggeredVenues( final String campaignName )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "fetching triggered venues" );

        // Runs LoadTriggeredFencesTask; null when the job fails or the instance is closed.
        return (Set) runJob(new LoadTriggeredFencesTask(this, campaignName));
    }

    boolean clearStaleTiles()
    {
        // Runs ValidateTask; false when it fails or the instance is closed.
        return runBooleanJob(new ValidateTask(this));
    }

    Set fetchTriggeredVenueSet( final String campaignName )
    {
        logger.debug( "fetching triggered venues" );

        // Runs LoadFenceTriggersTask, a different task from fetchTriggeredVenues; null on failure.
        return (Set) runJob(new LoadFenceTriggersTask(this, campaignName));
    }

    /**
     * @return whether the update succeeded
     */
    boolean forceTileRefresh()
    {
        logger.debug( "forcing tile refresh" );

        // False when the task returns false, throws or the instance is closed.
        return runBooleanJob(new UpdateRefreshTimeTask(this));
    }

    /**
     * @return whether all campaigns are monitored
     */
    Boolean fetchMonitoredAll()
    {
        logger.debug( "checking if monitoring all campaigns" );

        // True when the '' marker row exists; null when the job fails or the instance is closed.
        return queryExists(
            "MonitoredCampaigns " +
                "WHERE campaignName = ''"
        );
    }

    /**
     * @return custom text of the campaign
     */
    String fetchCustomText( final String campaignName )
    {
        // Returns null when the job fails or the instance is closed.
        return (String) runJob(new LoadCampaignTextTask(this, campaignName));
    }

    /**
     * starts monitoring all campaigns
     */
    Boolean startMonitoringAll()
    {
        logger.debug( "starting monitoring for all campaigns" );

        // Returns null when the job fails or the instance is closed.
        return (Boolean) runJob(new StartAllMonitoringTask(this));
    }

    /**
     * stops monitoring all campaigns
     */
    Boolean stopMonitoringAll()
    {
        logger.debug( "stopping monitoring for all campaigns" );

        // Returns null when the job fails or the instance is closed.
        return (Boolean) runJob(new StopAllMonitoringTask(this));
    }

    /**
     * @return monitored campaign names
     */
    Collection<String> fetchMonitoredCampaigns()
    {
        logger.debug( "fetching monitored campaigns" );

        // Unchecked cast; null when the job fails or the instance is closed.
        return (Collection<String>) runJob(new LoadMonitoredCampaignsTask(this));
    }
}
