package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Правила смены статуса договора абонентом (личный кабинет):
 * <ul>
 * <li>web.contract.status.change.list - статусы, между которыми абонент может переключаться
 * (по умолчанию 0,3);</li>
 * <li>web.contract.status.change.N.to - в какие статусы можно перейти из статуса N (по умолчанию
 * в любой из списка);</li>
 * <li>web.contract.status.change.N.days - через сколько дней от текущей даты можно установить
 * статус при текущем статусе N (по умолчанию web.contract.status.change.days, 0 - с сегодняшнего
 * дня).</li>
 * </ul>
 */
public class WebStatusChangeRules
{
	private static final String PREFIX = "web.contract.status.change.";

	private final Set<Integer> changeableStatusIds;

	private final Map<Integer, Set<Integer>> allowMap = new HashMap<>();

	private final Map<Integer, Integer> daysMap = new HashMap<>();

	private final int defaultDays;

	public WebStatusChangeRules( ParameterMap setup )
	{
		this.changeableStatusIds = Collections.unmodifiableSet( Utils.toIntegerSet( setup.get( PREFIX + "list", "0,3" ) ) );
		this.defaultDays = Utils.parseInt( setup.get( PREFIX + "days", "0" ), 0 );

		for( Integer status : changeableStatusIds )
		{
			String to = setup.get( PREFIX + status + ".to", null );
			if( to != null )
			{
				allowMap.put( status, Utils.toIntegerSet( to ) );
			}

			String days = setup.get( PREFIX + status + ".days", null );
			if( days != null )
			{
				daysMap.put( status, Utils.parseInt( days, defaultDays ) );
			}
		}
	}

	/**
	 * Статусы, доступные абоненту.
	 */
	public Set<Integer> getChangeableStatusIds()
	{
		return changeableStatusIds;
	}

	/**
	 * Можно ли абоненту сменить статус currentStatus на newStatus.
	 */
	public boolean isStatusChangeAllow( int currentStatus, int newStatus )
	{
		if( currentStatus == newStatus || !changeableStatusIds.contains( currentStatus ) || !changeableStatusIds.contains( newStatus ) )
		{
			return false;
		}

		Set<Integer> allowed = allowMap.get( currentStatus );
		return allowed == null || allowed.contains( newStatus );
	}

	/**
	 * Дата (начало дня), с которой абонент может установить новый статус при текущем статусе
	 * currentStatus.
	 */
	public Date getFromStatusChangeDate( int currentStatus )
	{
		Calendar calendar = TimeUtils.clear_HOUR_MIN_MIL_SEC( Calendar.getInstance() );
		calendar.add( Calendar.DAY_OF_YEAR, daysMap.getOrDefault( currentStatus, defaultDays ) );
		return calendar.getTime();
	}
}
