package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.dto.EntitySpecDTO;

/**
 * Спецификация (набор атрибутов) сущности: упорядоченный список атрибутов и шаблон названия.
 */
public class EntitySpec
	extends IdTitle
{
	private int entitySpecTypeId;
	private String comment;
	private boolean hidden;
	private String entityTitleMacros;
	private List<AbstractSpecAttr> attributeList = new ArrayList<>();

	public EntitySpec()
	{
	}

	public static Builder builderEntitySpec()
	{
		return new Builder();
	}

	@XmlAttribute
	public int getEntitySpecTypeId()
	{
		return entitySpecTypeId;
	}

	public void setEntitySpecTypeId( int entitySpecTypeId )
	{
		this.entitySpecTypeId = entitySpecTypeId;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@XmlAttribute
	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden( boolean hidden )
	{
		this.hidden = hidden;
	}

	@XmlAttribute
	public String getEntityTitleMacros()
	{
		return entityTitleMacros;
	}

	public void setEntityTitleMacros( String entityTitleMacros )
	{
		this.entityTitleMacros = entityTitleMacros;
	}

	@XmlElementWrapper( name = "attributes" )
	@XmlElement( name = "attribute" )
	public List<AbstractSpecAttr> getAttributeList()
	{
		return attributeList;
	}

	public void setAttributeList( List<? extends AbstractSpecAttr> attributeList )
	{
		this.attributeList = attributeList != null ? new ArrayList<>( attributeList ) : null;
	}

	public EntitySpecDTO toEntitySpecDTO()
	{
		return new EntitySpecDTO( getId(), getTitle(), entityTitleMacros, comment );
	}

	public static class Builder
	{
		private final EntitySpec result = new EntitySpec();

		public Builder setId( int id )
		{
			result.setId( id );
			return this;
		}

		public Builder setTitle( String title )
		{
			result.setTitle( title );
			return this;
		}

		public Builder setEntitySpecTypeId( int entitySpecTypeId )
		{
			result.setEntitySpecTypeId( entitySpecTypeId );
			return this;
		}

		public Builder setComment( String comment )
		{
			result.setComment( comment );
			return this;
		}

		public Builder setHidden( boolean hidden )
		{
			result.setHidden( hidden );
			return this;
		}

		public Builder setEntityTitleMacros( String entityTitleMacros )
		{
			result.setEntityTitleMacros( entityTitleMacros );
			return this;
		}

		public Builder setAttributeList( List<? extends AbstractSpecAttr> attributeList )
		{
			result.setAttributeList( attributeList );
			return this;
		}

		public EntitySpec build()
		{
			return result;
		}
	}
}
