package ru.seltevo.bgbilling.kernel.script.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Редакция скрипта: кто и когда последним изменил скрипт.
 */
@XmlRootElement(name = "revision")
public class Revision
	extends Id
{
	private int userId;
	private String userName;
	private Date timeRevision;

	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	@XmlAttribute
	public String getUserName()
	{
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	@XmlAttribute
	public Date getTimeRevision()
	{
		return timeRevision;
	}

	public void setTimeRevision( Date timeRevision )
	{
		this.timeRevision = timeRevision;
	}
}
