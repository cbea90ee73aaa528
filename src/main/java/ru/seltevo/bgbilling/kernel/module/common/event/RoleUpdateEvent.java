package ru.seltevo.bgbilling.kernel.module.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;

/**
 * Изменение роли пользователей; код роли -1 (или 0) - изменились все роли.
 */
@XmlRootElement
public class RoleUpdateEvent
	extends QueueEvent
{
	private int roleId;

	protected RoleUpdateEvent()
	{
		super();
	}

	public RoleUpdateEvent( int roleId, int userId )
	{
		super( 0, CONTRACT_GLOBAL, userId );
		this.roleId = roleId;
	}

	public int getRoleId()
	{
		return roleId;
	}
}
