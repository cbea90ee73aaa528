package seltevo.billing.server.admin.resource.bean;

import java.util.List;

/**
 * Категория ресурсов модуля: код, родительская категория, название, комментарий и подкатегории
 * (для дерева категорий).
 */
public abstract class ResourceCategory<C extends ResourceCategory<C>>
{
	private int id;
	private int parentId;
	private String title;
	private String comment;
	List<C> subCategories;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getParentId()
	{
		return parentId;
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public List<C> getSubCategories()
	{
		return subCategories;
	}

	public void setSubCategories( List<C> subCategories )
	{
		this.subCategories = subCategories;
	}
}
