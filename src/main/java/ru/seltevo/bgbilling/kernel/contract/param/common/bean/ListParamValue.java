package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.io.Serializable;

/**
 * Значение параметра-списка договора: код значения, его название и произвольное значение.
 */
public class ListParamValue implements Serializable
{
	private int id;

	private String value;

	private String customValue;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public String getCustomValue()
	{
		return customValue;
	}

	public void setCustomValue( String customValue )
	{
		this.customValue = customValue;
	}
}
