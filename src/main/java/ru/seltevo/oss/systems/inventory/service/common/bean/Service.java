package ru.seltevo.oss.systems.inventory.service.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Сервис договора, созданный продуктом по привязке спецификации сервиса, с периодом действия.
 */
public class Service
	extends Id
{
	private int contractId;
	private int accountId;
	private int productId;
	private int serviceSpecId;
	private Date timeFrom;
	private Date timeTo;
	private short deviceState;

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	@XmlAttribute
	public int getAccountId()
	{
		return accountId;
	}

	public void setAccountId( int accountId )
	{
		this.accountId = accountId;
	}

	@XmlAttribute
	public int getProductId()
	{
		return productId;
	}

	public void setProductId( int productId )
	{
		this.productId = productId;
	}

	@XmlAttribute
	public int getServiceSpecId()
	{
		return serviceSpecId;
	}

	public void setServiceSpecId( int serviceSpecId )
	{
		this.serviceSpecId = serviceSpecId;
	}

	@XmlAttribute
	public Date getTimeFrom()
	{
		return timeFrom;
	}

	public void setTimeFrom( Date timeFrom )
	{
		this.timeFrom = timeFrom;
	}

	@XmlAttribute
	public Date getTimeTo()
	{
		return timeTo;
	}

	public void setTimeTo( Date timeTo )
	{
		this.timeTo = timeTo;
	}

	@XmlAttribute
	public short getDeviceState()
	{
		return deviceState;
	}

	public void setDeviceState( short deviceState )
	{
		this.deviceState = deviceState;
	}
}
