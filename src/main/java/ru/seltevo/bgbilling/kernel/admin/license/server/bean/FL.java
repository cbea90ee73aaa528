package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.time.LocalDate;

/**
 * Одна лицензия на модуль: последняя дата действия и разрешённое количество договоров.
 */
public final class FL
{
	private final LocalDate toDate;
	private final int contractCount;

	public FL( LocalDate toDate, int contractCount )
	{
		this.toDate = toDate;
		this.contractCount = contractCount;
	}

	public LocalDate getToDate()
	{
		return toDate;
	}

	public int getContractCount()
	{
		return contractCount;
	}

	/**
	 * Действует ли лицензия в указанный день (включая последний).
	 */
	public boolean isValid( LocalDate date )
	{
		return toDate != null && !toDate.isBefore( date );
	}
}
