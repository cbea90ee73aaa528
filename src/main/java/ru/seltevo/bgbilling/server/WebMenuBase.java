/*
 * Builds a module's web menu from the "item" elements of its plugin extension registered under the
 * WebMenu interface name. Plugin setup keys "web.menuItem<id>" rename or hide items, and the
 * defaultVisible attribute decides when no key is set. The contract variant returns the same list
 * as the admin one, and subclasses can drop items by id with the disable helper.
 */
package ru.seltevo.bgbilling.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class WebMenuBase extends BGLogger implements WebMenu {

	@Override
	public final List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId) throws Exception {
		return getWebMenuItems(con, module, moduleId, false);
	}

	/**
	 * Setting all to true skips both the setup keys and defaultVisible, so every item is returned
	 * under its titleDefault.
	 */
	public List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId, boolean all) throws Exception {
		final List<MenuItem> list = new ArrayList<>();

		final Preferences pluginSetup = BGPluginManagerServer.getManager().getPlugin(module).getSetup();

		final BGPlugInElement extension = BGPluginManagerServer.getManager().getExtension(
				module, WebMenu.class.getName());

		// When the module has no such extension, the result is an empty list, not null.
		if (extension != null) {
			for (Element itemElement : XMLUtils.selectElements(extension.getElement(), "item")) {
				final int id = Utils.parseInt(itemElement.getAttribute("id"));
				String title = itemElement.getAttribute("titleDefault");

				if(!all){
					// For id 5, the value none hides the item and the value Orders becomes its
					// title. With no key, the item is hidden only when defaultVisible is exactly
					// "0".
					final String webMenuItemtitle = pluginSetup.get("web.menuItem" + id, null);
					if (webMenuItemtitle != null) {
						if ( "none".equals( webMenuItemtitle )) {
							continue;
						}
						title = webMenuItemtitle;
					} else {
						if ("0".equals( itemElement.getAttribute("defaultVisible") )) {
							continue;
						}
					}
				}

				list.add(new MenuItem()
					.setId(id)
					.setTitle(title)
					.setModule(module)
					.setModuleId(moduleId)
					.setAction(itemElement.getAttribute("action"))
					.setIcon(itemElement.getAttribute("icon"))
					.setCssClass(itemElement.getAttribute("cssClass"))
					.setDescription(itemElement.getAttribute("description"))
					);
			}
		}
		return list;
	}

	@Override
	public List<MenuItem> getContractWebMenuItems(Connection con, String module, int moduleId, int contractId)
			throws Exception {
		// contractId is not used, so a contract menu equals the setup-filtered admin menu.
		return getWebMenuItems(con, module, moduleId);
	}

	/**
	 * Returns a new list in the original order. A null list gives an empty list, and a null set
	 * keeps every item.
	 */
	protected List<MenuItem> disableContractWebMenuItems(List<MenuItem> list, Set<Integer> disableIds) {
		final List<MenuItem> menuItems = new ArrayList<>();
		if (list != null) {
			for (MenuItem menuItem : list) {
				if (disableIds != null && disableIds.contains(menuItem.getId())) {
					continue;
				}
				menuItems.add(menuItem);
			}
		}
		return menuItems;
	}

}
