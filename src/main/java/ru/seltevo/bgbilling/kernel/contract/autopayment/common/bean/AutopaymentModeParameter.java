package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

/**
 * Параметры режимов автоплатежа (ключи в данных режима) и их названия.
 */
public enum AutopaymentModeParameter
{
	WEEK_DAY( "autopayment.mode.week.day", "День недели" ),
	WEEK_SUM( "autopayment.mode.week.sum", "Сумма платежа" ),
	MONTH_DAY( "autopayment.mode.month.day", "День месяца" ),
	MONTH_SUM( "autopayment.mode.month.sum", "Сумма платежа" ),
	AUTO_DAY_SUM( "autopayment.mode.auto.day.sum", "Максимальная сумма в день" ),
	AUTO_WEEK_SUM( "autopayment.mode.auto.week.sum", "Максимальная сумма в неделю" ),
	AUTO_MONTH_SUM( "autopayment.mode.auto.month.sum", "Максимальная сумма в месяц" );

	private final String key;
	private final String title;

	private AutopaymentModeParameter( String key, String title )
	{
		this.key = key;
		this.title = title;
	}

	public String getKey()
	{
		return key;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Параметр по ключу или null.
	 */
	public static AutopaymentModeParameter getAutopaymentModeParameterByKey( String key )
	{
		for( AutopaymentModeParameter parameter : values() )
		{
			if( parameter.key.equals( key ) )
			{
				return parameter;
			}
		}
		return null;
	}
}
