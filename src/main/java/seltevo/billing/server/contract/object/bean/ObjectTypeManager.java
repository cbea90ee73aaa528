package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.common.Utils;

/**
 * Типы объектов договоров (таблицы object_type и object_type_module).
 */
public class ObjectTypeManager
{
	private final Connection con;

	public ObjectTypeManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Тип объекта по коду или null.
	 */
	public ObjectType getType( int typeId )
		throws BGException
	{
		List<ObjectType> list = select( " WHERE id=?", typeId );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * Типы объектов по названию; onlyVisible - без скрытых.
	 */
	public List<ObjectType> getTypeList( boolean onlyVisible )
		throws BGException
	{
		return select( ( onlyVisible ? " WHERE ishidden=0" : "" ) + " ORDER BY title" );
	}

	/**
	 * Все типы объектов по коду.
	 */
	public Map<Integer, ObjectType> getTypeMap()
		throws BGException
	{
		Map<Integer, ObjectType> result = new LinkedHashMap<>();
		for( ObjectType type : getTypeList( false ) )
		{
			result.put( type.getId(), type );
		}
		return result;
	}

	/**
	 * Добавление (код не больше 0) или изменение типа вместе со списком модулей.
	 *
	 * @return код типа
	 */
	public int updateType( ObjectType type )
		throws BGException
	{
		if( type == null || Utils.isBlankString( type.getTitle() ) )
		{
			throw new BGMessageException( "Не указано название типа объекта" );
		}

		int id = type.getId();
		boolean update = id > 0;
		String query = ( update ? "UPDATE" : "INSERT INTO" ) + " object_type SET title=?, name_macros=?, comment=?, ishidden=?"
					   + ( update ? " WHERE id=?" : "" );
		try
		{
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				int index = 1;
				ps.setString( index++, type.getTitle() );
				ps.setString( index++, Utils.maskNull( type.getNameMakros() ) );
				ps.setString( index++, Utils.maskNull( type.getComment() ) );
				ps.setBoolean( index++, type.isHidden() );
				if( update )
				{
					ps.setInt( index++, id );
				}
				ps.executeUpdate();
				if( !update )
				{
					try( ResultSet rs = ps.getGeneratedKeys() )
					{
						if( rs.next() )
						{
							id = rs.getInt( 1 );
						}
					}
				}
			}

			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_type_module WHERE type_id=?" ) )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}

			if( type.getModuleList() != null && !type.getModuleList().isEmpty() )
			{
				try( PreparedStatement ps = con.prepareStatement( "INSERT INTO object_type_module SET type_id=?, mid=?" ) )
				{
					for( Integer moduleId : type.getModuleList() )
					{
						ps.setInt( 1, id );
						ps.setInt( 2, moduleId );
						ps.executeUpdate();
					}
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}

		type.setId( id );
		return id;
	}

	/**
	 * Удаление типа объекта, если нет объектов этого типа.
	 */
	public void deleteType( int typeId )
		throws BGException
	{
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM object WHERE type_id=?" ) )
			{
				ps.setInt( 1, typeId );
				try( ResultSet rs = ps.executeQuery() )
				{
					if( rs.next() && rs.getInt( 1 ) > 0 )
					{
						throw new BGMessageException( "Есть объекты этого типа, удаление невозможно" );
					}
				}
			}

			for( String query : new String[] { "DELETE FROM object_type_module WHERE type_id=?", "DELETE FROM object_type_param WHERE type_id=?",
											   "DELETE FROM object_type WHERE id=?" } )
			{
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					ps.setInt( 1, typeId );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	private List<ObjectType> select( String where, int... params )
		throws BGException
	{
		List<ObjectType> result = new ArrayList<>();
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, name_macros, comment, ishidden FROM object_type" + where ) )
			{
				for( int i = 0; i < params.length; i++ )
				{
					ps.setInt( i + 1, params[i] );
				}
				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						result.add( ObjectType.builder()
							.setId( rs.getInt( 1 ) )
							.setTitle( rs.getString( 2 ) )
							.setNameMakros( rs.getString( 3 ) )
							.setComment( rs.getString( 4 ) )
							.setHidden( rs.getBoolean( 5 ) )
							.setModuleList( new ArrayList<>() )
							.build() );
					}
				}
			}

			if( !result.isEmpty() )
			{
				Map<Integer, ObjectType> map = new LinkedHashMap<>();
				result.forEach( t -> map.put( t.getId(), t ) );
				try( PreparedStatement ps = con.prepareStatement( "SELECT type_id, mid FROM object_type_module" );
					 ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						ObjectType type = map.get( rs.getInt( 1 ) );
						if( type != null )
						{
							type.getModuleList().add( rs.getInt( 2 ) );
						}
					}
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return result;
	}
}
