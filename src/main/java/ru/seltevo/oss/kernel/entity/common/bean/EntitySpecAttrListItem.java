package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент списка значений атрибута типа "Список".
 */
public class EntitySpecAttrListItem
	extends IdTitle
{
	private int entitySpecAttrId;

	public EntitySpecAttrListItem()
	{
	}

	public EntitySpecAttrListItem( int id, int entitySpecAttrId, String title )
	{
		super( id, title );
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
}
