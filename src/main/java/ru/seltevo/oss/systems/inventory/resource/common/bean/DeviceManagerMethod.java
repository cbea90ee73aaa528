package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Set;

import ru.seltevo.oss.systems.inventory.resource.common.DeviceManagerMethodType;

/**
 * Метод менеджера устройства, доступный как команда: имя метода, название и к чему применим.
 */
public class DeviceManagerMethod
{
	private String method;
	private String title;
	private Set<DeviceManagerMethodType> types;

	@XmlAttribute
	public String getMethod()
	{
		return method;
	}

	public void setMethod( String method )
	{
		this.method = method;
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

	@XmlElement
	public Set<DeviceManagerMethodType> getTypes()
	{
		return types;
	}

	public void setTypes( Set<DeviceManagerMethodType> types )
	{
		this.types = types;
	}
}
