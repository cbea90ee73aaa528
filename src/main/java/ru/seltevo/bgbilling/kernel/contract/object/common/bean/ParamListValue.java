package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Значение параметра объекта типа "список" (код значения в object_list_value).
 */
public class ParamListValue extends ParamValue
{
	private int value;

	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
	}
}
