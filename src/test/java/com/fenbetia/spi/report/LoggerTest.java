package com.fenbetia.spi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.fenbetia.config.Config;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.wps.WpsConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The log and event log as the engine starts them: WpsConfig.loadPrefixedSettings, then
 * Logger.init (AbstractWpsService's order), with the settings given as Config tunables.
 */
@RunWith( RobolectricTestRunner.class )
public class LoggerTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final Logger log = Logger.getLogger( LoggerTest.class );

    /** Sets the tunables (read live from Config), then starts as AbstractWpsService does. */
    private void start( String... settings )
    {
        for( String k : new String[] { "LogEnabled", "LogLevel", "LogType", "LogFilePath", "EventLogEnabled", "EventLogFilePath" } )
        {
            Config.getAll().remove( "tunable." + k );
        }
        for( int i = 0; i < settings.length; i += 2 )
        {
            Config.getAll().put( "tunable." + settings[ i ], settings[ i + 1 ] );
        }
        ContextHolder holder = new ContextHolder( context );
        WpsConfig.loadPrefixedSettings( holder );
        Logger.init( holder );
    }

    @After
    public void stop()
    {
        start();
    }

    @Test
    public void writesOnlyFromTheSetLevelUp()
    {
        start( "LogEnabled", "true", "LogLevel", "WARN" );
        assertFalse( log.isDebugEnabled() );
        assertTrue( log.isWarnEnabled() );

        log.debug( "not written %d", 1 );
        log.info( "not written" );
        log.warn( "%d of %s left", 3, "5" );
        log.error( "failed for %s", "tile", new IllegalStateException( "boom" ) );
        log.error( "100% done" );

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag( "com.fenbetia.xps" );
        assertEquals( 3, items.size() );
        assertEquals( Log.WARN, items.get( 0 ).type );
        assertEquals( "LoggerTest: 3 of 5 left", items.get( 0 ).msg );
        assertTrue( items.get( 1 ).msg.startsWith( "LoggerTest: failed for tile\njava.lang.IllegalStateException: boom" ) );
        assertEquals( "LoggerTest: 100% done", items.get( 2 ).msg );
    }

    @Test
    public void offUnlessEnabled()
    {
        start( "LogLevel", "VERBOSE" );
        assertFalse( log.isErrorEnabled() );
        log.error( "not written" );
        assertTrue( ShadowLog.getLogsForTag( "com.fenbetia.xps" ).isEmpty() );
        assertFalse( Diagnostics.isEnabled() );
    }

    @Test
    public void fileLogAndEventLogGoToTheNamedFiles() throws Exception
    {
        start( "LogEnabled", "true", "LogType", "FILE", "LogFilePath", "x.log",
               "EventLogEnabled", "true", "EventLogFilePath", "events.json" );
        log.debug( "tile %s stored", "t1" );
        assertTrue( Diagnostics.isEnabled() );
        Diagnostics.record( EventBuilder.event( "geofence", EventBuilder.entry( "tag", "a\"b" ),
                                                EventBuilder.entry( "aps", java.util.Arrays.asList( 1, Double.NaN ) ),
                                                EventBuilder.entry( "active", false ) ) );
        Diagnostics.record( null );

        String logText = read( new File( context.getFilesDir(), "x.log" ) );
        assertTrue( logText, logText.matches( "\\d{4}-\\d\\d-\\d\\d [0-9:.]+ D/com.fenbetia.xps LoggerTest: tile t1 stored\n" ) );
        String events = read( new File( context.getFilesDir(), "events.json" ) );
        assertTrue( events, events.matches(
            "\\{\"time\":\"[0-9T:.-]+Z\",\"geofence\":\\{\"tag\":\"a\\\\\"b\",\"aps\":\\[1,null\\],\"active\":false}}\n" ) );
        assertTrue( ShadowLog.getLogsForTag( "com.fenbetia.xps" ).isEmpty() );
    }

    private static String read( File f ) throws Exception
    {
        return new String( Files.readAllBytes( f.toPath() ), StandardCharsets.UTF_8 );
    }
}
