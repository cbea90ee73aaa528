package seltevo.billing.server.admin.bgsecure.bean;

import java.util.HashMap;

/**
 * Скрытие пунктов меню: ключ - путь пункта меню (коды через точку, например "menu.item"),
 * значение - скрыт ли пункт.
 */
public class RestrictionMap
	extends HashMap<String, Boolean>
{
	private static final long serialVersionUID = 1L;
}
