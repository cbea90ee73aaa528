package seltevo.billing.server.script.global.bean;

import java.util.Date;

/**
 * Запись лога выполнения глобального скрипта.
 */
@Deprecated
public class GlobalScriptLog
{
	private Date time;
	private String title;
	private String data;

	public Date getTime()
	{
		return time;
	}

	public void setTime( Date time )
	{
		this.time = time;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
