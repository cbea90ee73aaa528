package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Кэш диапазонов одного договора. Доступ к map и searchKey - только под блокировкой записи.
 */
public class TrafficRangeEntry
	extends ReentrantLock
{
	private static final long serialVersionUID = 1L;

	public final Map<TrafficRangeKey, TrafficRange> map = new HashMap<TrafficRangeKey, TrafficRange>();

	/**
	 * Изменяемый ключ для поиска в map без создания объектов.
	 */
	public final TrafficRangeKey searchKey = new TrafficRangeKey( 0, 0 );

	/**
	 * Есть несохранённые изменения.
	 */
	public volatile boolean delta = false;

	public Set<Map.Entry<TrafficRangeKey, TrafficRange>> entrySet()
	{
		return map.entrySet();
	}
}
