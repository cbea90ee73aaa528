package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Set;

/**
 * Поиск по атрибуту-флагу.
 */
public class FilterEntityAttrBoolean
	extends FilterEntityAttr
{
	private boolean value;

	public FilterEntityAttrBoolean()
	{
	}

	public FilterEntityAttrBoolean( Set<Integer> entitySpecAttrIds, boolean value )
	{
		super( entitySpecAttrIds );
		this.value = value;
	}

	@XmlAttribute
	public boolean getValue()
	{
		return value;
	}

	public void setValue( boolean value )
	{
		this.value = value;
	}
}
