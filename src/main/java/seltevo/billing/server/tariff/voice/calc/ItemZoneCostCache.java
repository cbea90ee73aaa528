/*
 * Keeps running per-item, per-zone cost totals in memory, seeded from the month's session log
 * table and then grown by addZoneCost. tryUpdate decides whether an item's totals are stale, and
 * if so load rebuilds them from a SUM over that month's table; getZoneCost reads them back. Each
 * item's entry is created lazily through putIfAbsent and is the lock for every read, add and
 * reload of that item, since its inner HashMap is not thread-safe.
 */
package seltevo.billing.server.tariff.voice.calc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 *  Кеш с суммой стоимости трафика по услугам
 */
public class ItemZoneCostCache extends BGLogger implements Serializable{
	/**
	 * Item id to that item's zone totals; this is the map getZoneCost reads and tryUpdate checks.
	 */
	private final ConcurrentMap<Integer,ItemZoneCostCacheItem> dataMap = new ConcurrentHashMap<Integer,ItemZoneCostCacheItem>(200);
	private final ConcurrentMap<Integer,ItemZoneCostCacheItem> dataMapInput = new ConcurrentHashMap<Integer,ItemZoneCostCacheItem>(200);
	private final ConcurrentMap<Integer,ItemZoneCostCacheItem> dataMapOutput = new ConcurrentHashMap<Integer,ItemZoneCostCacheItem>(200);

	class CostAmount {
		BigDecimal amount;
		public CostAmount(BigDecimal amount) {
			this.amount = amount;
		}
	}

	class ItemZoneCostCacheItem {
		// время последней загрузки
		long loadTime;

		// значения
		final Map<Integer,CostAmount> zoneMap = new HashMap<Integer,CostAmount>(4);

		/**
		 * Merges an amount into the zone's total: the first amount creates the holder, later ones
		 * replace it with the BigDecimal sum. Callers hold this item's monitor while calling it.
		 */
		public void add(Integer zoneId, BigDecimal amount) {
			CostAmount costAmount = zoneMap.get(zoneId);
			if( costAmount == null ){
				zoneMap.put(zoneId, new CostAmount(amount));
			} else {
				costAmount.amount = costAmount.amount.add(amount);
			}
		}

		@Override
		public String toString() {
			// Per-zone text is built only when debug logging is on; otherwise the default Object
			// text is returned.
			if( getLogger().isDebugEnabled() ){
					StringBuilder  sb = new StringBuilder("loadTime"+loadTime);
					for (Integer key : zoneMap.keySet()) {
						sb.append(", "+key+"=>"+zoneMap.get(key).amount.toString());
					}
					return sb.toString();
			} else {
				return super.toString();
			}
		}

		public void clear() {
			zoneMap.clear();
		}
	}

	/**
	 * Only the in-memory total changes, with no database write, so the amount counts until the
	 * next load replaces the totals with the log table's sums.
	 */
	public void addZoneCost(final Integer itemId, final Integer zoneId,
			final BigDecimal amount, int type ){
		addZoneCost(dataMap,itemId,zoneId,amount);
	}

	private void addZoneCost(ConcurrentMap<Integer,ItemZoneCostCacheItem> map, final Integer itemId, final Integer zoneId, final BigDecimal amount ){
		ItemZoneCostCacheItem itemMap = map.get(itemId);
		if( itemMap == null ){
			ItemZoneCostCacheItem newItemMap = new ItemZoneCostCacheItem();

			// If two threads race to create the entry, putIfAbsent returns the winner's item and
			// the loser's new object is dropped, so both add to the same item.
			itemMap = map.putIfAbsent(itemId,newItemMap);
			if( itemMap == null ){
				itemMap = newItemMap;
			}
		}

		// Locking the item keeps concurrent adds and reloads of one item from corrupting its
		// HashMap or losing a sum.
		synchronized( itemMap ){
			itemMap.add(zoneId,amount);
		}
	}

	public BigDecimal getZoneCost(Integer itemId, Integer zoneId, int type){
		BigDecimal result = null;
		result = getZoneCost(dataMap,itemId,zoneId);

		return result;
	}

	/**
	 * Returns null both for an item never seen and for a zone with no amount, so null means
	 * unknown rather than zero. BigDecimal is immutable and add stores a new reference, so a
	 * returned value does not change later.
	 */
	private BigDecimal getZoneCost(ConcurrentMap<Integer,ItemZoneCostCacheItem> map, Integer itemId, Integer zoneId ){
		ItemZoneCostCacheItem itemMap = map.get(itemId);
		if(itemMap!=null){
			synchronized( itemMap ){
				CostAmount costAmount = itemMap.zoneMap.get(zoneId);
				if( costAmount == null ){
					return null;
				} else {
					return costAmount.amount;
				}
			}
		}else{
			return null;
		}
	}

	public void tryUpdate(Connection con, int moduleId, int itemId, Calendar time, long zoneTrafficCacheTime) {
		getLogger().debug("ItemZoneCostCache: tryUpdate[itemId => {}]...", itemId);
		ItemZoneCostCacheItem itemMap = getItemMap(dataMap, itemId);
		synchronized(itemMap){
			// Reloads when the item has never loaded (loadTime 0, the default for a new entry) or
			// when more than zoneTrafficCacheTime ms separate time from the last load or check.
			if( itemMap.loadTime == 0 || time.getTimeInMillis() - itemMap.loadTime > zoneTrafficCacheTime ){
				if( getLogger().isDebugEnabled() ) {
					getLogger().debug("tryUpdateTrafficCache: time.getTimeInMillis()="+time.getTimeInMillis()+", itemMap.loadTime="+itemMap.loadTime+", zoneTrafficCacheTime="+zoneTrafficCacheTime);
				}

				load( con, moduleId, itemId, time );
			} else {
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(itemMap.loadTime);
				// Even inside the window, a change of month forces a reload, because totals come
				// from that month's own table.
				if( TimeUtils.monthsDelta( time, calendar ) != 0  ) {
					getLogger().debug("TimeUtils.monthsDelta( time, calendar ) != 0");
					load( con, moduleId, itemId, time );
				} else {
					// A passed check moves loadTime forward, so the window counts from the latest
					// call: with a window of 60000 and a load at 1000, checks at 50000 and 100000
					// never reload by age, since no gap exceeds 60000.
					itemMap.loadTime = time.getTimeInMillis();
					getLogger().debug("ItemZoneCostCache:no need update");
				}
			}
		}
	}

	/**
	 * The returned item is the one stored in the map, so tryUpdate and load lock and change the
	 * same object.
	 */
	private ItemZoneCostCacheItem getItemMap( ConcurrentMap<Integer,ItemZoneCostCacheItem> map, int itemId) {
		ItemZoneCostCacheItem itemMap = map.get(itemId);
		if( itemMap == null ){
			ItemZoneCostCacheItem newItemMap = new ItemZoneCostCacheItem();

			itemMap = map.putIfAbsent(itemId,newItemMap);
			if( itemMap == null ){
				itemMap = newItemMap;
			}
		}
		return itemMap;
	}

	private void load( final Connection con, final int moduleId, final int loginId, final Calendar time) {
		getLogger().debug("ItemZoneCostCache:load...");
		long start = System.currentTimeMillis();
		try {
			// getItemMap finds the entry tryUpdate already locked, so this rebuild runs under that
			// lock.
			ItemZoneCostCacheItem itemMap = getItemMap(dataMap, loginId);
			ItemZoneCostCacheItem itemMapInput = getItemMap(dataMapInput, loginId);
			ItemZoneCostCacheItem itemMapOutput = getItemMap(dataMapOutput, loginId);

			String tableName = ServerUtils.getModuleMonthTableName("log_session", time.getTime(), moduleId);

			// If the month table does not exist, the month has no sessions yet, so the maps are
			// emptied and loadTime moves to time.
			if( ServerUtils.tableExists(con, tableName)){
				String query = "SELECT zone, SUM(fake_cost), type FROM "+tableName+
						" WHERE lid=? GROUP BY zone, type";

				PreparedStatement ps = con.prepareStatement( query );
				ps.setInt(1, loginId);
				ResultSet rs = ps.executeQuery();

				// Cleared only after the query has run, so a failing prepare or execute leaves the
				// old totals in place.
				itemMap.clear();
				itemMapInput.clear();
				itemMapOutput.clear();

				// The query gives one row per zone and type; add folds rows of one zone together,
				// e.g. zone 5 with rows 10.50 and 2.00 becomes 12.50.
				while( rs.next() ) {
					int zoneId = rs.getInt(1);
					BigDecimal amount = rs.getBigDecimal(2);
					rs.getInt(3);

					itemMap.add(zoneId,amount);
				}

				rs.close();
				ps.close();

				// Set only after all rows are read; on an exception loadTime keeps its old value,
				// so the item still tests as stale and a later tryUpdate retries the load.
				itemMap.loadTime = time.getTimeInMillis();
				if( getLogger().isDebugEnabled() ) {
					getLogger().debug("ItemZoneCostCache:itemMap=>"+itemMap.toString());
					getLogger().debug("ItemZoneCostCache:itemMapInput=>"+itemMapInput.toString());
					getLogger().debug("ItemZoneCostCache:itemMapOutput=>"+itemMapOutput.toString());
					getLogger().debug("ItemZoneCostCache:load...Ok");
				}
			} else {
				itemMap.clear();
				itemMapInput.clear();
				itemMapOutput.clear();
				itemMap.loadTime = time.getTimeInMillis();
			}

			long duration = System.currentTimeMillis() - start;
			getLogger().debug("ItemZoneTrafficCache:load... "+duration+" ms");
		} catch ( Exception ex ) {
			getLogger().debug("ItemZoneCostCache:load...ERROR");
			logError( ex );
		}
	}
}
