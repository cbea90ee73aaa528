package ru.seltevo.bgbilling.kernel.contract.pattern.server.bean;

import java.util.Date;

/**
 * Номер договора, выданный при создании по шаблону, и время выдачи (для исключения повторной
 * выдачи номера одновременно создаваемым договорам).
 */
public class ContractCreateInfo
{
	public final String title;

	public final Date date;

	public ContractCreateInfo( String title )
	{
		this.title = title;
		this.date = new Date();
	}
}
