package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Objects;

/**
 * Действие, записанное при мониторинге прав пользователя: модуль, сервис, операция, описание и
 * код действия. Одинаковые действия в записи не повторяются.
 */
public class RecordAction
{
	private String moduleId;
	private String service;
	private String operation;
	private String description;
	private String actionId;

	public String getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( String moduleId )
	{
		this.moduleId = moduleId;
	}

	public String getService()
	{
		return service;
	}

	public void setService( String service )
	{
		this.service = service;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation( String operation )
	{
		this.operation = operation;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public String getActionId()
	{
		return actionId;
	}

	public void setActionId( String actionId )
	{
		this.actionId = actionId;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !(obj instanceof RecordAction) )
		{
			return false;
		}
		RecordAction other = (RecordAction)obj;
		return Objects.equals( moduleId, other.moduleId ) && Objects.equals( service, other.service )
			&& Objects.equals( operation, other.operation ) && Objects.equals( actionId, other.actionId );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( moduleId, service, operation, actionId );
	}
}
