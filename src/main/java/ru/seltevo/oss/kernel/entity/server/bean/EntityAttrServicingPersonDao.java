/*
 * Stores servicing-person assignments as rows of (cid, pid, address attribute id, person id) and
 * exposes them as a map from person id to address attribute ids. insert replaces all rows for the
 * attribute and batch-inserts one row per pair, and updateImpl simply delegates to insert. get
 * reads the rows from the table given to the constructor and groups them by person. The history
 * value is the parameter's text form from ContractParameterManager.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrServicingPerson;

public class EntityAttrServicingPersonDao
		extends EntityAttrDefaultDao<EntityAttrServicingPerson>
{
	public EntityAttrServicingPersonDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
	{
		super( con, entityAttrDao, table );
	}

	/**
	 * The history holds the text that the card shows for the parameter ("title: count" per person),
	 * null once no person is left.
	 */
	@Override
	protected String historyValue( int entityId, int entitySpecAttrId )
		throws BGException
	{
		// The manager is closed by try-with-resources once the text has been read.
		try( ContractParameterManager manager = new ContractParameterManager( con ) )
		{
			return manager.getTextlikeParam( entityId, entitySpecAttrId );
		}
	}

	@Override
	protected void createTable()
	{

	}

	@Override
	protected boolean updateImpl( int entityId, EntityAttrServicingPerson entityAttrServicingPerson )
			throws SQLException, BGException
	{
		// Always reports a change, even when the same assignments are written again.
		insert( entityId, entityAttrServicingPerson );
		return true;
	}

	@Override
	public void insert( int entityId, EntityAttr entityAttr )
			throws SQLException, BGException
	{
		EntityAttrServicingPerson attrServicingPerson = (EntityAttrServicingPerson) entityAttr;
		// The ids are taken from the attribute object, not from the entityId argument.
		int cid = attrServicingPerson.getEntityId();
		int pid = attrServicingPerson.getEntitySpecAttrId();
		Map<Integer, List<Integer>> value = ((EntityAttrServicingPerson) entityAttr).getValue();
		// Deleting first means that pairs missing from the new map disappear; an empty map leaves
		// no rows.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_type_4 WHERE cid=? AND pid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			ps.executeUpdate();
		}

		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_type_4 VALUES ( ?, ?, ?, ? )" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			// One row is inserted per person and address pair; for example, {7: [1, 2]} gives
			// (cid, pid, 1, 7) and (cid, pid, 2, 7).
			for( Integer servicePersonId : value.keySet() )
			{
				for( Integer addressAttrId : value.get( servicePersonId ) )
				{
					ps.setInt( 3, addressAttrId );
					ps.setInt( 4, servicePersonId );
					ps.addBatch();
				}
			}
			ps.executeBatch();
		}
	}

	@Override
	public EntityAttrServicingPerson get( int entityId, int attrSpecId )
			throws BGException
	{
		// Never null: when no rows exist, the result carries an empty map.
		EntityAttrServicingPerson result = new EntityAttrServicingPerson();
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " WHERE cid=? AND pid=?" ) )
			{
				ps.setInt( 1, entityId );
				ps.setInt( 2, attrSpecId );
				result.setEntityId( entityId );
				result.setEntitySpecAttrId( attrSpecId );
				HashMap<Integer, List<Integer>> value = new HashMap<>();
				result.setValue( value );
				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						// Columns are read by position, with 3 as the address attribute id and 4
						// as the person id, matching the insert order.
						int attrAddressId = rs.getInt( 3 );
						int servicePersonId = rs.getInt( 4 );
						value.computeIfAbsent( servicePersonId, k -> new ArrayList<>() ).add( attrAddressId );
					}
				}
			}
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}

		return result;
	}
}
