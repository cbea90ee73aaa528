package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.common.Utils;

/**
 * Значения списков параметров объектов (таблица object_list_value).
 */
public class ListValueManager
{
	private final Connection con;

	public ListValueManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Значения списка параметра, по названию.
	 */
	public List<ListValue> getValues( int paramId )
		throws BGException
	{
		return select( " WHERE param_id=? ORDER BY title", paramId );
	}

	/**
	 * Все значения всех списков по коду значения.
	 */
	public Map<Integer, ListValue> getValuesMap()
		throws BGException
	{
		Map<Integer, ListValue> result = new HashMap<>();
		for( ListValue value : select( "" ) )
		{
			result.put( value.getId(), value );
		}
		return result;
	}

	/**
	 * Добавление (код не больше 0) или изменение значения списка.
	 */
	public void updateValue( ListValue value )
		throws BGException
	{
		if( value == null || Utils.isBlankString( value.getTitle() ) )
		{
			throw new BGMessageException( "Не указано значение списка" );
		}

		boolean update = value.getId() > 0;
		String query = update ? "UPDATE object_list_value SET title=? WHERE id=?" : "INSERT INTO object_list_value SET title=?, param_id=?";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, value.getTitle() );
			ps.setInt( 2, update ? value.getId() : value.getParamId() );
			ps.executeUpdate();
			if( !update )
			{
				try( ResultSet rs = ps.getGeneratedKeys() )
				{
					if( rs.next() )
					{
						value.setId( rs.getInt( 1 ) );
					}
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Удаление значения списка, если оно не выбрано ни у одного объекта.
	 */
	public void deleteValue( int valueId )
		throws BGException
	{
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM object_param_value_list WHERE value=?" ) )
			{
				ps.setInt( 1, valueId );
				try( ResultSet rs = ps.executeQuery() )
				{
					if( rs.next() && rs.getInt( 1 ) > 0 )
					{
						throw new BGMessageException( "Значение используется в параметрах объектов, удаление невозможно" );
					}
				}
			}

			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_list_value WHERE id=?" ) )
			{
				ps.setInt( 1, valueId );
				ps.executeUpdate();
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	private List<ListValue> select( String where, int... params )
		throws BGException
	{
		List<ListValue> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, param_id, title FROM object_list_value" + where ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setInt( i + 1, params[i] );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( new ListValue( rs.getInt( 1 ), rs.getString( 3 ) ).setParamId( rs.getInt( 2 ) ) );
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
