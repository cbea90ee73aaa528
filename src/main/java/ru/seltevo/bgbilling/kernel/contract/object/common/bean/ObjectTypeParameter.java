package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * Параметр, привязанный к типу объекта.
 */
public class ObjectTypeParameter implements Serializable
{
	private int parameterId;

	private String parameterTitle;

	private String parameterTypeTitle;

	@XmlAttribute
	public int getParameterId()
	{
		return parameterId;
	}

	public void setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
	}

	@XmlAttribute
	public String getParameterTitle()
	{
		return parameterTitle;
	}

	public void setParameterTitle( String parameterTitle )
	{
		this.parameterTitle = parameterTitle;
	}

	@XmlAttribute
	public String getParameterTypeTitle()
	{
		return parameterTypeTitle;
	}

	public void setParameterTypeTitle( String parameterTypeTitle )
	{
		this.parameterTypeTitle = parameterTypeTitle;
	}
}
