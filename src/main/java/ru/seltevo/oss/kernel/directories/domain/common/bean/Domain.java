package ru.seltevo.oss.kernel.directories.domain.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.TreeNode;
import ru.seltevo.oss.kernel.directories.domain.common.event.DomainModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

/**
 * Домен (узел дерева доменов). Корневые домены имеют parentId=0.
 */
@DirectoryItem( serviceClass = DomainService.class, eventClass = DomainModifiedEvent.class )
public class Domain
	extends IdTitle
	implements Node<Domain>, TreeNode<Domain>
{
	private int parentId;
	private String comment;
	private List<Domain> children;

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
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * Дочерние домены; null у листа и у доменов, загруженных списком, а не деревом.
	 */
	@Override
	@XmlElement(name = "domain")
	public List<Domain> getChildren()
	{
		return children;
	}

	@Override
	public void setChildren( List<Domain> children )
	{
		this.children = children;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
