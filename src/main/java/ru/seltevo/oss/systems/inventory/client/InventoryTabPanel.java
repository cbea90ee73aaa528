package ru.seltevo.oss.systems.inventory.client;

import ru.seltevo.bgbilling.client.common.BGServiceConfig;
import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * Вкладка каталога и инвентаря ядра (пункт меню): спецификации продуктов и услуг, режимы активации,
 * наборы атрибутов сущностей, домены. Вкладки заданы в ресурсах setup этого пакета.
 */
public class InventoryTabPanel
	extends BGServiceConfig
{
	public static final String TAB_ID = "inventory";

	public InventoryTabPanel()
	{
		initPanel( "module", new ClientContext( "kernel", 0, -1, -1, getClass().getPackage() ), TAB_ID, true );
		setData();
	}
}
