/*
 * Supplies the base HourlyDataLogger with per-hour IP data log entries. For each source and hour,
 * newEntry builds an IPHourlyDataLogEntry that writes under the "log.dir" setup key and carries
 * the source's id, config and type name.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;

import ru.seltevo.bgbilling.kernel.base.server.datalog.hourly.HourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogWriter;
import ru.seltevo.bgbilling.modules.inet.server.bean.Source;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;

/**
 * Сервис записи помечасовых логов пакетов IPDataLog.
 * 
 * 
 */
public class IPHourlyDataLogger
    extends HourlyDataLogger<IPDataLogWriter, IPDataLog, IPHourlyDataLogEntry>
{
    public IPHourlyDataLogger(ParameterMap setup, ScheduledExecutorService executor)
    {
        super(setup, executor, 20L);
    }

    @Override
    protected IPHourlyDataLogEntry newEntry(ParameterMap setup, Idable _source, Calendar hour)
        throws IOException
    {
        // The cast requires every Idable passed in to be a Source; any other type throws
        // ClassCastException.
        Source source = (Source)_source;
        String type = Source.typeToName(source.getType());
        return new IPHourlyDataLogEntry(setup, "log.dir", source.getId(), source.getConfig(), type, hour, null);
    }
}
