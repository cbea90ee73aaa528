package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Запрос смены тарифа договора (например, абонентом).
 */
public class ContractTariffChangeData implements Serializable
{
	private int fromContractTariffId;

	private int toTariffPlanId;

	private int tariffGroupId;

	private Date fromDate;

	private String comment;

	public int getFromContractTariffId()
	{
		return fromContractTariffId;
	}

	public void setFromContractTariffId( int fromContractTariffId )
	{
		this.fromContractTariffId = fromContractTariffId;
	}

	public int getToTariffPlanId()
	{
		return toTariffPlanId;
	}

	public void setToTariffPlanId( int toTariffPlanId )
	{
		this.toTariffPlanId = toTariffPlanId;
	}

	public int getTariffGroupId()
	{
		return tariffGroupId;
	}

	public void setTariffGroupId( int tariffGroupId )
	{
		this.tariffGroupId = tariffGroupId;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public void setFromDate( Date fromDate )
	{
		this.fromDate = fromDate;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
