package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;

/**
 * Группа прав (таблица user_group_right): родительская группа, модуль (0 - ядро), тип и дочерние
 * группы для дерева групп прав.
 */
public class GroupRight
	extends IdTitle
	implements Node<GroupRight>
{
	private int parentId;
	private int moduleId;
	private String module;
	private RightType type = RightType.SYSTEM;
	private List<GroupRight> children = new ArrayList<>();

	@Override
	@XmlAttribute
	public int getParentId()
	{
		return parentId;
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}

	@XmlAttribute
	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	/**
	 * Имя модуля группы (для дерева), не хранится.
	 */
	@XmlAttribute
	public String getModule()
	{
		return module;
	}

	public void setModule( String module )
	{
		this.module = module;
	}

	@XmlAttribute
	public RightType getType()
	{
		return type;
	}

	public void setType( RightType type )
	{
		this.type = type;
	}

	@Override
	@XmlElement(name = "group")
	public List<GroupRight> getChildren()
	{
		return children;
	}

	@Override
	public void setChildren( List<GroupRight> children )
	{
		this.children = children;
	}
}
