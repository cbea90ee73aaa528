package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.TreeNode;

/**
 * Категория VLAN (узел дерева категорий).
 */
public class VlanCategory
	extends IdTitle
	implements Node<VlanCategory>, TreeNode<VlanCategory>
{
	private int parentId;
	private List<VlanCategory> children;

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
	public List<VlanCategory> getChildren()
	{
		return children;
	}

	public void setChildren( List<VlanCategory> children )
	{
		this.children = children;
	}
}
