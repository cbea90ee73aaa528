package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.TreeNode;

/**
 * Роль для списков и дерева ролей: код, название, название меню роли и вложенные роли.
 */
public class RoleItem
	extends IdTitle
	implements TreeNode<RoleItem>
{
	private String menuTitle;
	private List<RoleItem> children = new ArrayList<>();

	public RoleItem()
	{
		super();
	}

	public RoleItem( int id, String title )
	{
		super( id, title );
	}

	public String getMenuTitle()
	{
		return menuTitle;
	}

	public void setMenuTitle( String menuTitle )
	{
		this.menuTitle = menuTitle;
	}

	@Override
	public List<RoleItem> getChildren()
	{
		return children;
	}

	public void setChildren( List<RoleItem> children )
	{
		this.children = children;
	}
}
