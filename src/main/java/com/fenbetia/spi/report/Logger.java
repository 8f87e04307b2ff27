package com.fenbetia.spi.report;

import android.util.Log;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.wps.WpsConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The library's log. {@link #init(ContextSource)} reads the WpsConfig settings LogEnabled (off by
 * default), LogLevel (the lowest level written, "DEBUG" by default), LogType ("BUILT_IN" writes to
 * android.util.Log under {@link Tunables#logTag}, "FILE" appends to LogFilePath) and switches the
 * {@link Diagnostics} event log. Until then nothing is written.
 * <p/>
 * Messages are printf-style formats, formatted only when arguments are given; a Throwable as the
 * last argument is written after the message with its stack trace.
 */
public final class Logger
{
    private static final String[] LEVEL_NAMES =
        { "VERBOSE", "TRACE", "DEBUG", "INFO", "WARN", "WARNING", "ERROR", "FATAL", "CRITICAL" };
    private static final int[] LEVELS =
        { Log.VERBOSE, Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.WARN, Log.ERROR, Log.ASSERT, Log.ASSERT };
    private static final String LEVEL_LETTERS = "??VDIWEA";

    private static volatile boolean enabled = false;
    private static volatile int minLevel = Log.DEBUG;
    private static final String tag = Tunables.logTag;
    /** set when LogType is FILE; guarded by Logger.class */
    private static PrintWriter file;

    private final String name;

    private Logger( String name )
    {
        this.name = name;
    }

    public static Logger getLogger( Class cls )
    {
        String n = cls.getSimpleName();
        return new Logger( n.length() > 0 ? n : cls.getName() );
    }

    public static Logger forClass( Class cls )
    {
        return getLogger( cls );
    }

    /**
     * Applies the log settings of WpsConfig; called again, it applies them anew. A relative file
     * path is taken inside the application's files directory.
     */
    public static synchronized void init( ContextSource context )
    {
        minLevel = parseLevel( WpsConfig.getLogLevel() );
        if( file != null )
        {
            file.close();
            file = null;
        }
        boolean on = WpsConfig.isLogEnabled();
        if( on && "FILE".equalsIgnoreCase( WpsConfig.getLogType() ) )
        {
            try
            {
                file = new PrintWriter( new FileWriter( resolve( context, WpsConfig.getLogFilePath() ), true ), true );
            }
            catch( IOException e )
            {
                Log.e( tag, "can't open log file, using the built-in log", e );
            }
        }
        enabled = on;

        Diagnostics.close();
        if( WpsConfig.isEventLogEnabled() )
        {
            Diagnostics.open( resolve( context, WpsConfig.getEventLogFilePath() ) );
        }
    }

    /** @return the level named (case ignored), DEBUG for an unknown name */
    static int parseLevel( String levelName )
    {
        for( int i = 0; i < LEVEL_NAMES.length; i++ )
        {
            if( LEVEL_NAMES[ i ].equalsIgnoreCase( levelName ) )
            {
                return LEVELS[ i ];
            }
        }
        return Log.DEBUG;
    }

    static File resolve( ContextSource context, String path )
    {
        File f = new File( path );
        if( !f.isAbsolute() && context instanceof ContextHolder )
        {
            f = new File( ( (ContextHolder)context ).getContext().getFilesDir(), path );
        }
        return f;
    }

    private static boolean enabled( int level )
    {
        return enabled && level >= minLevel;
    }

    public boolean isTraceEnabled()
    {
        return enabled( Log.VERBOSE );
    }

    public boolean isDebugEnabled()
    {
        return enabled( Log.DEBUG );
    }

    public boolean isDebug()
    {
        return isDebugEnabled();
    }

    public boolean isLoggable()
    {
        return isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return enabled( Log.INFO );
    }

    public boolean isWarnEnabled()
    {
        return enabled( Log.WARN );
    }

    public boolean isErrorEnabled()
    {
        return enabled( Log.ERROR );
    }

    public void trace( String format, Object... args )
    {
        write( Log.VERBOSE, format, args );
    }

    public void verbose( String format, Object... args )
    {
        write( Log.VERBOSE, format, args );
    }

    public void debug( String format, Object... args )
    {
        write( Log.DEBUG, format, args );
    }

    public void d( String format, Object... args )
    {
        write( Log.DEBUG, format, args );
    }

    public void info( String format, Object... args )
    {
        write( Log.INFO, format, args );
    }

    public void warn( String format, Object... args )
    {
        write( Log.WARN, format, args );
    }

    public void warning( String format, Object... args )
    {
        write( Log.WARN, format, args );
    }

    public void error( String format, Object... args )
    {
        write( Log.ERROR, format, args );
    }

    public void e( String format, Object... args )
    {
        write( Log.ERROR, format, args );
    }

    public void critical( String format, Object... args )
    {
        write( Log.ASSERT, format, args );
    }

    public void fatal( String format, Object... args )
    {
        write( Log.ASSERT, format, args );
    }

    /**
     * @return the message: format filled with args when there are any (format as given if it does
     *         not fit them), then the stack trace of a trailing Throwable
     */
    static String message( String format, Object... args )
    {
        String msg = String.valueOf( format );
        if( args != null && args.length > 0 )
        {
            try
            {
                msg = String.format( Locale.US, msg, args );
            }
            catch( IllegalFormatException ignored )
            {
                // a message that is not a format, such as ("100% done", exception), stays as is
            }
            Object last = args[ args.length - 1 ];
            if( last instanceof Throwable )
            {
                msg = msg + '\n' + Log.getStackTraceString( (Throwable)last );
            }
        }
        return msg;
    }

    private void write( int level, String format, Object... args )
    {
        if( !enabled( level ) )
        {
            return;
        }
        String msg = name + ": " + message( format, args );
        synchronized( Logger.class )
        {
            if( file != null )
            {
                String time = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS", Locale.US ).format( new Date() );
                file.println( time + ' ' + LEVEL_LETTERS.charAt( level ) + '/' + tag + ' ' + msg );
                return;
            }
        }
        Log.println( level, tag, msg );
    }
}
