package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Условие поиска сущностей по значениям атрибутов: набор кодов атрибутов, среди которых ищется
 * значение.
 */
@XmlSeeAlso( { FilterEntityAttrText.class, FilterEntityAttrInt.class, FilterEntityAttrBoolean.class, FilterEntityAttrList.class,
	FilterEntityAttrMultiList.class, FilterEntityAttrDate.class, FilterEntityAttrHouse.class, FilterEntityAttrAddress.class,
	FilterEntityAttrEmail.class, FilterEntityAttrContract.class, FilterEntityAttrPhone.class } )
public abstract class FilterEntityAttr
	implements Serializable
{
	protected Set<Integer> entitySpecAttrIds = new HashSet<>();

	protected FilterEntityAttr()
	{
	}

	protected FilterEntityAttr( Set<Integer> entitySpecAttrIds )
	{
		this.entitySpecAttrIds = entitySpecAttrIds;
	}

	@XmlElement( name = "entitySpecAttrId" )
	public Set<Integer> getEntitySpecAttrIds()
	{
		return entitySpecAttrIds;
	}

	public void setEntitySpecAttrIds( Set<Integer> entitySpecAttrIds )
	{
		this.entitySpecAttrIds = entitySpecAttrIds;
	}
}
