package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import javax.persistence.Column;

import ru.seltevo.common.model.IdTitle;

/**
 * Меню ролей (таблица bgs_menu): код, название, признак меню по умолчанию и количество ролей,
 * которые на него ссылаются (не хранится). Данные пунктов меню хранятся отдельно (колонка data).
 */
public class MenuItem
	extends IdTitle
{
	private boolean isDefault;
	private int roleCount;

	public MenuItem()
	{
		super();
	}

	public MenuItem( int id, String title )
	{
		super( id, title );
	}

	@Column(name = "default")
	public boolean isDefault()
	{
		return isDefault;
	}

	@Column(name = "default")
	public void setDefault( boolean isDefault )
	{
		this.isDefault = isDefault;
	}

	public int getRoleCount()
	{
		return roleCount;
	}

	public void setRoleCount( int roleCount )
	{
		this.roleCount = roleCount;
	}
}
