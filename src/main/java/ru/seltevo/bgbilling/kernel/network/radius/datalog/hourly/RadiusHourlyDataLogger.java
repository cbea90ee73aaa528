package ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly;

import java.util.concurrent.ScheduledExecutorService;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.PacketHourlyDataLogger;
import ru.seltevo.common.ParameterMap;

/**
 * Помечасовой лог исходных RADIUS пакетов по NAS: файл часа начинается с сигнатуры
 * {@link ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog#MAGIC}, далее записи [время, мс (8)][длина (2)][пакет].
 */
public class RadiusHourlyDataLogger
	extends PacketHourlyDataLogger
{
	/** Ключ каталога логов в конфигурации. */
	public static final String LOG_DIR_KEY = "radius.log.dir";

	public RadiusHourlyDataLogger( ParameterMap setup, ScheduledExecutorService executor )
	{
		super( setup, executor, LOG_DIR_KEY );
	}
}
