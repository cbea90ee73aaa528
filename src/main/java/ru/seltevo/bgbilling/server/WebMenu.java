package ru.seltevo.bgbilling.server;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;

/**
 * Source of web menu items for a module: one list for administrators, one in the context of a
 * contract.
 */
public interface WebMenu {

	/**
	 * Получение списка элементов меню (для администратора)
	 */
	public List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId) throws Exception;

	/**
	 * Получение списка элементов меню в контексте договора (для пользователя)
	 */
	public List<MenuItem> getContractWebMenuItems(Connection con, String module, int moduleId, int contractId)
			throws Exception;
}
