package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

/**
 * Статус задания изменения лимита (код хранится в contract_limit_period.status).
 */
public enum ContractLimitAvtoStatus
{
	/** Все (фильтр). */
	ALL( "", "Все" ),
	/** Ожидает выполнения. */
	ON( "on", "Активно" ),
	/** Выполнено. */
	OFF( "off", "Выполнено" ),
	/** Отменено. */
	CANCEL( "cancel", "Отменено" );

	private final String code;
	private final String title;

	private ContractLimitAvtoStatus( String code, String title )
	{
		this.code = code;
		this.title = title;
	}

	public String getCode()
	{
		return code;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Статус по коду или null для неизвестного кода.
	 */
	public ContractLimitAvtoStatus getStatusByCode( String code )
	{
		for( ContractLimitAvtoStatus status : values() )
		{
			if( status.code.equals( code ) )
			{
				return status;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
