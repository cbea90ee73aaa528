package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Set;

/**
 * Поиск по атрибуту-списку: один атрибут и набор допустимых кодов элементов списка. В запросе
 * коды элементов сравниваются со столбцом значения (getEntitySpecAttrIds), а код атрибута - со
 * столбцом типа (getValue).
 */
public class FilterEntityAttrList
	extends FilterEntityAttr
{
	private int entitySpecAttrId;

	public FilterEntityAttrList()
	{
	}

	public FilterEntityAttrList( int entitySpecAttrId, Set<Integer> valueIds )
	{
		super( valueIds );
		this.entitySpecAttrId = entitySpecAttrId;
	}

	@XmlAttribute
	public int getEntitySpecAttrId()
	{
		return entitySpecAttrId;
	}

	public void setEntitySpecAttrId( int entitySpecAttrId )
	{
		this.entitySpecAttrId = entitySpecAttrId;
	}

	@XmlTransient
	public Set<Integer> getValueIds()
	{
		return getEntitySpecAttrIds();
	}

	@XmlTransient
	public int getValue()
	{
		return entitySpecAttrId;
	}
}
