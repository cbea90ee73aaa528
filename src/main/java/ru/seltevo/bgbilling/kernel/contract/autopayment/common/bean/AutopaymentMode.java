package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

/**
 * Режим автоплатежа.
 */
public enum AutopaymentMode
{
	OFF( 0, "Отключен" ),
	WEEK( 1, "Еженедельный" ),
	MONTH( 2, "Ежемесячный" ),
	AUTO( 3, "Автоматический" );

	private final int code;
	private final String title;

	private AutopaymentMode( int code, String title )
	{
		this.code = code;
		this.title = title;
	}

	public int getCode()
	{
		return code;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Режим по коду; неизвестный код - OFF.
	 */
	public static AutopaymentMode getAutopaymentModeByCode( int code )
	{
		for( AutopaymentMode mode : values() )
		{
			if( mode.code == code )
			{
				return mode;
			}
		}
		return OFF;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
