package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Скрипт (BeanShell): код, название и сведения о последней редакции.
 */
public class Script
	extends IdTitle
{
	private String script;
	private int userId;
	private String userName;
	private Date timeRevision;

	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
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

	public Date getTimeRevision()
	{
		return timeRevision;
	}

	public void setTimeRevision( Date timeRevision )
	{
		this.timeRevision = timeRevision;
	}

	/**
	 * Сведения о редакции этого скрипта.
	 */
	public Revision getRevision()
	{
		Revision revision = new Revision();
		revision.setId( getId() );
		revision.setUserId( userId );
		revision.setUserName( userName );
		revision.setTimeRevision( timeRevision );
		return revision;
	}
}
