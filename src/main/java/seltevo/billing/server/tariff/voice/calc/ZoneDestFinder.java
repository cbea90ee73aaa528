/*
 * Builds and caches, per module, a finder that resolves a destination number: a code lookup
 * followed by a zone lookup in the zone map the request points to. getZoneFinder rebuilds a
 * module's finder when the database modification time of its zone_map table changes, and find runs
 * the two lookups in order on one request object.
 */
package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.server.tariff.voice.bean.ZoneMap;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItem;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;
import seltevo.billing.server.tariff.voice.bean.ZoneMapManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ZoneDestFinder {
	/**
	 * Module id to its last successfully built finder.
	 */
	private static Map<Integer, ZoneDestFinder> finderMap = Collections
			.synchronizedMap(new HashMap<>());

	// инстанцирует и кеширует объекты для дерева зон модуля
	public static synchronized ZoneDestFinder getZoneFinder(Connection con,
			int moduleId) {
		ZoneDestFinder result = finderMap.get(moduleId);

		Calendar dbModTime = ServerUtils.getLastModificationTime(con, "zone_map_"
				+ moduleId);
		// With no modification time the cached finder, or null, is returned unchanged; the method
		// is static synchronized, so two callers cannot rebuild at once.
		if (dbModTime != null
				&& (result == null || !result.getModTime().equals(dbModTime))) {
			try {
				// If the constructor throws, result still holds the previously cached finder, so
				// callers get the old tree or null instead of an exception.
				result = new ZoneDestFinder(con, moduleId, dbModTime);
				finderMap.put(moduleId, result);
			} catch (Exception ex) {
				BGLogger.error(ex);
			}
		}

		return result;
	}

	private Calendar modTime;
	private CodeFinder codeFinder;

	/**
	 * Zone map id to the ZoneFinder built from that map's items.
	 */
	private Map<Integer, ZoneFinder> mapFinders = new HashMap<Integer, ZoneFinder>();

	private ZoneDestFinder(Connection con, int mid, Calendar modTime)
			throws SQLException {
		this.modTime = modTime;

		codeFinder = new CodeFinder(con, mid);
		load(con, mid);
	}

	private void load(Connection con, int moduleId) throws SQLException {
		List<ZoneMap> mapList = new ZoneMapManager(con, moduleId)
				.getZoneMapList();
		ZoneMapItemManager itemManager = new ZoneMapItemManager(con, moduleId);
		for (ZoneMap zoneMap : mapList) {
			List<ZoneMapItem> itemList = itemManager
					.getItemList(zoneMap.getId());
			ZoneFinder finder = new ZoneFinder(itemList);
			mapFinders.put(zoneMap.getId(), finder);
		}
	}

	public Calendar getModTime() {
		return modTime;
	}

	public void find(ZoneDestFindRequest req) {
		// req.number must be non-null; numberLength is set before codeFinder reads the request.
		req.numberLength = req.number.length();
		codeFinder.find(req);

		// Looked up by req.mapId as it stands after codeFinder.find; with no finder for that id
		// the zone step is skipped.
		ZoneFinder finder = mapFinders.get(req.mapId);

		if (finder != null) {
			finder.find(req);
		}
	}
}
