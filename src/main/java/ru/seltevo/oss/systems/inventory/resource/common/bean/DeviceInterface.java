package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

/**
 * Интерфейс (порт) устройства.
 */
public class DeviceInterface
{
	private int deviceId;
	private int port;
	private String title;
	private int status;
	private int ipCategoryId;
	private String comment;
	private int subscriberId;
	private String subscriberTitle;
	private List<DeviceInterfaceIndex> indexList;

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
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@XmlAttribute
	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	@XmlAttribute
	public int getIpCategoryId()
	{
		return ipCategoryId;
	}

	public void setIpCategoryId( int ipCategoryId )
	{
		this.ipCategoryId = ipCategoryId;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@XmlAttribute
	public int getSubscriberId()
	{
		return subscriberId;
	}

	public void setSubscriberId( int subscriberId )
	{
		this.subscriberId = subscriberId;
	}

	@XmlAttribute
	public String getSubscriberTitle()
	{
		return subscriberTitle;
	}

	public void setSubscriberTitle( String subscriberTitle )
	{
		this.subscriberTitle = subscriberTitle;
	}

	@XmlElement
	public List<DeviceInterfaceIndex> getIndexList()
	{
		return indexList;
	}

	public void setIndexList( List<DeviceInterfaceIndex> indexList )
	{
		this.indexList = indexList;
	}
}
