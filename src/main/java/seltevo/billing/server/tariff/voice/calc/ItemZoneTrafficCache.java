/*
 * Keeps per-item, per-zone integer traffic totals in memory: load sums round_session_time from the
 * month's session log, and addZoneTraffic adds live amounts on top. tryUpdate checks staleness
 * under the item's lock and calls load to rebuild from the database; getZoneTraffic reads a total
 * back under the same lock. Entries are created lazily with putIfAbsent and never removed, so an
 * item's object stays its lock for its lifetime.
 */
package seltevo.billing.server.tariff.voice.calc;

import java.io.Serializable;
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
 *  Кеш с суммой трафика по услугам
 */
public class ItemZoneTrafficCache extends BGLogger implements Serializable{
	/**
	 * Item id to zone totals; this is the map tryUpdate checks and getZoneTraffic reads.
	 */
	private final ConcurrentMap<Integer,ItemZoneTrafficCacheItem> dataMap = new ConcurrentHashMap<Integer,ItemZoneTrafficCacheItem>(200);
	private final ConcurrentMap<Integer,ItemZoneTrafficCacheItem> dataMapInput = new ConcurrentHashMap<Integer,ItemZoneTrafficCacheItem>(200);
	private final ConcurrentMap<Integer,ItemZoneTrafficCacheItem> dataMapOutput = new ConcurrentHashMap<Integer,ItemZoneTrafficCacheItem>(200);

	class TrafficAmount {
		int amount;
		public TrafficAmount(int amount) {
			this.amount = amount;
		}

	}

	class ItemZoneTrafficCacheItem {
		// время последней загрузки
		long loadTime;

		// значения
		final Map<Integer, TrafficAmount> zoneMap = new HashMap<>(4);

		/**
		 * Sums in int arithmetic, so a total past Integer.MAX_VALUE wraps to a negative value.
		 */
		public void add(Integer zoneId, int amount) {
			TrafficAmount trafficAmount = zoneMap.get(zoneId);
			if( trafficAmount == null ){
				zoneMap.put(zoneId, new TrafficAmount(amount));
			}else {
				trafficAmount.amount += amount;
			}
		}

		@Override
		public String toString() {
			// The detailed text is built only with debug logging on; otherwise the default Object
			// text is returned.
			if( getLogger().isDebugEnabled() ){
					StringBuilder  sb = new StringBuilder("loadTime"+loadTime);
					for (Integer key : zoneMap.keySet()) {
						sb.append(", "+key+"=>"+zoneMap.get(key).amount);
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
	 * Changes only the in-memory total; the next load replaces it with the database sum.
	 */
	public void addZoneTraffic(final Integer itemId, final Integer zoneId, final int amount, int type ){
		addZoneTraffic(dataMap,itemId,zoneId,amount);
	}

	private void addZoneTraffic(ConcurrentMap<Integer,ItemZoneTrafficCacheItem> map, final Integer itemId, final Integer zoneId, final int amount ){
		ItemZoneTrafficCacheItem itemMap = map.get(itemId);
		if( itemMap == null ){
			ItemZoneTrafficCacheItem newItemMap = new ItemZoneTrafficCacheItem();

			// On a creation race putIfAbsent hands back the stored item, and this thread's new
			// object is discarded.
			itemMap = map.putIfAbsent(itemId,newItemMap);
			if( itemMap == null ){
				itemMap = newItemMap;
			}
		}

		// The item's monitor guards its HashMap against concurrent adds, reads and reloads.
		synchronized( itemMap ){
			itemMap.add(zoneId,amount);
		}
	}

	public Integer getZoneTraffic(Integer itemId, Integer zoneId, int type){
		Integer result = null;
		result = getZoneTraffic(dataMap,itemId,zoneId);
		return result;
	}



	/**
	 * Null means the item or zone is unknown, not zero; the int is boxed on return, so later adds
	 * do not change the returned value.
	 */
	private Integer getZoneTraffic( ConcurrentMap<Integer,ItemZoneTrafficCacheItem> map, Integer itemId, Integer zoneId ){
		ItemZoneTrafficCacheItem itemMap = map.get(itemId);
		if(itemMap!=null){
			synchronized( itemMap ){
				TrafficAmount trafficAmount = itemMap.zoneMap.get(zoneId);
				if( trafficAmount == null ){
					return null;
				} else {
					return trafficAmount.amount;
				}
			}
		}else{
			return null;
		}
	}

	public void tryUpdate(Connection con, int moduleId, int itemId, Calendar time, long zoneTrafficCacheTime) {
		getLogger().debug("tryUpdateTrafficCache[itemId=>"+itemId+"]...");
		ItemZoneTrafficCacheItem itemMap = getItemMap(dataMap, itemId);
		synchronized(itemMap){
			// Example: window 300000, loadTime 1000, time 400000 gives 399000 > 300000, so the
			// totals reload; loadTime 0 always reloads.
			if( itemMap.loadTime==0 || time.getTimeInMillis() - itemMap.loadTime > zoneTrafficCacheTime ){
				if( getLogger().isDebugEnabled() ) {
					getLogger().debug("tryUpdateTrafficCache: time.getTimeInMillis()="+time.getTimeInMillis()+",itemMap.loadTime="+itemMap.loadTime+",zoneTrafficCacheTime="+zoneTrafficCacheTime);
				}

				load( con, moduleId, itemId, time );
			} else {
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(itemMap.loadTime);
				// A new month reloads even within the window, since totals belong to the month's
				// own table.
				if( TimeUtils.monthsDelta( time, calendar ) != 0  ) {
					getLogger().debug("TimeUtils.monthsDelta( time, calendar ) != 0");
					load( con, moduleId, itemId, time );
				} else {
					// Moving loadTime on every passed check makes the window count from the latest
					// call, not from the last database load.
					itemMap.loadTime = time.getTimeInMillis();
					getLogger().debug("ItemZoneTrafficCache:no need update");
				}
			}
		}
	}

	/**
	 * Returns the object stored in the map, so every caller locks and updates one shared instance
	 * per item.
	 */
	private ItemZoneTrafficCacheItem getItemMap( ConcurrentMap<Integer,ItemZoneTrafficCacheItem> map, int itemId) {
		ItemZoneTrafficCacheItem itemMap = map.get(itemId);
		if( itemMap == null ){
			ItemZoneTrafficCacheItem newItemMap = new ItemZoneTrafficCacheItem();

			itemMap = map.putIfAbsent(itemId,newItemMap);
			if( itemMap == null ){
				itemMap = newItemMap;
			}
		}
		return itemMap;
	}

	private void load( final Connection con, final int moduleId, final int loginId, final Calendar time) {
		getLogger().debug("ItemZoneTrafficCache:load...");
		long start = System.currentTimeMillis();
		try {
			// This is the same entry tryUpdate has locked, so the rebuild happens under that lock.
			ItemZoneTrafficCacheItem itemMap = getItemMap(dataMap, loginId);
			ItemZoneTrafficCacheItem itemMapInput = getItemMap(dataMapInput, loginId);
			ItemZoneTrafficCacheItem itemMapOutput = getItemMap(dataMapOutput, loginId);

			String tableName = ServerUtils.getModuleMonthTableName("log_session",time.getTime(), moduleId);

			// When the month table is absent, totals are reset for the new month.
			if( ServerUtils.tableExists(con, tableName)){
				String query = "SELECT zone, SUM(round_session_time), type FROM "+tableName+
						" WHERE lid=? GROUP BY zone, type";

				PreparedStatement ps = con.prepareStatement( query );
				ps.setInt(1, loginId);
				ResultSet rs = ps.executeQuery();

				// Clearing happens after the query succeeds, so a failed prepare or execute keeps
				// the previous totals.
				itemMap.clear();
				itemMapInput.clear();
				itemMapOutput.clear();

				// Rows come per zone and type; add merges them, e.g. zone 3 with 120 and 60
				// becomes 180.
				while( rs.next() ) {
					int zoneId = rs.getInt(1);
					// getInt returns 0 for a SQL NULL sum.
					int amount = rs.getInt(2);
					rs.getInt(3);

					itemMap.add(zoneId,amount);
				}

				rs.close();
				ps.close();

				// Updated only on success; after an exception the old loadTime stays, so a later
				// tryUpdate retries.
				itemMap.loadTime = time.getTimeInMillis();
				if( getLogger().isDebugEnabled() ) {
					getLogger().debug("ItemZoneTrafficCache:itemMap=>"+itemMap.toString());
					getLogger().debug("ItemZoneTrafficCache:itemMapInput=>"+itemMapInput.toString());
					getLogger().debug("ItemZoneTrafficCache:itemMapOutput=>"+itemMapOutput.toString());
					getLogger().debug("ItemZoneTrafficCache:load...Ok");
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
			getLogger().debug("ItemZoneTrafficCache:load...ERROR");
			logError( ex );
		}
	}
}
