package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст рабочего потока RADIUS слушателя: набор соединений с БД и лог исходных пакетов.
 */
public class RadiusListenerWorkerContext
	extends ServerContext
{
	private static final Logger logger = LogManager.getLogger();

	private final RadiusHourlyDataLogger dataLogger;

	public RadiusListenerWorkerContext( Setup setup, int moduleId, boolean autoCommit, RadiusHourlyDataLogger dataLogger )
	{
		super( setup, ConnectionSet.newInstance( setup, autoCommit ), moduleId, 0 );
		this.dataLogger = dataLogger;
	}

	/**
	 * Записывает исходный пакет в помечасовой лог NAS; coords получает [номер файла, 0, позиция]
	 * (без лога - нули).
	 */
	public void writeRecord( Idable nas, int[] coords, ByteBuffer data, long time )
	{
		if( dataLogger == null || nas == null )
		{
			return;
		}
		try
		{
			dataLogger.write( nas, coords, data, time );
		}
		catch( IOException ex )
		{
			logger.error( ex.getMessage(), ex );
		}
	}
}
