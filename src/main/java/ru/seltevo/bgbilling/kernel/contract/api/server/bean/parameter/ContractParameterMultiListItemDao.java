/*
 * Reads and writes the values offered by multi-list contract parameters, stored as rows of
 * contract_parameter_type_multilist_values and tied to a parameter through pid. Loading and saving
 * work as in ContractParameterListItemDao. Here list() sorts by title, and deletion checks
 * contract_parameter_type_multilist_item for usage.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractParameterMultiListItemDao
	extends AbstractDirectoryIdDao<ContractParameterMultiListItem>
{
	/**
	 * Filters list() only; the other operations ignore it.
	 */
	private int parameterTypeId;

	public ContractParameterMultiListItemDao( Connection con, int parameterTypeId )
	{
		super( con, 0, "contract_parameter_type_multilist_values" );
		this.parameterTypeId = parameterTypeId;
	}

	@Override
	protected ContractParameterMultiListItem getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		ContractParameterMultiListItem result = new ContractParameterMultiListItem();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setParameterId( rs.getInt( "pid" ) );
		result.setInUse( rs.getBoolean( "inUse" ) );

		return result;
	}

	@Override
	protected void updateImpl( ContractParameterMultiListItem contractParameterMultiListItem )
		throws BGException, SQLException
	{
		// An id above zero updates that row; otherwise the generated key of the insert is copied
		// back into the bean.
		boolean update = contractParameterMultiListItem.getId() > 0;

		String query =
			( update ? "UPDATE " : "INSERT INTO " ) + tableName + " SET title=?, pid=?, inUse=?"
				+ ( update ? " WHERE id=?" : "" );
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setString( index++, contractParameterMultiListItem.getTitle() );
			ps.setInt( index++, contractParameterMultiListItem.getParameterId() );
			ps.setBoolean( index++, contractParameterMultiListItem.isInUse() );

			if( update )
			{
				ps.setInt( index++, contractParameterMultiListItem.getId() );
			}
			ps.executeUpdate();

			if( !update )
			{
				contractParameterMultiListItem.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	@Override
	protected int deleteImpl( int id )
		throws BGException, SQLException
	{
		// The lookup finishes and its statement is closed before deciding, so a value referenced
		// by any contract_parameter_type_multilist_item row with this pid is kept.
		boolean isUsed = false;
		String query =
			"SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				isUsed = rs.next();
			}
		}
		if( isUsed )
		{
			// Uses the same message and key as the single-list DAO.
			throw new BGException( "Нельзя удалить данное значение, т.к. оно используется.",
				"list.value.deleteError.isUsed" );
		}
		return super.deleteImpl( id );
	}

	@Override
	public ContractParameterMultiListItem get( String title )
		throws BGException
	{
		return super.get( "title=?", title );
	}

	@Override
	public List<ContractParameterMultiListItem> list()
		throws BGException
	{
		// A positive id returns one parameter's values, otherwise all values are returned; both
		// cases order the rows by title.
		return parameterTypeId > 0
			? super.list( "pid=?", "title", parameterTypeId )
			: super.list( null, "title" );
	}
}
