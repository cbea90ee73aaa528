package ru.seltevo.bgbilling.kernel.module.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;

/**
 * Изменение (или удаление) набора ограничений. Несёт код набора и коды ролей, в которые он входит.
 */
@XmlRootElement
public class PermissionKitUpdateEvent
	extends QueueEvent
{
	/**
	 * Вид изменения набора ограничений.
	 */
	public enum EventType
	{
		UPDATE,
		DELETE
	}

	private int permissionKitId;
	private List<Integer> rolesWithKit = new ArrayList<Integer>();
	private EventType eventType;

	protected PermissionKitUpdateEvent()
	{
		super();
	}

	public PermissionKitUpdateEvent( int permissionKitId, EventType eventType )
	{
		this( permissionKitId, null, 0, eventType );
	}

	public PermissionKitUpdateEvent( int permissionKitId, int userId, EventType eventType )
	{
		this( permissionKitId, null, userId, eventType );
	}

	public PermissionKitUpdateEvent( int permissionKitId, List<Integer> rolesWithKit, int userId, EventType eventType )
	{
		super( 0, CONTRACT_GLOBAL, userId );
		this.permissionKitId = permissionKitId;
		if( rolesWithKit != null )
		{
			this.rolesWithKit = new ArrayList<Integer>( rolesWithKit );
		}
		this.eventType = eventType;
	}

	public int getPermissionKitId()
	{
		return permissionKitId;
	}

	/**
	 * Коды ролей, содержащих набор; пустой список - затронуты все роли.
	 */
	public List<Integer> getRolesWithKit()
	{
		return rolesWithKit;
	}

	public EventType getEventType()
	{
		return eventType;
	}
}
