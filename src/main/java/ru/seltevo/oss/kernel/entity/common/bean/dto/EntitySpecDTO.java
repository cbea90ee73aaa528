package ru.seltevo.oss.kernel.entity.common.bean.dto;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Краткие данные спецификации сущности для таблиц (без списка атрибутов).
 */
public class EntitySpecDTO
	extends IdTitle
{
	private String entityTitleMacros;
	private String comment;

	public EntitySpecDTO()
	{
	}

	public EntitySpecDTO( int id, String title, String entityTitleMacros, String comment )
	{
		super( id, title );
		this.entityTitleMacros = entityTitleMacros;
		this.comment = comment;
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

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
