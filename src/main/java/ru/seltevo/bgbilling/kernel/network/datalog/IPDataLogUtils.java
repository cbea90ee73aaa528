package ru.seltevo.bgbilling.kernel.network.datalog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.common.ParameterMap;

/**
 * Утилиты логов пакетов.
 */
public class IPDataLogUtils
{
	/**
	 * Хранилища часов источника в порядке списка часов.
	 *
	 * @param setup параметры с каталогом логов
	 * @param key ключ каталога логов в setup
	 * @param sourceId код источника
	 * @param hours часы
	 */
	public static Iterable<IPHourlyDataLog> newIPHourlyDataLogIterable( ParameterMap setup, String key, int sourceId, List<Calendar> hours )
	{
		final List<Calendar> list = new ArrayList<Calendar>( hours );
		return () -> new java.util.Iterator<IPHourlyDataLog>()
		{
			private int index = 0;

			@Override
			public boolean hasNext()
			{
				return index < list.size();
			}

			@Override
			public IPHourlyDataLog next()
			{
				if( !hasNext() )
				{
					throw new java.util.NoSuchElementException();
				}
				return new IPHourlyDataLog( setup, key, sourceId, list.get( index++ ) );
			}
		};
	}
}
