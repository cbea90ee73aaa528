package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Индекс (ifIndex) интерфейса устройства, действующий в период времени.
 */
public class DeviceInterfaceIndex
	extends Id
{
	private int deviceId;
	private int port;
	private int index;
	private Date timeFrom;
	private Date timeTo;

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
}
