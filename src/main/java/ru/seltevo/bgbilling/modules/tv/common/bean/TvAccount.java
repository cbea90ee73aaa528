package ru.seltevo.bgbilling.modules.tv.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Аккаунт модуля ТВ: принадлежит договору и обслуживается устройством (платформой ТВ).
 */
@XmlRootElement
public class TvAccount
{
	private int id;
	private int contractId;
	private int deviceId;
	private String title;

	@XmlAttribute
	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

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
	public int getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId( int deviceId )
	{
		this.deviceId = deviceId;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
