package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Выполняемое сейчас действие (таблица server_current_actions): класс действия, строка запроса,
 * пользователь, модуль и время начала.
 */
public class ActionLogEntry
	extends Id
{
	private String action;
	private String query;
	private int userId;
	private int moduleId;
	private String moduleTitle;
	private Date datetime;

	public static Builder builder()
	{
		return new Builder();
	}

	public String getAction()
	{
		return action;
	}

	public String getQuery()
	{
		return query;
	}

	public int getUserId()
	{
		return userId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public String getModuleTitle()
	{
		return moduleTitle;
	}

	public Date getDatetime()
	{
		return datetime;
	}

	public static class Builder
	{
		private final ActionLogEntry entry = new ActionLogEntry();

		public Builder setId( int id )
		{
			entry.setId( id );
			return this;
		}

		public Builder setAction( String action )
		{
			entry.action = action;
			return this;
		}

		public Builder setQuery( String query )
		{
			entry.query = query;
			return this;
		}

		public Builder setUserId( int userId )
		{
			entry.userId = userId;
			return this;
		}

		public Builder setModuleId( int moduleId )
		{
			entry.moduleId = moduleId;
			return this;
		}

		public Builder setModuleTitle( String moduleTitle )
		{
			entry.moduleTitle = moduleTitle;
			return this;
		}

		public Builder setDatetime( Date datetime )
		{
			entry.datetime = datetime;
			return this;
		}

		public ActionLogEntry build()
		{
			return entry;
		}
	}
}
