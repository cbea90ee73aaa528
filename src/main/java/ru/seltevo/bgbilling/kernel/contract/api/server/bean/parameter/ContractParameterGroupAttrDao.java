/*
 * Maps contract parameter definitions, stored as rows of contract_parameters_pref, to
 * ContractParameterGroupAttr beans and back, and maintains the contract_parameter_group link table
 * that assigns parameters to groups. Reading translates the stored pt code to an
 * EntitySpecAttrType code, and inserting translates it back. Four boolean options are packed into
 * the flags bit mask. Saving gives new rows a default sort position and then calls
 * ContractParameterManager.resetParametersHistoryMap. Deletion is refused while any group still
 * links the parameter.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ContractParameterGroupAttrDao
	extends AbstractDirectoryIdDao<ContractParameterGroupAttr>
{
	public ContractParameterGroupAttrDao( Connection con )
	{
		super( con, 0, "contract_parameters_pref" );
	}

	/**
	 * Translates a stored pt code to an EntitySpecAttrType code. Codes 1 to 11 each have a match.
	 * Any other value gives 0, including the 0 read from a NULL column, and list(int) skips rows
	 * with type 0.
	 */
	private static int toEntityType( int pt )
	{
		switch( pt )
		{
			case 1:
				return EntitySpecAttrType.TEXT.getCode();
			case 2:
				return EntitySpecAttrType.ADDRESS.getCode();
			case 3:
				return EntitySpecAttrType.EMAIL.getCode();
			case 4:
				return EntitySpecAttrType.SERVICING_PERSON.getCode();
			case 5:
				return EntitySpecAttrType.BOOLEAN.getCode();
			case 6:
				return EntitySpecAttrType.DATE.getCode();
			case 7:
				return EntitySpecAttrType.LIST.getCode();
			case 8:
				return EntitySpecAttrType.CONTRACT.getCode();
			case 9:
				return EntitySpecAttrType.PHONE.getCode();
			case 10:
				return EntitySpecAttrType.SEPARATOR.getCode();
			case 11:
				return EntitySpecAttrType.MULTILIST.getCode();

			default:
				return 0;
		}
	}

	/**
	 * Reverse of toEntityType, used only when inserting; an entity type with no case here is
	 * stored as pt 0.
	 */
	private static int toParameterType( int entitySpecAttrTypeId )
	{
		EntitySpecAttrType entitySpecAttrType = EntitySpecAttrType.optEntitySpecAttrType( entitySpecAttrTypeId ).get();
		switch( entitySpecAttrType )
		{
			case TEXT:
				return 1;
			case ADDRESS:
				return 2;
			case DATE:
				return 6;
			case LIST:
				return 7;
			case EMAIL:
				return 3;
			case CONTRACT:
				return 8;
			case BOOLEAN:
				return 5;
			case PHONE:
				return 9;
			case SEPARATOR:
				return 10;
			case MULTILIST:
				return 11;

			default:
				return 0;
		}
	}

	@Override
	protected ContractParameterGroupAttr getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		ContractParameterGroupAttr result = new ContractParameterGroupAttr();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setType( toEntityType( rs.getInt( "pt" ) ) );
		result.setOrder( rs.getInt( "sort" ) );
		result.setComment( "" );
		// Bit 1 is history, 2 is customer write, 4 is customer read and 8 is always visible; for
		// example, flags 5 sets history and customer read and clears the other two.
		int flags = rs.getInt( "flags" );
		result.setHistory( ( flags & 1 ) > 0 );
		result.setCustomerWrite( ( flags & 2 ) > 0 );
		result.setCustomerRead( ( flags & 4 ) > 0 );
		result.setAlwaysVisible( ( flags & 8 ) > 0 );

		return result;
	}

	@Override
	protected void updateImpl( ContractParameterGroupAttr contractParameterGroupAttr )
		throws BGException, SQLException
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;

			// Packs the options into the same bit layout that getFromRS reads, e.g. history plus
			// always visible gives 1|8 = 9, which fits the byte written by setByte.
			int flags = contractParameterGroupAttr.isHistory() ? 1 : 0;
			flags |= contractParameterGroupAttr.isCustomerWrite() ? 2 : 0;
			flags |= contractParameterGroupAttr.isCustomerRead() ? 4 : 0;
			flags |= contractParameterGroupAttr.isAlwaysVisible() ? 8 : 0;

			// An id of zero or less means a new row, which is appended after the highest sort
			// (sorts 1..5 give 6, an empty table gives 1). Any order already set on the bean is
			// overwritten.
			if( contractParameterGroupAttr.getId() <= 0 )
			{
				query = "SELECT if( isnull( max(sort) ), 1, max(sort) + 1 ) FROM " + tableName;
				ps = con.prepareStatement( query );
				ResultSet rs = ps.executeQuery();
				if( rs.next() )
				{
					contractParameterGroupAttr.setOrder( rs.getInt( 1 ) );
				}
				ps.close();

				query =
					"INSERT INTO " + tableName
						+ " SET title=?, sort=?, script=?, pt=?, flags=?";
				ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
				// The type is written only on insert; the UPDATE branch leaves pt unchanged, so
				// saving an existing parameter keeps its type.
				ps.setInt( 4, toParameterType( contractParameterGroupAttr.getType() ) );
				ps.setByte( 5, ( byte )flags );
			}
			else
			{
				query =
					"UPDATE " + tableName
						+ " SET title=?, sort=?, script=?, flags=? WHERE id=?";
				ps = con.prepareStatement( query );
				ps.setByte( 4, ( byte )flags );
				ps.setInt( 5, contractParameterGroupAttr.getId() );
			}

			// Parameters 1 to 3 sit in the same positions in both statements, so they are bound
			// once here, and script is stored as an empty string.
			ps.setString( 1, contractParameterGroupAttr.getTitle() );
			ps.setInt( 2, contractParameterGroupAttr.getOrder() );
			ps.setString( 3, "" );
			ps.executeUpdate();

			// Copies the generated key back so the caller's bean carries the new id.
			if( contractParameterGroupAttr.getId() <= 0 )
			{
				contractParameterGroupAttr.setId( ServerUtils.lastInsertId( ps ) );
			}

			ps.close();
			// Reached only after the write succeeds; any failure above skips it and is rethrown
			// wrapped in BGException.
			ContractParameterManager.resetParametersHistoryMap();
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}

	}

	@Override
	public ContractParameterGroupAttr get( String title )
		throws BGException
	{
		return super.get( "title=?", title );
	}

	@Override
	public List<ContractParameterGroupAttr> list()
		throws BGException
	{
		return super.list( null, "sort" );
	}

	/**
	 * Возвращает список атрибутов договора, id которых указаны в наборе.
	 *
	 * @param parameterIds набор id атрибутов договора
	 * @return список атрибутов договора
	 * @throws BGException
	 */
	public List<ContractParameterGroupAttr> list( Set<Integer> parameterIds )
		throws BGException
	{
		// Null or empty input returns an empty list without a query; otherwise the ids are joined
		// by Utils.toString into an IN clause and the results are ordered by sort.
		return parameterIds != null && !parameterIds.isEmpty() ? list( "id IN ( " + Utils.toString( parameterIds ) + " )", "sort" ) : Collections.<ContractParameterGroupAttr>emptyList();
	}

	/**
	 * Отдает список параметров
	 * 
	 * @param paramGroupId <ul>
	 	<li>=0 - все параметры</li>
	 	<li>&gt; 0 - параметры конкретной группы</li>
		</ul>
	 * @return
	 * @throws SQLException
	 * @throws BGException
	 */
	public List<ContractParameterGroupAttr> list( int paramGroupId )
		throws SQLException, BGException
	{
		// Zero drops the WHERE clause, so every link row is read and a parameter linked to several
		// groups appears once per link.
		boolean allAttr = paramGroupId == 0;
		List<ContractParameterGroupAttr> result = new ArrayList<ContractParameterGroupAttr>();
		String query =
			"SELECT pref.* FROM contract_parameter_group as gr LEFT JOIN " + this.tableName
				+ " as pref ON pref.id=gr.pid" + (allAttr ? "" : " WHERE gr.gid=?");

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( !allAttr )
			{
				ps.setInt( 1, paramGroupId );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ContractParameterGroupAttr attr = getFromRS( rs );
					// A link whose pid has no parameter row yields NULL columns, read as pt 0 and
					// so type 0; such rows, and rows with an unknown pt, are left out.
					if( attr.getType() > 0 )
					{
						result.add( attr );
					}
				}
			}
		}
		return result;
	}

	@Override
	protected int deleteImpl( int id )
		throws BGException, SQLException
	{
		// The link check runs before the base delete, so a parameter still used by a group is
		// never removed.
		checkUsed( id );
		return super.deleteImpl( id );
	}

	/**
	 * Throws BGMessageException with a user-facing message if at least one
	 * contract_parameter_group row points at this parameter id; LIMIT 1 stops at the first match.
	 */
	private void checkUsed( int id )
		throws SQLException, BGMessageException
	{
		boolean found = false;
		String query =
			"SELECT pref.* FROM contract_parameter_group as gr LEFT JOIN " + this.tableName
				+ " as pref ON pref.id=gr.pid WHERE pref.id=? LIMIT 1";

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
			throw new BGMessageException( "Удаление невозможно, параметр используется в группе параметров." );
		}
	}

	/**
	 * Обновляет связь группы параметров с атрибутами.
	 *
	 * @param contractParameterGroupId ид группы параметров
	 * @param parameterIds набор ид атрибутов
	 * @throws BGException
	 */
	public void updateLink( int contractParameterGroupId, Set<Integer> parameterIds )
		throws BGException
	{
		// Replaces the whole link set: all rows of the group are deleted first, then one row per
		// id is inserted in a single batch, so an empty set leaves the group with no parameters.
		String query = "DELETE FROM contract_parameter_group WHERE gid=?";
		try
		{
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, contractParameterGroupId );
				ps.executeUpdate();
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}

		query = "INSERT INTO contract_parameter_group SET gid=?, pid=?";
		try
		{
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, contractParameterGroupId );
				for( Integer id : parameterIds )
				{
					ps.setInt( 2, id );
					ps.addBatch();
				}
				ps.executeBatch();
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Writes each bean's order into sort, matched by id, with one statement per item in list
	 * order; an id with no row changes nothing.
	 */
	public void updateOrderPosition( List<ContractParameterGroupAttr> list )
		throws BGException
	{
		String query = "UPDATE " + tableName + " SET sort=? WHERE id=?";
		try
		{
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				for( ContractParameterGroupAttr groupAttr : list )
				{
					ps.setInt( 1, groupAttr.getOrder() );
					ps.setInt( 2, groupAttr.getId() );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
