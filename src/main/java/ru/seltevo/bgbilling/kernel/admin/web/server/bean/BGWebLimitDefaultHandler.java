package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.web.common.bean.BGWebLimitHandler;
import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Встроенный обработчик управления лимитом: временное снижение лимита абонентом на заданное
 * количество дней, не чаще заданного числа раз в месяц.
 */
public class BGWebLimitDefaultHandler
	implements BGWebLimitHandler
{
	@Override
	public List<BGHandlerParameter> getGeneralParameters()
	{
		List<BGHandlerParameter> result = new ArrayList<>();
		result.add( new BGHandlerParameter( "enable", "Разрешить управление лимитом (1 - да, 0 - нет)", "1" ) );
		result.add( new BGHandlerParameter( "days", "Срок действия изменения лимита, дней", "3" ) );
		result.add( new BGHandlerParameter( "count.per.month", "Количество изменений в месяц", "1" ) );
		return result;
	}

	@Override
	public List<BGHandlerParameter> getGroupParameters( String groupKey )
	{
		List<BGHandlerParameter> result = new ArrayList<>();
		result.add( new BGHandlerParameter( "contract.groups", "Группы договоров (коды через запятую)", "" ) );
		result.add( new BGHandlerParameter( "limit.max", "Наибольшее снижение лимита", "0" ) );
		result.add( new BGHandlerParameter( "days", "Срок действия изменения лимита, дней", "3" ) );
		return result;
	}
}
