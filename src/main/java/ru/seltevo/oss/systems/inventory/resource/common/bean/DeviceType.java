package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип устройства: класс менеджера устройства, набор атрибутов устройств этого типа и признак типа-источника.
 */
public class DeviceType
	extends IdTitle
{
	private String deviceManagerClass;
	private int deviceEntitySpecId;
	private boolean source;

	@XmlAttribute
	public String getDeviceManagerClass()
	{
		return deviceManagerClass;
	}

	public void setDeviceManagerClass( String deviceManagerClass )
	{
		this.deviceManagerClass = deviceManagerClass;
	}

	@XmlAttribute
	public int getDeviceEntitySpecId()
	{
		return deviceEntitySpecId;
	}

	public void setDeviceEntitySpecId( int deviceEntitySpecId )
	{
		this.deviceEntitySpecId = deviceEntitySpecId;
	}

	@XmlAttribute
	public boolean isSource()
	{
		return source;
	}

	public void setSource( boolean source )
	{
		this.source = source;
	}
}
