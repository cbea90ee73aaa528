package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Параметр договора, заполняемый в мастере создания договора по шаблону.
 */
public class ContractParameterData implements Serializable
{
	private int id;

	private String title;

	private EntitySpecAttrType type;

	private boolean required;

	private EntityAttr value;

	@XmlAttribute
	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public EntitySpecAttrType getType()
	{
		return type;
	}

	public void setType( EntitySpecAttrType type )
	{
		this.type = type;
	}

	@XmlAttribute
	public boolean isRequired()
	{
		return required;
	}

	public void setRequired( boolean required )
	{
		this.required = required;
	}

	public EntityAttr getValue()
	{
		return value;
	}

	public void setValue( EntityAttr value )
	{
		this.value = value;
	}
}
