package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Set;

/**
 * Способ поиска договоров по значению (заголовок, код, параметр, логин, телефон ...).
 */
public interface SearchContractModule
{
	/**
	 * Имя способа поиска (значение параметра N.type).
	 */
	public String getName();

	/**
	 * Коды договоров, найденных по значению value.
	 *
	 * @param con соединение
	 * @param search критерий поиска (модуль, параметр, режим сравнения)
	 * @param value значение для поиска (после замены по шаблонам)
	 * @param date дата поиска
	 * @param report отчёт о поиске (может быть null)
	 */
	public Set<Integer> find( Connection con, SearchContract search, String value, Calendar date, StringBuilder report )
		throws Exception;
}
