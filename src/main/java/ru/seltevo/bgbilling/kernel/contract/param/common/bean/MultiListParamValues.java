package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.util.ArrayList;
import java.util.StringJoiner;

import ru.seltevo.common.Utils;

/**
 * Значения параметра договора типа "мультисписок": выбранные значения списка (код и название) и
 * произвольные значения (с кодом 0).
 */
public class MultiListParamValues
	extends ArrayList<ListParamValue>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Коды выбранных значений через ";" (например "1;5;"), без произвольных значений.
	 */
	public String getIdValue()
	{
		StringBuilder result = new StringBuilder();
		for( ListParamValue value : this )
		{
			if( value.getId() != 0 )
			{
				result.append( value.getId() ).append( ';' );
			}
		}
		return result.toString();
	}

	/**
	 * Произвольные значения через ", ".
	 */
	public String getCustomValue()
	{
		StringJoiner result = new StringJoiner( ", " );
		for( ListParamValue value : this )
		{
			if( Utils.notBlankString( value.getCustomValue() ) )
			{
				result.add( value.getCustomValue() );
			}
		}
		return result.toString();
	}

	/**
	 * Текстовое значение параметра: названия выбранных значений и произвольные значения через ", ".
	 */
	public String toStringValue()
	{
		StringJoiner result = new StringJoiner( ", " );
		for( ListParamValue value : this )
		{
			if( Utils.notBlankString( value.getCustomValue() ) )
			{
				result.add( value.getCustomValue() );
			}
			else if( Utils.notBlankString( value.getValue() ) )
			{
				result.add( value.getValue() );
			}
		}
		return result.toString();
	}

	/**
	 * Добавить выбранные значения по кодам, разделённым ";" или ",".
	 */
	public void parseValue( String idValue )
	{
		if( idValue == null )
		{
			return;
		}
		for( String token : idValue.split( "[;,]" ) )
		{
			int id = Utils.parseInt( token.trim(), 0 );
			if( id > 0 )
			{
				ListParamValue value = new ListParamValue();
				value.setId( id );
				add( value );
			}
		}
	}

	/**
	 * Добавить произвольное значение (с кодом 0).
	 */
	public void parseCustomValue( String customValue )
	{
		if( Utils.isBlankString( customValue ) )
		{
			return;
		}
		ListParamValue value = new ListParamValue();
		value.setId( 0 );
		value.setCustomValue( customValue.trim() );
		add( value );
	}
}
