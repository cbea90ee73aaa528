package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;

/**
 * DAO атрибутов-мультисписков: по строке на выбранный элемент в itemTable (столбец val - код
 * элемента из valuesTable); основная таблица хранит коды через запятую.
 */
class EntityAttrMultiListDao
	extends EntityAttrDefaultDao<EntityAttrMultiList>
{
	final String itemTable;
	private final String valuesTable;

	public EntityAttrMultiListDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table, String itemTable, String valuesTable )
	{
		super( con, entityAttrDao, table );
		this.itemTable = itemTable;
		this.valuesTable = valuesTable;
	}

	/**
	 * Журнал пишет ContractParameterManager.updateMultiListParameter.
	 */
	@Override
	protected void insertHistory( int entityId, int entitySpecAttrId, EntityAttrMultiList attr )
	{
	}

	@Override
	protected void createTable()
	{
	}

	@Override
	public EntityAttrMultiList get( int entityId, int attrSpecId )
		throws BGException
	{
		final String query = "SELECT item.val, v.title FROM " + itemTable + " AS item"
			+ " LEFT JOIN " + valuesTable + " AS v ON v.id=item.val"
			+ " WHERE item." + idName() + "=? AND item." + typeName() + "=? ORDER BY v.title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, attrSpecId );
			List<IdTitle> values = new ArrayList<>();
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					values.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
				}
			}
			return values.isEmpty() ? null : new EntityAttrMultiList( entityId, attrSpecId, values );
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	@Override
	public void insert( int entityId, EntityAttr entityAttr )
		throws SQLException
	{
		final EntityAttrMultiList attr = (EntityAttrMultiList)entityAttr;
		if( attr.isEmpty() )
		{
			return;
		}
		final StringBuilder ids = new StringBuilder();
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + itemTable + " SET " + idName() + "=?, " + typeName() + "=?, val=?" ) )
		{
			for( IdTitle value : attr.getValues() )
			{
				ps.setInt( 1, entityId );
				ps.setInt( 2, attr.getEntitySpecAttrId() );
				ps.setInt( 3, value.getId() );
				ps.addBatch();
				if( ids.length() > 0 )
				{
					ids.append( ',' );
				}
				ids.append( value.getId() );
			}
			ps.executeBatch();
		}
		try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO " + table + " SET " + idName() + "=?, " + typeName() + "=?, val=?" ) )
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, attr.getEntitySpecAttrId() );
			ps.setString( 3, ids.toString() );
			ps.executeUpdate();
		}
	}

	@Override
	protected boolean updateImpl( int entityId, EntityAttrMultiList attr )
		throws SQLException, BGException
	{
		final EntityAttrMultiList old = get( entityId, attr.getEntitySpecAttrId() );
		deleteImpl( entityId, attr.getEntitySpecAttrId() );
		insert( entityId, attr );
		final List<Integer> oldIds = new ArrayList<>();
		if( old != null )
		{
			old.getValues().forEach( v -> oldIds.add( v.getId() ) );
		}
		final List<Integer> newIds = new ArrayList<>();
		if( !attr.isEmpty() )
		{
			attr.getValues().forEach( v -> newIds.add( v.getId() ) );
		}
		return !Objects.equals( oldIds, newIds );
	}

	@Override
	protected boolean deleteImpl( int entityId, int entitySpecAttrId )
		throws SQLException
	{
		int count;
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTable + " WHERE " + idName() + "=? AND " + typeName() + "=?" ) )
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, entitySpecAttrId );
			count = ps.executeUpdate();
		}
		return super.deleteImpl( entityId, entitySpecAttrId ) || count > 0;
	}

	@Override
	public boolean checkEntitySpecAttrDelete( int entitySpecAttrId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM " + itemTable + " WHERE " + typeName() + "=? LIMIT 1" ) )
		{
			ps.setInt( 1, entitySpecAttrId );
			try( ResultSet rs = ps.executeQuery() )
			{
				return !rs.next();
			}
		}
	}
}
