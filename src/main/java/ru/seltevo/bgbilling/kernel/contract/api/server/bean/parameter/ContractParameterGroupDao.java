/*
 * Stores named contract parameter groups in contract_parameter_group_name and fills each loaded
 * group with its parameters through a ContractParameterGroupAttrDao on the same connection.
 * Deleting a group first checks that no contract or contract pattern refers to it, then removes
 * the name row and its links in contract_parameter_group.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractParameterGroupDao
	extends AbstractDirectoryIdDao<ContractParameterGroup>
{
	/**
	 * Built on this DAO's connection, so attribute queries go through the same connection.
	 */
	private ContractParameterGroupAttrDao attrDao;

	public ContractParameterGroupDao( Connection con )
	{
		super( con, 0, "contract_parameter_group_name" );
		attrDao = new ContractParameterGroupAttrDao( con );
	}

	@Override
	protected ContractParameterGroup getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		// Every loaded group row runs one more query for its attributes, so loading n groups adds
		// n attribute queries.
		int id = rs.getInt( "id" );
		return ContractParameterGroup.builder()
				.setId( id )
				.setTitle( rs.getString( "title" ) )
				.setAttributeList( attrDao.list( id ) )
				.build();
	}

	@Override
	protected void updateImpl( ContractParameterGroup contractParameterGroup )
		throws BGException, SQLException
	{
		// An id above zero updates the title in place; otherwise a row is inserted and its
		// generated key is written back into the bean.
		boolean update = contractParameterGroup.getId() > 0;

		String query =
			( update ? "UPDATE " : "INSERT INTO " ) + tableName + " SET title=?"
				+ ( update ? " WHERE id=?" : "" );

		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, contractParameterGroup.getTitle() );
			if( update )
			{
				ps.setInt( 2, contractParameterGroup.getId() );
			}
			ps.executeUpdate();

			if( !update )
			{
				contractParameterGroup.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	@Override
	protected int deleteImpl( int id )
		throws BGException, SQLException
	{
		checkContractUsed( id );
		checkContractPatternUsed( id );

		// The link rows are removed after the group row, and only once both usage checks have
		// passed; a failed check throws before anything is deleted.
		int result = super.deleteImpl( id );

		String query = "DELETE FROM contract_parameter_group WHERE gid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		return result;

	}

	/**
	 * Throws BGMessageException if any contract has this group in pgid; checkContractPatternUsed
	 * does the same for contract patterns.
	 */
	private void checkContractUsed( int id )
		throws SQLException, BGMessageException
	{
		boolean found = false;
		String query = "SELECT id FROM contract WHERE pgid=? LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					found = true;
				}
			}
		}
		if( found )
		{
			throw new BGMessageException( "Удаление невозможно, группа используется в договорах." );
		}
	}

	private void checkContractPatternUsed( int id )
		throws SQLException, BGMessageException
	{
		boolean found = false;
		String query = "SELECT id FROM contract_pattern WHERE pgid=? LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					found = true;
				}
			}
		}

		if( found )
		{
			throw new BGMessageException( "Удаление невозможно, группа используется в шаблонах договора." );
		}
	}

	@Override
	public ContractParameterGroup get( String title )
		throws BGException
	{
		return super.get( "title=?", title );
	}

	@Override
	public List<ContractParameterGroup> list()
		throws BGException
	{
		// No order column is passed, so rows come back in whatever order the database returns.
		return super.list( null, null );
	}
}
