package ru.seltevo.bgbilling.kernel.network.dhcp.datalog.hourly;

import java.util.concurrent.ScheduledExecutorService;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.PacketHourlyDataLogger;
import ru.seltevo.common.ParameterMap;

/**
 * Помечасовой лог исходных DHCP пакетов по устройствам: файл часа начинается с сигнатуры
 * {@link ru.seltevo.bgbilling.kernel.base.server.datalog.BGDataLog#MAGIC}, далее записи [время, мс (8)][длина (2)][пакет].
 */
public class DhcpHourlyDataLogger
	extends PacketHourlyDataLogger
{
	/** Ключ каталога логов в конфигурации. */
	public static final String LOG_DIR_KEY = "dhcp.log.dir";

	public DhcpHourlyDataLogger( ParameterMap setup, ScheduledExecutorService executor )
	{
		super( setup, executor, LOG_DIR_KEY );
	}
}
