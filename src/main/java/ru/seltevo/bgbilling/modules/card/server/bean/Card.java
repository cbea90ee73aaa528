package ru.seltevo.bgbilling.modules.card.server.bean;

import java.util.Date;

import ru.seltevo.common.TimeUtils;

/**
 * Карта предоплаты (строка card_data_&lt;mid&gt;).
 * Статус: 0 - заблокирована, 1 - свободна, 2 - активирована на договор, 3 - зачислена на баланс.
 * Тип: 0 - пополнение баланса, 1 - карта доступа (логин договора).
 */
public class Card
{
	private int id;
	private long cardCode;
	private String cardPinCode;
	private int seriesId;
	private int status;
	private int type;
	private int contractId;
	private int patternId;
	private int serviceActivateId;
	private Date date1;
	private Date date2;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public long getCardCode()
	{
		return cardCode;
	}

	public void setCardCode( long cardCode )
	{
		this.cardCode = cardCode;
	}

	public String getCardPinCode()
	{
		return cardPinCode;
	}

	public void setCardPinCode( String cardPinCode )
	{
		this.cardPinCode = cardPinCode;
	}

	public int getSeriesId()
	{
		return seriesId;
	}

	public void setSeriesId( int seriesId )
	{
		this.seriesId = seriesId;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getPatternId()
	{
		return patternId;
	}

	public void setPatternId( int patternId )
	{
		this.patternId = patternId;
	}

	public int getServiceActivateId()
	{
		return serviceActivateId;
	}

	public void setServiceActivateId( int serviceActivateId )
	{
		this.serviceActivateId = serviceActivateId;
	}

	public Date getDate1()
	{
		return date1;
	}

	public void setDate1( Date date1 )
	{
		this.date1 = date1;
	}

	public Date getDate2()
	{
		return date2;
	}

	public void setDate2( Date date2 )
	{
		this.date2 = date2;
	}

	/**
	 * Карта действует на дату (период без границ не ограничен).
	 */
	public boolean checkPeriod( Date date )
	{
		return TimeUtils.dateInRange( date, date1, date2 );
	}
}
