package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Строка таблицы банковских реквизитов контрагента: идентификатор записи, БИК, банк, расчётный и корреспондентский счета.
 */
public class ParamBankData
{
	private String uuid;

	private String bik;

	private String name;

	private String accountR;

	private String accountC;

 	public ParamBankData()
 	{
 	}

 	public ParamBankData( String uuid, String bik, String name, String accountR, String accountC )
 	{
 		this.uuid = uuid;
 		this.bik = bik;
 		this.name = name;
 		this.accountR = accountR;
 		this.accountC = accountC;
 	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid( String uuid )
	{
		this.uuid = uuid;
	}

	public String getBik()
	{
		return bik;
	}

	public void setBik( String bik )
	{
		this.bik = bik;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getAccountR()
	{
		return accountR;
	}

	public void setAccountR( String accountR )
	{
		this.accountR = accountR;
	}

	public String getAccountC()
	{
		return accountC;
	}

	public void setAccountC( String accountC )
	{
		this.accountC = accountC;
	}
}
