package seltevo.billing.server.tariff.voice.action.base;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.tariff.voice.bean.TableManager;

/**
 * Базовый класс операций справочников тарификации телефонии (зоны, географические коды, карты
 * зон). The zone tables of a module are created (if missing) when its screens first touch them
 * after the server start.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	private static final Set<Integer> zoneTablesChecked = ConcurrentHashMap.newKeySet();

	@Override
	public void init(Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws SQLException
	{
		super.init(setup, rootNode, request, response, servletContext);
		if (mid > 0 && zoneTablesChecked.add(mid)) new TableManager(con, mid).createZoneTables();
	}
}
