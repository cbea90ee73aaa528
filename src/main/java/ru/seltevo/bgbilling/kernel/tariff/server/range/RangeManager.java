/*
 * Keeps an in-memory cache of traffic ranges for each contract and adds consumption to them; each
 * range is a running amount capped by a maximum. A contract's entry is created on demand in a
 * concurrent map. Each range inside it is loaded from the table named by tablename the first time
 * it is touched, then changed only under that entry's lock. In realtime mode the manager also
 * takes TrafficRangeEvent for its module to merge changes made elsewhere, and it trims older
 * ranges from the cache. Subclasses must set tablename and supply the DAO that updateCache uses on
 * every cached range.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class RangeManager extends BGLogger implements EventListener<TrafficRangeEvent>, TrafficRangeLoader
{
	protected final int moduleId;

	/**
	 * Contract id to that contract's cached ranges; entries are added by getRangedTrafficEntry and
	 * dropped by removeRangedTrafficEntry or a clearing updateCache.
	 */
	private final ConcurrentMap<Integer, TrafficRangeEntry> rangedTrafficMap;
	/**
	 * Table that subclasses must set before any query runs, since it is concatenated straight into
	 * the SQL text.
	 */
	protected String tablename;
	/**
	 * Turns on both event listening in the constructor and cache trimming in addRangedTraffic.
	 */
	private final boolean realtime;

	public RangeManager(int moduleId, boolean realtime) throws BGException
	{
		rangedTrafficMap = new ConcurrentHashMap<Integer, TrafficRangeEntry>(256);
		this.moduleId = moduleId;
		this.realtime = realtime;

		// Only realtime managers subscribe, so a non-realtime cache never sees changes made by
		// other processes until updateCache runs.
		if (realtime)
		{
			EventProcessor.getInstance().addListener(this, TrafficRangeEvent.class, moduleId, null);
		}
	}

	public TrafficRangeEntry getRangedTrafficEntry(int contractId)
	{
		TrafficRangeEntry entry = rangedTrafficMap.get(contractId);

		if (entry == null)
		{
			TrafficRangeEntry newEntry = new TrafficRangeEntry();

			// putIfAbsent settles a race between two threads creating the same entry: the loser
			// gets the winner's entry back, so each contract ends up with exactly one shared
			// entry.
			entry = rangedTrafficMap.putIfAbsent(contractId, newEntry);
			if (entry == null)
			{
				entry = newEntry;
			}
		}

		return entry;
	}

	public void removeRangedTrafficEntry(int contractId)
	{
		rangedTrafficMap.remove(contractId);
	}

	@Deprecated
	protected TrafficRange getRangedTraffica(final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key) throws BGException
	{
		return getRangedTraffic(workerContext, contractId, treeNodeId, key);
	}

	/**
	 * The manager is itself a TrafficRangeLoader, so it can be passed as the loader; subclasses
	 * may override this while the database read stays final.
	 */
	@Override
	public TrafficRange getRangedTraffic(final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key) throws BGException
	{
		return getCurrentRangedTraffic(workerContext, contractId, treeNodeId, key);
	}

	protected final TrafficRange getCurrentRangedTraffic(final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key) throws BGException
	{
		try
		{
			// Takes the newest row by year and month, so a range read at any time reflects its
			// latest stored period; with no row the range starts at zero.
			ResultSet rs = workerContext.getPSCache().execute("SELECT counter, amount, maxAmount FROM " + tablename + " WHERE contractId=? AND treeNodeId=? AND rangeKey=? ORDER BY yy DESC, mm DESC LIMIT 1", contractId, treeNodeId, key);

			TrafficRange rangedTraffic;
			if(rs.next())
			{
				rangedTraffic = new TrafficRange(rs.getInt(1), rs.getLong(2), rs.getLong(3));
			}
			else
			{
				rangedTraffic = new TrafficRange(0, 0, 0);
			}
			rs.close();

			return rangedTraffic;
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
	}

	/**
	 * Возвращает диапазон трафика за последний месяц, предшествующий указанному
	 */
	public TrafficRange getPrevMonthTraffic(Date month, TariffWorkerContext workerContext, int contractId, long treeNodeId, long key) throws BGException
	{
		try
		{
			int yy = TimeUtils.convertDateToCalendar(month).get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so one is added to match the table; for a date in
			// March, mm is 3 and the query takes rows from earlier years or from January and
			// February of that year.
			int mm = TimeUtils.convertDateToCalendar(month).get(Calendar.MONTH) + 1;

			String query = "SELECT counter, amount, maxAmount  FROM " + tablename +
				" WHERE contractId=? AND treeNodeId=? AND rangeKey=? " +
				" AND " +
				" ( (yy < ? ) or ( yy = ? AND mm < ? ) ) " + 
				" ORDER BY yy DESC, mm DESC LIMIT 1";
			
			ResultSet rs = workerContext.getPSCache().execute(query, contractId, treeNodeId, key, yy, yy, mm);

			TrafficRange rangeTraffic = new TrafficRange(0, 0, 0);
			if(rs.next())
			{
				rangeTraffic = new TrafficRange(rs.getInt(1), rs.getLong(2), rs.getLong(3));
			}

			return rangeTraffic;
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
	}

	/**
	 * Добавляет информацию о потреблении в кеш.
	 * @param trafficRangeLoader - загрузчик диапазона
	 */
	protected long addRangedTraffic(final TrafficRangeEntry rangedTrafficEntry, final TariffWorkerContext workerContext,
		final int contractId, final long treeNodeId, final long rangeKey,
		final long maxAmount, final long amount, final TrafficRangeLoader trafficRangeLoader) throws BGException
	{
		TrafficRange rangedTraffic;

		rangedTrafficEntry.lock();
		try
		{
			// searchKey is a reusable key that is mutated for each lookup to avoid allocating one;
			// it is only safe while the entry lock is held.
			TrafficRangeKey key = rangedTrafficEntry.searchKey;
			key.setKey(treeNodeId, rangeKey);
			rangedTraffic = rangedTrafficEntry.map.get(key);
			if (rangedTraffic == null)
			{
				// Trimming works in two passes over one tree node. The first finds the largest key
				// below the new one; the second drops ranges below that key that have no pending
				// delta. With keys 3, 5 and 7 cached and key 9 arriving, minKey becomes 7, and 3
				// and 5 are removed if their delta is 0.
				if(realtime && rangedTrafficEntry.map.size() > 8)
				{
					long minKey = 0;
					Iterator<Map.Entry<TrafficRangeKey, TrafficRange>> iter = rangedTrafficEntry.map.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry<TrafficRangeKey, TrafficRange> e = iter.next();
						TrafficRangeKey oldKey = e.getKey();

						if(oldKey.treeNodeId == key.treeNodeId && oldKey.key < key.key && oldKey.key > minKey)
						{
							minKey = oldKey.key;
						}
					}

					iter = rangedTrafficEntry.map.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry<TrafficRangeKey, TrafficRange> e = iter.next();
						TrafficRangeKey oldKey = e.getKey();
						TrafficRange oldValue = e.getValue();

						if(oldKey.treeNodeId == key.treeNodeId && oldValue.delta == 0 && oldKey.key < minKey)
						{
							getLogger().debug("Remove old TrafficRange from cache " + key);
							iter.remove();
						}
					}
				}

				// A range not yet cached is loaded once, and then the caller's maxAmount replaces
				// the stored maximum.
				rangedTraffic = trafficRangeLoader.getRangedTraffic(workerContext, contractId, treeNodeId, key.key);
				rangedTraffic.maxAmount = maxAmount;
				// A fresh key object is stored because searchKey is changed again by the next
				// lookup.
				rangedTrafficEntry.map.put(new TrafficRangeKey(key.treeNodeId, key.key), rangedTraffic);
			}

			// вычислим доступное для добавления
			long delta;
			if (maxAmount != 0)
			{
				delta = maxAmount - rangedTraffic.amount;
				// The range is already full or over its limit, and -1 tells the caller that nothing
				// was accepted. A negative amount over the limit still goes through and lowers it.
				if(delta == 0 || (delta < 0 && amount >= 0))
				{
					return -1;
				}

				// With maxAmount 100, stored amount 90 and amount 30, delta is min(30, 10) = 10,
				// so the range reaches 100 and the next positive add returns -1.
				delta = Math.min(amount, delta);
			}
			else
			{
				delta = amount;
			}

			rangedTraffic.amount += delta;
			rangedTraffic.delta += delta;
			rangedTraffic.maxAmount = maxAmount;

			if(delta != 0 || amount != 0)
			{
				// Marks the entry as holding local changes; notify then adds event deltas instead
				// of overwriting amounts.
				rangedTrafficEntry.delta = true;
			}

			if(getLogger().isDebugEnabled())
			{
				getLogger().debug("Add to " + key + " " + delta + " (" + rangedTraffic.amount + ", " + maxAmount + ")");
			}

			// A negative delta is returned shifted down by one, so -1 stays reserved for "nothing
			// accepted"; a delta of -10 is returned as -11.
			if(delta < 0)
			{
				return delta - 1;
			}

			return delta;
		}
		finally
		{
			rangedTrafficEntry.unlock();
		}
	}

	/**
	 * Добавляет потребление по ключу диапазона, вычисленному из режима, типа, учётного периода и опции
	 */
	public long addRangedTraffic(final TariffWorkerContext workerContext,
		final int contractId, final int accountingPeriodId, final int contractTariffOptionId, final long treeNodeId, final int mode, final int type,
		final Calendar time, final long maxAmount, final long amount, final TrafficRangeLoader trafficRangeLoader,
		final Date dateFrom, final Date dateTo) throws BGException
	{
		final TrafficRangeEntry rangedTrafficEntry = getRangedTrafficEntry(contractId);
		final long key = TrafficRangeKey.getKey(mode, type, accountingPeriodId, contractTariffOptionId, time);

		return addRangedTraffic(rangedTrafficEntry, workerContext, contractId, treeNodeId, key,
			maxAmount, amount, trafficRangeLoader);
	}

	/**
	 * Добавляет потребление по готовому ключу диапазона
	 */
	public long addRangedTraffic(final TariffWorkerContext workerContext,
		final int contractId, final long treeNodeId, final long rangeKey,
		final long maxAmount, final long amount, final TrafficRangeLoader trafficRangeLoader,
		final Date dateFrom, final Date dateTo) throws BGException
	{
		final TrafficRangeEntry rangedTrafficEntry = getRangedTrafficEntry(contractId);

		return addRangedTraffic(rangedTrafficEntry, workerContext, contractId, treeNodeId, rangeKey,
			maxAmount, amount, trafficRangeLoader);
	}

	@Override
	public void notify(TrafficRangeEvent e, EventListenerContext ctx) throws BGException
	{
		// Events for contracts not in the cache are ignored, because those ranges will be read
		// from the table when first used.
		TrafficRangeEntry rangedTrafficEntry = rangedTrafficMap.get(e.getContractId());
		if (rangedTrafficEntry != null)
		{
			rangedTrafficEntry.lock();
			try
			{
				TrafficRangeKey key = rangedTrafficEntry.searchKey;
				key.setKey(e.getTreeNodeId(), e.getKey());
				TrafficRange rangedTraffic = rangedTrafficEntry.map.get(key);
				if (rangedTraffic == null)
				{
					rangedTrafficEntry.map.put(
						new TrafficRangeKey(key.treeNodeId, key.key),
						rangedTraffic = new TrafficRange(e.getCounter(), e.getAmount(), e.getMaxAmount()));
				}
				else if (e.getCounter() > rangedTraffic.counter)
				{
					// When the entry has local unsaved changes, only the event's delta is added to
					// keep them; otherwise the event's values replace the cached ones.
					if (rangedTrafficEntry.delta)
					{
						rangedTraffic.amount += e.getDelta();
						rangedTraffic.maxAmount = e.getMaxAmount();
					}
					else
					{
						rangedTraffic.counter = e.getCounter();
						rangedTraffic.amount  = e.getAmount();
						rangedTraffic.maxAmount = e.getMaxAmount();
					}
				}
			}
			finally
			{
				rangedTrafficEntry.unlock();
			}
		}
	}

	public PreparedStatement createUpdatePS(Connection con, int moduleId, Calendar time)
	{
		return null;
	}

	public void updateCache(ConnectionSet connectionSet, boolean canClear) throws BGException
	{
		// Clearing drops every contract entry, so the next add reloads each range from the table.
		if(canClear)
		{
			getLogger().info("Clear trafficRange cache");
			rangedTrafficMap.clear();
		}
		else
		{
			getLogger().info("Updating trafficRange cache");

			TrafficRangeDao rangeDao = getTrafficRangeDao(connectionSet);
			for(final Map.Entry<Integer, TrafficRangeEntry> e : rangedTrafficMap.entrySet())
			{
				final Integer contractId = e.getKey();
				final TrafficRangeEntry rangeEntry = e.getValue();

				// Each entry is locked while its ranges go to the DAO, so adds and events for that
				// contract wait until it is done.
				rangeEntry.lock();
				try
				{
					for(final Map.Entry<TrafficRangeKey, TrafficRange> ee : rangeEntry.map.entrySet())
					{
						final TrafficRangeKey key = ee.getKey();
						final TrafficRange range = ee.getValue();

						rangeDao.get(contractId, key, range);
					}
				}
				finally
				{
					rangeEntry.unlock();
				}
			}
			rangeDao.close();

			getLogger().info("TrafficRange cache updated");
		}
	}

	protected abstract TrafficRangeDao getTrafficRangeDao(ConnectionSet connectionSet) throws BGException;

	public Map<Integer, TrafficRangeEntry> rangedTrafficMap()
	{
		// Read-only view of the live map; the entries in it remain the same mutable objects used
		// by the cache.
		return Collections.unmodifiableMap(rangedTrafficMap);
	}
}
