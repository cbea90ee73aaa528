package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Set;

/**
 * Поиск по атрибуту-ссылке на договор (код договора).
 */
public class FilterEntityAttrContract
	extends FilterEntityAttr
{
	private int value;

	public FilterEntityAttrContract()
	{
	}

	public FilterEntityAttrContract( Set<Integer> entitySpecAttrIds, int value )
	{
		super( entitySpecAttrIds );
		this.value = value;
	}

	@XmlAttribute
	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
	}
}
