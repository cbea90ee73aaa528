package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение списка параметра объекта (таблица object_list_value).
 */
public class ListValue extends IdTitle implements Serializable
{
	private int paramId;

 	public ListValue()
 	{
 	}

 	public ListValue( int id, String title )
 	{
 		super( id, title );
 	}

	@XmlAttribute
	public int getParamId()
	{
		return paramId;
	}

	public ListValue setParamId( int paramId )
	{
		this.paramId = paramId;
		return this;
	}
}
