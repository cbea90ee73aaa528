package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Все лицензии одного модуля.
 */
public final class ModuleFL
{
	private final List<FL> licenses = new ArrayList<FL>();

	public void addLicense( FL license )
	{
		licenses.add( license );
	}

	/**
	 * Количество договоров, разрешённое на текущую дату: сумма по действующим сегодня лицензиям.
	 */
	public int getCompetentContractCount()
	{
		LocalDate now = LocalDate.now();
		int result = 0;
		for( FL license : licenses )
		{
			if( license.isValid( now ) )
			{
				result += license.getContractCount();
			}
		}
		return result;
	}

	/**
	 * Дата, до которой действует лицензия: наибольшая дата окончания среди лицензий модуля
	 * (если лицензий нет - текущая дата).
	 */
	public LocalDate getAvailDate()
	{
		LocalDate result = null;
		for( FL license : licenses )
		{
			if( license.getToDate() != null && (result == null || license.getToDate().isAfter( result )) )
			{
				result = license.getToDate();
			}
		}
		return result != null ? result : LocalDate.now();
	}
}
