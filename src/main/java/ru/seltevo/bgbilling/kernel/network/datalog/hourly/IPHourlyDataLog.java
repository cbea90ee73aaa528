package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.flowtools.FlowToolsLog;
import ru.seltevo.common.ParameterMap;

/**
 * Хранилище помечасовых логов пакетов IPDataLog.
 * 
 * 
 */
public class IPHourlyDataLog
    extends HourlyDataLog<ReadableDataLog<? extends DataLogReader<?>>, DataLogReader<?>, FlowReader>
{
    private static final Logger log = LogManager.getLogger();

    /**
     * Создание хранилища.
     * 
     * @param setup параметры модуля
     * @param sourceId идентификатор источника
     * @param hour начало периода по часам
     */
    public IPHourlyDataLog(ParameterMap setup, int sourceId, Calendar hour)
    {
        // Uses the "log.dir" setup key for the log path, same as the writer side in
        // IPHourlyDataLogger.
        this(setup, "log.dir", sourceId, hour);
    }

    /**
     * Создание хранилища.
     * 
     * @param setup параметры модуля
     * @param key ключ в setup для получения пути к логам
     * @param sourceId идентификатор источника
     * @param hour начало периода по часам
     */
    public IPHourlyDataLog(ParameterMap setup, String key, int sourceId, Calendar hour)
    {
        super(path(setup, sourceId, key), hour);
    }

    /**
     * Создание хранилища логов.
     * 
     * @param path путь для логов
     * @param hour начало периода по часам
     */
    public IPHourlyDataLog(File path, Calendar hour)
    {
        super(path, hour);
    }

    @Override
    protected ReadableDataLog<? extends DataLogReader<?>> newDataLog(File file)
        throws IOException
    {
        if( log.isDebugEnabled())
        {
            log.debug("Opening " + file.getAbsolutePath());
        }

        // Eight bytes are enough for every header check below: a four-byte magic, a two-byte
        // magic, and two zero ints at offsets 0 and 4.
        final ByteBuffer readBuffer = ByteBuffer.wrap(new byte[8]);
        final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");

        FileChannel fileChannel = randomAccessFile.getChannel();

        // A single read may return fewer than eight bytes for a short file; each check below first
        // makes sure the buffer has enough bytes after flip.
        fileChannel.read(readBuffer);
        readBuffer.flip();

        // Nothing was read, so the file is empty; it is skipped with a warning and null tells the
        // caller there is no log for this file.
        if(!readBuffer.hasRemaining())
        {
        	log.warn("Datalog file with size=0 " + file.getAbsolutePath());
            fileChannel.close();
            randomAccessFile.close();
        	return null;
        }

        // The native format is checked first; its reader gets the still-open file and channel,
        // rewound to 0 so it parses the header itself.
        if(readBuffer.remaining() >= 4 && readBuffer.getInt(0) == BGDataLog.MAGIC)
        {
            fileChannel.position(0);
            return new IPDataLog(0, file, randomAccessFile, fileChannel);
        }

        // Only the first two bytes are compared here, so this check must stay after the four-byte
        // magic check.
        if(readBuffer.remaining() >= 2 && readBuffer.getShort(0) == FlowToolsLog.magic)
        {
            fileChannel.position(0);
            return new FlowToolsLog(file, randomAccessFile, fileChannel);
        }

        // Eight zero bytes are treated as a damaged file, except for files named log_NN (two
        // digits), which are not checked.
        if(readBuffer.remaining() >= 8 && readBuffer.getInt(0) == 0 && readBuffer.getInt(4) == 0 && !Pattern.matches("^log_\\d\\d$", file.getName()))
        {
            // файлы log_NN не проверяем на повреждения
            log.warn("Datalog file with header=0x00000000 "+file.getAbsolutePath());

            String key = "collector.datalog.error";
            try
            {
                String message = "Обнаружен поврежденный лог-файл. При обработке файл будет пропущен:\n" + file.getAbsolutePath();
                // The alarm key with a five-minute interval (5 * 60 * 1000 = 300000 ms) is passed
                // on every damaged file; a failure while sending is only logged so the file is
                // still closed and skipped.
                AlarmSender.sendAlarm(key, 5 * 60 * 1000, "IPNCollector: обнаружен поврежденный лог-файл", message);
            } catch (Throwable t)
            {
                log.error(t.getMessage(), t);
            }

            fileChannel.close();
            randomAccessFile.close();

            return null;
        }

        // Unknown header: the file is closed and null returned, the same result as for empty or
        // damaged files.
        fileChannel.position(0);
        fileChannel.close();
        randomAccessFile.close();

        return null;
    }

    @Override
    protected final FlowReader reader( final DataLogReader<?> r) {
        // The cast fails with ClassCastException for a reader that is not a FlowReader.
        return (FlowReader)r;
    }
}
