package ru.seltevo.oss.systems.inventory.resource.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.TreeNode;

/**
 * Группа устройств (узел дерева групп).
 */
public class DeviceGroup
	extends IdTitle
	implements Node<DeviceGroup>, TreeNode<DeviceGroup>
{
	private int parentId;
	private int cityId;
	private String comment;
	private List<DeviceGroup> children;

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
	public int getCityId()
	{
		return cityId;
	}

	public void setCityId( int cityId )
	{
		this.cityId = cityId;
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
	public List<DeviceGroup> getChildren()
	{
		return children;
	}

	public void setChildren( List<DeviceGroup> children )
	{
		this.children = children;
	}
}
