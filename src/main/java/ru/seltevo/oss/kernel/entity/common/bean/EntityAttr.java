package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;

import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Значение атрибута сущности: сущность (договор, объект...) и атрибут спецификации.
 */
@XmlSeeAlso( { EntityAttrText.class, EntityAttrInt.class, EntityAttrBoolean.class, EntityAttrList.class, EntityAttrDate.class,
	EntityAttrAddress.class, EntityAttrEmail.class, EntityAttrContract.class, EntityAttrPhone.class, EntityAttrMultiList.class,
	EntityAttrServicingPerson.class } )
public abstract class EntityAttr
	implements Serializable
{
	protected int entityId;
	protected int entitySpecAttrId;

	protected EntityAttr()
	{
	}

	protected EntityAttr( int entityId, int entitySpecAttrId )
	{
		this.entityId = entityId;
		this.entitySpecAttrId = entitySpecAttrId;
	}

	@XmlAttribute
	public int getEntityId()
	{
		return entityId;
	}

	public void setEntityId( int entityId )
	{
		this.entityId = entityId;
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

	/**
	 * Пустое значение атрибута указанного типа; для разделителя и неизвестного кода - null.
	 */
	public static EntityAttr newInstance( int type, int entityId, int entitySpecAttrId )
	{
		EntitySpecAttrType attrType = EntitySpecAttrType.optEntitySpecAttrType( type ).orElse( null );
		if( attrType == null )
		{
			return null;
		}
		switch( attrType )
		{
			case TEXT:
				return new EntityAttrText( entityId, entitySpecAttrId, "" );
			case INT:
				return new EntityAttrInt( entityId, entitySpecAttrId, 0 );
			case BOOLEAN:
				return new EntityAttrBoolean( entityId, entitySpecAttrId, false );
			case LIST:
				return new EntityAttrList( entityId, entitySpecAttrId, 0, "" );
			case DATE:
				return new EntityAttrDate( entityId, entitySpecAttrId, null );
			case HOUSE:
			case ADDRESS:
				return new EntityAttrAddress( entityId, entitySpecAttrId );
			case EMAIL:
				return new EntityAttrEmail( entityId, entitySpecAttrId );
			case CONTRACT:
				return new EntityAttrContract( entityId, entitySpecAttrId, 0, "" );
			case PHONE:
				return new EntityAttrPhone( entityId, entitySpecAttrId );
			case MULTILIST:
				return new EntityAttrMultiList( entityId, entitySpecAttrId );
			case SERVICING_PERSON:
				return new EntityAttrServicingPerson( entityId, entitySpecAttrId, new java.util.HashMap<>() );
			default:
				return null;
		}
	}
}
