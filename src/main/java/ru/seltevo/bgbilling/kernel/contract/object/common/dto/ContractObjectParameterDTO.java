package ru.seltevo.bgbilling.kernel.contract.object.common.dto;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * Параметр объекта договора с его значением для таблицы параметров.
 */
public class ContractObjectParameterDTO implements Serializable
{
	private int id;

	private int typeId;

	private String title;

	private String historyIcon;

	private String value;

 	public ContractObjectParameterDTO()
 	{
 	}

 	public ContractObjectParameterDTO( int id, int typeId, String title, String historyIcon, String value )
 	{
 		this.id = id;
 		this.typeId = typeId;
 		this.title = title;
 		this.historyIcon = historyIcon;
 		this.value = value;
 	}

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
	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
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
	public String getHistoryIcon()
	{
		return historyIcon;
	}

	public void setHistoryIcon( String historyIcon )
	{
		this.historyIcon = historyIcon;
	}

	@XmlAttribute
	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
