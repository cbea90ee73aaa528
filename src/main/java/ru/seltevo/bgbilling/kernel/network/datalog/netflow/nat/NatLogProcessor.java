/*
 * Exports NAT translation records from hourly NetFlow v9 data logs as text, either to a caller's
 * Writer or to a named file. A command line or command string is parsed into
 * NatLogExportParameters and validated. The time filter is then shifted by the chosen time zone's
 * raw offset, and the hour range and output format are settled. The static process walks every
 * hourly log in the widened range and feeds each NetFlow v9 chunk to a NatLogProcessor. That
 * processor creates its real delegate lazily from the first NAT-flagged template, then forwards
 * later records, flush and close to it.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogUtils;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.netflow.Netflow9DataLogReader;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.Recyclable;

public abstract class NatLogProcessor
    implements Netflow9Processor, Flushable, AutoCloseable
{
    private static final Logger log = LogManager.getLogger();
    /**
     * Stays null until a template carrying a NAT flag arrives; once set, it is never replaced,
     * even if later templates carry different flags.
     */
    private Netflow9Processor processor;

    /**
     * The flag is 2 for seNatLog, 1 for hslNatLog and 0 for plain natLog, as chosen in process.
     */
    protected abstract Netflow9Processor newProcessor(int flag) throws IOException;

    /* (non-Javadoc)
     * @see ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor#process(java.nio.ByteBuffer, int, long, ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template)
     */
    @Override
    public void process( final ByteBuffer readBuffer, final int bufLength, final long currentTime,
                         final NetFlow9Template template ) throws Exception
    {
        // seNatLog is tested before hslNatLog, so a template with both flags gets flag 2.
        if( processor == null ) {
            if( template.seNatLog  ) {
                processor = newProcessor( 2 );
            } else if( template.hslNatLog ) {
                processor = newProcessor( 1 );
            } else {
                // A template with no NAT flag is dropped without creating a delegate, so a later
                // NAT template can still pick the delegate type.
                if( !template.natLog ) {
                    return;
                }
                processor = newProcessor( 0 );
            }
        }
        processor.process( readBuffer, bufLength, currentTime, template );
    }

    /* (non-Javadoc)
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close() throws Exception
    {
        // Recycling runs before closing; with no delegate yet, both instanceof tests are false and
        // close does nothing.
        if( processor instanceof Recyclable ) {
            ((Recyclable)processor).recycle();
        }
        if( processor instanceof AutoCloseable ) {
            ((AutoCloseable)processor).close();
        }
    }

    /* (non-Javadoc)
     * @see java.io.Flushable#flush()
     */
    @Override
    public void flush() throws IOException
    {
        if( processor instanceof Flushable ) {
            ((Flushable)processor).flush();
        }
    }

    /**
     * Получить список часов, которые охватываются интервалом
     */
    protected static SortedSet<Calendar> getLogHours( NatLogExportParameters exportParameters )
    {
        // TreeSet orders the Calendars by their time, so the result runs in ascending hour order.
        SortedSet<Calendar> result = new TreeSet<Calendar>();

        Calendar hour = new GregorianCalendar();
        hour.setTime( exportParameters.timeFrom );
        // Truncating to the hour makes every element an exact hour start. For example, timeFrom
        // 10:25 with logHourDelta 1 starts the range at 09:00, and timeTo 12:40 gives an end of
        // 13:40.
        TimeUtils.clear_MIN_MIL_SEC( hour );
        hour.add( Calendar.HOUR_OF_DAY, -exportParameters.logHourDelta );

        Calendar end = new GregorianCalendar();
        end.setTime( exportParameters.timeTo );
        end.add( Calendar.HOUR_OF_DAY, exportParameters.logHourDelta );

        while( TimeUtils.compare( hour, end, Calendar.HOUR_OF_DAY ) <= 0 ) {
            // The set keeps this very object, so the next hour is built on a clone; changing the
            // stored instance would corrupt the set's ordering.
            result.add( hour );
            hour = (Calendar)hour.clone();
            hour.add( Calendar.HOUR_OF_DAY, 1 );
        }

        return result;
    }

    public static void process( ParameterMap setup, NatLogExportParameters exportParameters, Netflow9Processor processor ) throws IOException
    {
        // A non-blank directory replaces the whole setup with a Preferences holding only
        // directoryKey, so no other setup values reach the log lookup.
        if( Utils.notBlankString( exportParameters.directory ) ) {
            Preferences prefs = new Preferences();
            prefs.set( exportParameters.directoryKey, exportParameters.directory );
            setup = prefs;
        }

        SortedSet<Calendar> hours = getLogHours( exportParameters );

        Iterable<IPHourlyDataLog> hourlyDataLogIterable = IPDataLogUtils.newIPHourlyDataLogIterable( setup,
                exportParameters.directoryKey, exportParameters.agentDeviceId, new ArrayList<Calendar>( hours ) );

        for( IPHourlyDataLog dataLog : hourlyDataLogIterable ) {
            if( log.isDebugEnabled() ) {
                log.debug( "IPHourlyDataLog.getHour() = " + dataLog.getHour().getTime() );
                log.debug( "IPHourlyDataLog.exists() = " + dataLog.exists() );
                log.debug( "IPHourlyDataLog.length() = " + dataLog.length() );
                log.debug( "IPHourlyDataLog.getLogFiles() = " + dataLog.getLogFiles() );
            }
            FlowReader flowReader;
            // Readers are pulled until nextReader returns null; readers that are not NetFlow v9
            // are skipped.
            while( (flowReader = dataLog.nextReader( null, false )) != null ) {
                if( !(flowReader instanceof Netflow9DataLogReader) ) continue;
                // processChunk is called repeatedly and pushes records into the processor until it
                // returns false.
                while( ((Netflow9DataLogReader)flowReader).processChunk( processor ) ) {}
            }
        }
    }

    public static void export( final ParameterMap setup, NatLogExportParameters exportParameters, final Writer writer ) throws Exception
    {
        export( setup, exportParameters, false, writer );
    }

    public static void export( final ParameterMap setup, NatLogExportParameters exportParameters, final boolean skipTimeFilter, final Writer writer ) throws Exception
    {
        TimeZone timeZone;
        int timeZoneDelta;
        // Only raw offsets are compared, so daylight saving is ignored. With a target zone of
        // UTC+5 and a default of UTC+3, the delta is 7,200,000 ms, and the filter instants move
        // two hours earlier.
        if( !Utils.isEmptyString( exportParameters.timeZoneName ) ) {
            timeZone = TimeZone.getTimeZone( exportParameters.timeZoneName );
            TimeZone currentTimeZone = TimeZone.getDefault();
            timeZoneDelta = timeZone.getRawOffset() - currentTimeZone.getRawOffset();
        } else {
            timeZone = null;
            timeZoneDelta = 0;
        }

        final DateFormat format;
        // A blank timestampFormat leaves format null, and that null is passed to the export
        // processors.
        if( Utils.isBlankString( exportParameters.timestampFormat ) ) {
            format = null;
        } else {
            format = new SimpleDateFormat( exportParameters.timestampFormat );
            if( timeZone != null ) {
                format.setTimeZone( timeZone );
            }
        }

        // Zero in both millis fields turns the record time filter off; a null timeFrom or timeTo
        // also yields 0. getLogHours still reads timeFrom and timeTo to choose the hours.
        if( skipTimeFilter ) {
            exportParameters.timeFromMillis = 0;
            exportParameters.timeToMillis = 0;
        } else {
            exportParameters.timeFromMillis = exportParameters.timeFrom != null
                    ? (exportParameters.timeFrom.getTime() - timeZoneDelta) : 0;
            exportParameters.timeToMillis = exportParameters.timeTo != null
                    ? (exportParameters.timeTo.getTime() - timeZoneDelta) : 0;
            if( log.isDebugEnabled() ) {
                log.debug( "timeFromMillis = " + new Date( exportParameters.timeFromMillis ) );
                log.debug( "timeToMillis = " + new Date( exportParameters.timeToMillis ) );
            }
        }

        // The anonymous subclass captures this call's parameters, writer and format, so each
        // delegate writes into the same writer.
        NatLogProcessor processor = new NatLogProcessor() {
            @Override
            protected Netflow9Processor newProcessor( int flag ) throws IOException
            {
                switch( flag ) {
                    case 1: {
                        return new CiscoHslNatLogProcessor.ExportCiscoNatLogProcessor( exportParameters, writer, format );
                    }
                    case 2: {
                        return new SeNatLogProcessor.ExportSENatLogProcessor( exportParameters, writer, format );
                    }
                    default: {
                        // Any flag other than 1 or 2, including 0, selects the simple export
                        // processor.
                        return new SimpleNatLogProcessor.ExportSimpleNatLogProcessor( exportParameters, writer, format );
                    }
                }
            }
        };

        // A negative logHourDelta means choose a default: 2 hours of margin when an address filter
        // is set, otherwise 1. The result is stored back into exportParameters.
        if( exportParameters.logHourDelta < 0 ) {
            if( exportParameters.address != null ) {
                exportParameters.logHourDelta = 2;
            } else {
                exportParameters.logHourDelta = 1;
            }
        }

        process( setup, exportParameters, processor );

        // The processor is flushed and closed before the writer is flushed; the writer itself is
        // left open for the caller.
        processor.flush();
        processor.close();
        writer.flush();
    }

    public static void main( String[] args ) throws Exception, BGException
    {
        // With setup null, the -dir argument is required by the validation below.
        export( null, args );
    }

    protected static void export( ParameterMap setup, String[] args ) throws Exception, BGException
    {
        NatLogExportParameters exportParameters = new NatLogExportParameters();

        int i = 0;
        // Each recognised key consumes the argument after it, and unknown keys are skipped alone.
        // A recognised key given last, with no value, makes args[i++] index past the end and
        // throw.
        while( i < args.length ) {
            String k = args[i++];
            if( "-s".equals( k ) ) {
                exportParameters.agentDeviceId = Utils.parseInt( args[i++] );
                continue;
            }
            if( "-h".equals( k ) ) {
                // -h selects one whole hour: hour 14 gives timeFrom 14:00:00.000 and timeTo
                // 14:59:59.999. A later -tFrom or -tTo can override either bound.
                exportParameters.timeFrom = TimeUtils.parseDate( args[i++], "yyyy-MM-dd-HH" );
                Calendar calendar = new GregorianCalendar();
                calendar.setTime( exportParameters.timeFrom );
                calendar.add( Calendar.HOUR_OF_DAY, 1 );
                calendar.add( Calendar.MILLISECOND, -1 );
                exportParameters.timeTo = calendar.getTime();
                continue;
            }
            if( "-tFrom".equals( k ) ) {
                exportParameters.timeFrom = TimeUtils.parseDate( args[i++], "yyyy-MM-dd'T'HH:mm:ss" );
                continue;
            }
            if( "-tTo".equals( k ) ) {
                exportParameters.timeTo = TimeUtils.parseDate( args[i++], "yyyy-MM-dd'T'HH:mm:ss" );
                continue;
            }
            if( "-a".equals( k ) ) {
                exportParameters.address = InetAddress.getByName( args[i++] ).getAddress();
                continue;
            }
            if( "-p".equals( k ) ) {
                // Repeated -p options accumulate, because each list is added to ports.
                exportParameters.ports.addAll( Utils.toIntegerList( args[i++] ) );
                continue;
            }
            if( "-f".equals( k ) ) {
                exportParameters.fileName = args[i++];
                continue;
            }
            if( "-tFmt".equals( k ) ) {
                exportParameters.timestampFormat = args[i++];
                continue;
            }
            if( "-dir".equals( k ) ) {
                exportParameters.directory = args[i++];
                continue;
            }
            if( "-tZone".equals( k ) ) {
                exportParameters.timeZoneName = args[i++];
                continue;
            }
            if( "-logHourDelta".equals( k ) ) {
                exportParameters.logHourDelta = Utils.parseInt( args[i++] );
                continue;
            }
        }

        // When a setup map is given, the log directory may come from it instead of -dir.
        if( setup == null && Utils.isBlankString( exportParameters.directory ) ) {
            throw new BGException( "Parameter -dir (data log directory) must not be empty. For example, -dir data/flow" );
        }
        if( Utils.isBlankString( exportParameters.fileName ) ) {
            throw new BGException( "Parameter -f (file name) must not be empty." );
        }
        if( exportParameters.agentDeviceId <= 0 ) {
            throw new BGException( "Parameter -s (id of flow agent device) must not be empty." );
        }
        if( exportParameters.timeFrom == null || exportParameters.timeTo == null ) {
            throw new BGException( "Parameter -h (or -tFrom and -tTo) must not be empty." );
        }

        // The directory key is fixed here after validation, so any earlier value is overwritten.
        exportParameters.directoryKey = "datalog.flow.dir";
        export( setup, exportParameters );
    }

    public static void export( final ParameterMap setup, NatLogExportParameters exportParameters ) throws Exception
    {
        export( setup, exportParameters, false );
    }

    public static void export( final ParameterMap setup, NatLogExportParameters exportParameters, final boolean skipTimeFilter ) throws Exception
    {
        // FileWriter creates or truncates the file named by fileName, and the export writes into
        // it.
        FileWriter fileWriter = new FileWriter( exportParameters.fileName );
        BufferedWriter bufferedWriter = new BufferedWriter( fileWriter, 1024*64 );

        export( setup, exportParameters, skipTimeFilter, fileWriter );

        bufferedWriter.flush();
        fileWriter.flush();
        // The file is closed once the export returns.
        fileWriter.close();
    }

    public static void export( ParameterMap setup, String command ) throws Exception, BGException
    {
        List<String> args = new ArrayList<String>();
        // Splits the command on whitespace, while a double-quoted span becomes one argument
        // without its quotes. For -s 5 -f "out 1.txt" the result is -s, 5, -f and out 1.txt.
        Matcher m = Pattern.compile( "(?:\\A|[\\s]*)(?:(?:\"(.+?)\")|(?:(.+?)))(?:[\\s]|\\z)" ).matcher( command );
        while( m.find() ) {
            String k = m.group( 1 );
            // Group 1 holds quoted text and group 2 holds a bare token; only one of them matches
            // each time.
            if( k == null ) {
                k = m.group( 2 );
            }
            args.add( k );
        }
        export( setup, args.toArray( new String[args.size()] ) );
    }

}
