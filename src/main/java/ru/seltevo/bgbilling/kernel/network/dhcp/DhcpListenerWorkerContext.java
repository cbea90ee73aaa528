package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.network.dhcp.datalog.hourly.DhcpHourlyDataLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст рабочего потока DHCP слушателя: набор соединений с БД, слушатель для отправки
 * ответов, процессор и лог исходных пакетов.
 */
public class DhcpListenerWorkerContext
	extends ServerContext
{
	private static final Logger logger = LogManager.getLogger();

	private final DhcpListener listener;
	private final DhcpProcessor<?> processor;
	private final DhcpHourlyDataLogger dataLogger;

	public DhcpListenerWorkerContext( Setup setup, int moduleId, DhcpListener listener, DhcpProcessor<?> processor, DhcpHourlyDataLogger dataLogger )
	{
		super( setup, ConnectionSet.newInstance( setup, false ), moduleId, 0 );
		this.listener = listener;
		this.processor = processor;
		this.dataLogger = dataLogger;
	}

	public DhcpListener getListener()
	{
		return listener;
	}

	public DhcpProcessor<?> getProcessor()
	{
		return processor;
	}

	public boolean isDataLogEnabled()
	{
		return dataLogger != null;
	}

	/**
	 * Записывает исходный пакет в помечасовой лог устройства; coords получает
	 * [номер файла, 0, позиция].
	 */
	public void writeRecord( Idable device, int[] coords, ByteBuffer data, long time )
	{
		if( dataLogger == null || device == null )
		{
			return;
		}
		try
		{
			dataLogger.write( device, coords, data, time );
		}
		catch( IOException ex )
		{
			logger.error( ex.getMessage(), ex );
		}
	}
}
