package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Set;

/**
 * Поиск по атрибуту-дому (код дома).
 */
public class FilterEntityAttrHouse
	extends FilterEntityAttr
{
	private int value;

	public FilterEntityAttrHouse()
	{
	}

	public FilterEntityAttrHouse( Set<Integer> entitySpecAttrIds, int value )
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
