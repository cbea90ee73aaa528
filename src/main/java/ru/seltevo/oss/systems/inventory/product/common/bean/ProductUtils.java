package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Calendar;
import java.util.Date;

/**
 * Расчёт границ сервиса продукта: пересечение периода продукта (время, конец включительно до
 * миллисекунды) с периодом привязки сервиса (даты, включительно). null - граница не задана.
 */
public class ProductUtils
{
	/**
	 * Начало сервиса: позднее из начала продукта и начала дня dateFrom привязки.
	 */
	public static Date timeFrom( Date productTimeFrom, Date linkDateFrom, Calendar calendar )
	{
		if( linkDateFrom == null )
		{
			return productTimeFrom;
		}

		calendar.setTime( linkDateFrom );
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		Date linkTimeFrom = calendar.getTime();

		if( productTimeFrom == null || productTimeFrom.before( linkTimeFrom ) )
		{
			return linkTimeFrom;
		}
		return productTimeFrom;
	}

	/**
	 * Окончание сервиса: раннее из окончания продукта и конца дня dateTo привязки.
	 */
	public static Date timeTo( Date productTimeTo, Date linkDateTo, Calendar calendar )
	{
		if( linkDateTo == null )
		{
			return productTimeTo;
		}

		calendar.setTime( linkDateTo );
		calendar.set( Calendar.HOUR_OF_DAY, 23 );
		calendar.set( Calendar.MINUTE, 59 );
		calendar.set( Calendar.SECOND, 59 );
		calendar.set( Calendar.MILLISECOND, 999 );
		Date linkTimeTo = calendar.getTime();

		if( productTimeTo == null || productTimeTo.after( linkTimeTo ) )
		{
			return linkTimeTo;
		}
		return productTimeTo;
	}
}
