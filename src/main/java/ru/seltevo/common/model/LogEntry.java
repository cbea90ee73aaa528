package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

/**
 * Запись журнала изменений объекта.
 */
@XmlType(name = "logEntry")
public class LogEntry
	extends Id
{
	/** Действие: 0 - добавление, 1 - изменение, 2 - удаление. */
	private int action;
	private int contractId;
	private int objectId;
	private String description;
	private int userId;
	private String userName;
	private Date date;

	public int getAction()
	{
		return action;
	}

	public void setAction( int action )
	{
		this.action = action;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public void setObjectId( int objectId )
	{
		this.objectId = objectId;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}
}
