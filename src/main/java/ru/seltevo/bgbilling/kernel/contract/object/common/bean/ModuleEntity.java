package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * Сущность модуля, привязанная к объекту договора (например, логин): название, данные, период, комментарий.
 */
public class ModuleEntity implements Serializable
{
	private String name;

	private String data;

	private String period;

	private String comment;

	@XmlAttribute
	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	@XmlAttribute
	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}

	@XmlAttribute
	public String getPeriod()
	{
		return period;
	}

	public void setPeriod( String period )
	{
		this.period = period;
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
}
