package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.TreeNode;

/**
 * Категория IP-ресурсов (узел дерева категорий).
 */
public class IpCategory
	extends IdTitle
	implements Node<IpCategory>, TreeNode<IpCategory>
{
	private int parentId;
	private String comment;
	private List<IpCategory> children;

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
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@XmlElement
	public List<IpCategory> getChildren()
	{
		return children;
	}

	public void setChildren( List<IpCategory> children )
	{
		this.children = children;
	}
}
