/*
 * Reads and writes the values offered by list-type contract parameters, stored as rows of
 * contract_parameter_type_7_values and tied to their parameter through pid. A parameterTypeId
 * above zero narrows list() to one parameter's values. Saving inserts or updates by id, and
 * deleting is refused while the value is found in use.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractParameterListItemDao
	extends AbstractDirectoryIdDao<ContractParameterListItem>
{
	/**
	 * Only list() reads this; get, save and delete work on any row of the table.
	 */
	private int parameterTypeId;

	public ContractParameterListItemDao( Connection con, int parameterTypeId )
	{
		super( con, 0, "contract_parameter_type_7_values" );
		this.parameterTypeId = parameterTypeId;
	}

	@Override
	protected ContractParameterListItem getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		ContractParameterListItem result = new ContractParameterListItem();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setParameterId( rs.getInt( "pid" ) );
		// inUse is a stored flag read from its own column, separate from the usage lookup in
		// deleteImpl.
		result.setInUse( rs.getBoolean( "inUse" ) );

		return result;
	}

	@Override
	protected void updateImpl( ContractParameterListItem contractParameterListItem )
		throws BGException, SQLException
	{
		boolean update = contractParameterListItem.getId() > 0;

		String query =
			( update ? "UPDATE " : "INSERT INTO " ) + tableName + " SET title=?, pid=?, inUse=?"
				+ ( update ? " WHERE id=?" : "" );
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			// A running index keeps the three shared parameters in place, so the id is bound at
			// position 4 only for UPDATE.
			int index = 1;
			ps.setString( index++, contractParameterListItem.getTitle() );
			ps.setInt( index++, contractParameterListItem.getParameterId() );
			ps.setBoolean( index++, contractParameterListItem.isInUse() );

			if( update )
			{
				ps.setInt( index++, contractParameterListItem.getId() );
			}
			ps.executeUpdate();

			if( !update )
			{
				contractParameterListItem.setId( ServerUtils.lastInsertId( ps ) );
			}
		}

	}

	@Override
	protected int deleteImpl( int id )
		throws BGException, SQLException
	{
		// Looks for any row in contract_parameter_type_7 whose pid equals the value id. One hit
		// throws BGException with the key list.value.deleteError.isUsed, and nothing is deleted.
		String query = "SELECT cid FROM contract_parameter_type_7 WHERE pid=? LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			boolean isUsed = false;
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				isUsed = rs.next();
			}
			if( isUsed )
			{
				throw new BGException( "Нельзя удалить данное значение, т.к. оно используется.",
					"list.value.deleteError.isUsed" );
			}
		}
		return super.deleteImpl( id );
	}

	@Override
	public ContractParameterListItem get( String title )
		throws BGException
	{
		return super.get( "title=?", title );
	}

	@Override
	public List<ContractParameterListItem> list()
		throws BGException
	{
		// A positive id filters by pid, and zero or below returns every value; neither case passes
		// an order column.
		return parameterTypeId > 0
			? super.list( "pid=?", null, parameterTypeId )
			: super.list( null, null );
	}
}
