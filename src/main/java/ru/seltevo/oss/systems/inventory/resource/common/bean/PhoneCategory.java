package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.TreeNode;

/**
 * Категория телефонных номеров (узел дерева категорий).
 */
public class PhoneCategory
	extends IdTitle
	implements Node<PhoneCategory>, TreeNode<PhoneCategory>
{
	private int parentId;
	private List<PhoneCategory> children;

	@XmlAttribute
	public int getParentId()
	{
		return parentId;
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}

	@XmlElement
	public List<PhoneCategory> getChildren()
	{
		return children;
	}

	public void setChildren( List<PhoneCategory> children )
	{
		this.children = children;
	}
}
