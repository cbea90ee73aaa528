package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowValue;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Base of the tables: the server context of the request and builders of the row values for the
 * standard columns (id, comment, period, date and time).
 */
public abstract class BGTableInfoBase
	extends BGTableInfo
{
	/**
	 * Context of the current request thread.
	 */
	protected ServerContext getContext()
	{
		return (ServerContext)ServerContext.get();
	}

	/**
	 * Value of the "id" column.
	 */
	protected BGUTableRowValue getId( int id )
	{
		return new BGUTableRowValue( "id", String.valueOf( id ) );
	}

	/**
	 * Value of the "comment" column; null becomes an empty string.
	 */
	protected BGUTableRowValue getComment( String comment )
	{
		return new BGUTableRowValue( "comment", comment != null ? comment : "" );
	}

	/**
	 * Value of the "period" column in the form Period.valueOf reads back.
	 */
	protected BGUTableRowValue getPeriod( Period period )
	{
		return new BGUTableRowValue( "period", period != null ? TimeUtils.formatPeriod( period ) : "" );
	}

	/**
	 * Date and time value, dd.MM.yyyy HH:mm:ss; null becomes an empty string.
	 */
	protected BGUTableRowValue getDateTime( String name, Date date )
	{
		return new BGUTableRowValue( name, date != null ? TimeUtils.format( date, "dd.MM.yyyy HH:mm:ss" ) : "" );
	}
}
