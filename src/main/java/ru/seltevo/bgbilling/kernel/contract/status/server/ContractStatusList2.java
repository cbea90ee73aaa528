package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.TimeUtils;

/**
 * Неизменяемый список периодов статусов договора в кеше договора; изменения возвращают новый
 * список.
 */
public class ContractStatusList2
	extends ContractStatusList
{
	/**
	 * @param statusList записи статусов договора
	 * @param utilCalendar календарь для перевода дат в миллисекунды (начало и конец дня)
	 */
	public ContractStatusList2( final List<ContractStatus> statusList, final Calendar utilCalendar )
	{
		super( toItems( statusList, utilCalendar ) );
	}

	private ContractStatusList2( final StatusItem[] entries )
	{
		super( entries );
	}

	private static List<StatusItem> toItems( final List<ContractStatus> statusList, final Calendar utilCalendar )
	{
		List<StatusItem> result = new ArrayList<>( statusList.size() );
		for( ContractStatus status : statusList )
		{
			result.add( new StatusItem( status.getId(), TimeUtils.convertDateToMillisFrom( utilCalendar, status.getDateFrom() ),
										TimeUtils.convertDateToMillisTo( utilCalendar, status.getDateTo() ), status.getStatus() ) );
		}
		result.sort( Comparator.comparingLong( item -> item.timeFrom ) );
		return result;
	}

	/**
	 * Список с добавленной или заменённой записью статуса id.
	 */
	public ContractStatusList2 update( final int id, final long timeFrom, final long timeTo, final int status )
	{
		StatusItem item = new StatusItem( id, timeFrom, timeTo, status );
		// запись с новыми границами должна встать на своё место по началу периода
		return new ContractStatusList2( new ContractStatusList2( super.remove( item ) ).add( item ) );
	}

	/**
	 * Список без записи статуса id.
	 */
	public ContractStatusList2 remove( final int id, final long timeFrom, final long timeTo, final int status )
	{
		return new ContractStatusList2( super.remove( new StatusItem( id, timeFrom, timeTo, status ) ) );
	}
}
