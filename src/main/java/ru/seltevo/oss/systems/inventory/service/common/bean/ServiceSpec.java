package ru.seltevo.oss.systems.inventory.service.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.TreeNode;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

/**
 * Спецификация (описание) сервиса; спецификации образуют дерево по parentId.
 */
@DirectoryItem( serviceClass = ServiceService.class )
public class ServiceSpec
	extends Entity
	implements Node<ServiceSpec>, TreeNode<ServiceSpec>
{
	private int moduleId;
	private int parentId;
	private String identifier;
	private String comment;
	private Date dateFrom;
	private Date dateTo;
	private List<ServiceSpec> children;

	@XmlAttribute
	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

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
	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier( String identifier )
	{
		this.identifier = identifier;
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
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	@XmlAttribute
	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	@XmlElement
	public List<ServiceSpec> getChildren()
	{
		return children;
	}

	public void setChildren( List<ServiceSpec> children )
	{
		this.children = children;
	}
}
