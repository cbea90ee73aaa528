package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;
import ru.seltevo.common.model.Page;

/**
 * Server description of a table: its columns, and the rows it builds for the given parameters.
 * The key of a table is its class name without the "Table" prefix.
 */
public abstract class BGTableInfo
{
	protected BGUTableColumn[] columns = new BGUTableColumn[0];
	/** Page filled by getRows, returned to the client together with the rows. */
	protected Page page;
	protected List<KeyValue> attributes = new ArrayList<>();
	protected int userId;

	/**
	 * Rows of the table.
	 *
	 * @param tableParams parameters from the client
	 * @param moduleId module code (component id)
	 */
	public abstract List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
		throws Exception;

	public List<BGUTableColumn> getColumns()
	{
		return new ArrayList<>( Arrays.asList( columns ) );
	}

	public Page getPage()
	{
		return page;
	}

	public List<KeyValue> getAttributes()
	{
		return attributes;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	/**
	 * Table key: the simple class name without the "Table" prefix.
	 */
	public String getKey()
	{
		String name = getClass().getSimpleName();
		return name.startsWith( "Table" ) ? name.substring( 5 ) : name;
	}

	public TableDto toTableDto()
	{
		return new TableDto( getKey(), getClass().getName() );
	}
}
