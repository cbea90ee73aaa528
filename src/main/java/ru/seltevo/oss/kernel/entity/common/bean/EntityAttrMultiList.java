package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение атрибута "Мультисписок": набор выбранных элементов списка.
 */
public class EntityAttrMultiList
	extends EntityAttr
{
	private List<IdTitle> values = new ArrayList<>();

	public EntityAttrMultiList()
	{
	}

	public EntityAttrMultiList( int entityId, int entitySpecAttrId )
	{
		super( entityId, entitySpecAttrId );
	}

	public EntityAttrMultiList( int entityId, int entitySpecAttrId, List<IdTitle> values )
	{
		super( entityId, entitySpecAttrId );
		this.values = values;
	}

	@XmlElement( name = "value" )
	public List<IdTitle> getValues()
	{
		return values;
	}

	public void setValues( List<IdTitle> values )
	{
		this.values = values;
	}

	public boolean isEmpty()
	{
		return values == null || values.isEmpty();
	}

	/**
	 * Названия выбранных значений через запятую.
	 */
	@XmlTransient
	public String getTitle()
	{
		return values == null ? "" : values.stream().map( IdTitle::getTitle ).collect( Collectors.joining( ", " ) );
	}

	@Override
	public String toString()
	{
		return getTitle();
	}
}
