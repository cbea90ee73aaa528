package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

/**
 * Пустой поиск: ничего не находит (режим 0 или неизвестный способ поиска).
 */
public class SearchContractModuleEmpty
	implements SearchContractModule
{
	@Override
	public String getName()
	{
		return "empty";
	}

	@Override
	public Set<Integer> find( Connection con, SearchContract search, String value, Calendar date, StringBuilder report )
	{
		return Collections.emptySet();
	}
}
