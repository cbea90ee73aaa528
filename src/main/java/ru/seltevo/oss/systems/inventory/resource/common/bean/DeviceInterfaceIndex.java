package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

/**
 * Индекс (ifIndex) интерфейса устройства, действующий в период.
 */
public class DeviceInterfaceIndex
{
	private int deviceId;
	private int port;
	private int index;
	private Date dateFrom;
	private Date dateTo;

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
	public int getPort()
	{
		return port;
	}

	public void setPort( int port )
	{
		this.port = port;
	}

	@XmlAttribute
	public int getIndex()
	{
		return index;
	}

	public void setIndex( int index )
	{
		this.index = index;
	}

	@XmlAttribute
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	@XmlAttribute
	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}
}
