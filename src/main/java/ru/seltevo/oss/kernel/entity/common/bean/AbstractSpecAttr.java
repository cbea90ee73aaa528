package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Описание атрибута спецификации: код, название, тип ({@link EntitySpecAttrType#getCode()}) и
 * комментарий.
 */
@XmlSeeAlso( { EntitySpecAttr.class } )
public class AbstractSpecAttr
	extends IdTitle
{
	protected int type;
	protected String comment;

	public AbstractSpecAttr()
	{
	}

	public AbstractSpecAttr( int id, String title, int type, String comment )
	{
		super( id, title );
		this.type = type;
		this.comment = comment;
	}

	@XmlAttribute
	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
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
