package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Строки реестров: помесячные таблицы payment_register_item_YYYYMM (по дате реестра),
 * дополнительные параметры строки хранятся в extra_params строками "ключ=значение".
 */
public class RegisterItemManager
{
	private static final String TABLE = "payment_register_item";

	private static final String CREATE = "CREATE TABLE IF NOT EXISTS %s ("
		+ " id INT NOT NULL AUTO_INCREMENT,"
		+ " rid INT NOT NULL,"
		+ " date DATE NULL,"
		+ " cid INT NOT NULL DEFAULT 0,"
		+ " summa DECIMAL(15,2) NOT NULL DEFAULT 0,"
		+ " bid INT NOT NULL DEFAULT 0,"
		+ " btype INT NOT NULL DEFAULT 0,"
		+ " comment TEXT NULL,"
		+ " ext_id VARCHAR(255) NULL,"
		+ " extra_params TEXT NULL,"
		+ " PRIMARY KEY (id), KEY rid (rid) )";

	private final Connection con;

	public RegisterItemManager( Connection con )
	{
		this.con = con;
	}

	private String tableName( Register register )
	{
		String table = ServerUtils.getMonthTableName( TABLE, register.getDate() );
		ServerUtils.checkAndCreatePeriodicTableName( con, table, String.format( CREATE, table ) );
		return table;
	}

	public List<RegisterItem> getRegisterItems( Register register )
		throws BGException
	{
		List<RegisterItem> result = new ArrayList<RegisterItem>();
		String query = "SELECT * FROM " + tableName( register ) + " WHERE rid=? ORDER BY id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, register.getId() );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					RegisterItem item = new RegisterItem();
					item.setId( rs.getInt( "id" ) );
					item.setRegisterId( rs.getInt( "rid" ) );
					item.setDate( rs.getDate( "date" ) );
					item.setContractId( rs.getInt( "cid" ) );
					item.setSumma( rs.getBigDecimal( "summa" ) );
					item.setBalanceItemId( rs.getInt( "bid" ) );
					item.setBalanceItemTypeId( rs.getInt( "btype" ) );
					item.setBalanceItemComment( rs.getString( "comment" ) );
					item.setExternalId( rs.getString( "ext_id" ) );
					item.setExtraParametersMap( parseExtra( rs.getString( "extra_params" ) ) );
					result.add( item );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		return result;
	}

	/**
	 * Сохранение строки реестра (id 0 и меньше - новая строка, её код записывается в строку).
	 */
	public void updateRegisterItem( Register register, RegisterItem item )
		throws BGException
	{
		String table = tableName( register );
		boolean update = item.getId() > 0;
		String query = ( update ? "UPDATE " : "INSERT INTO " ) + table
					   + " SET rid=?, date=?, cid=?, summa=?, bid=?, btype=?, comment=?, ext_id=?, extra_params=?"
					   + ( update ? " WHERE id=?" : "" );
		try( PreparedStatement ps = con.prepareStatement( query, java.sql.Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setInt( index++, register.getId() );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( item.getDate() ) );
			ps.setInt( index++, item.getContractId() );
			ps.setBigDecimal( index++, item.getSumma() != null ? item.getSumma() : BigDecimal.ZERO );
			ps.setInt( index++, item.getBalanceItemId() );
			ps.setInt( index++, item.getBalanceItemTypeId() );
			ps.setString( index++, item.getBalanceItemComment() );
			ps.setString( index++, item.getExternalId() );
			ps.setString( index++, formatExtra( item.getExtraParametersMap() ) );
			if( update )
			{
				ps.setInt( index++, item.getId() );
			}
			ps.executeUpdate();
			if( !update )
			{
				item.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	public void deleteRegisterItems( Register register )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName( register ) + " WHERE rid=?" ) )
		{
			ps.setInt( 1, register.getId() );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	private static Map<String, String> parseExtra( String value )
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		if( value != null )
		{
			for( String line : value.split( "\n" ) )
			{
				int pos = line.indexOf( '=' );
				if( pos > 0 )
				{
					result.put( line.substring( 0, pos ), line.substring( pos + 1 ) );
				}
			}
		}
		return result;
	}

	private static String formatExtra( Map<String, String> map )
	{
		if( map == null || map.isEmpty() )
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String, String> e : map.entrySet() )
		{
			sb.append( e.getKey() ).append( '=' ).append( e.getValue() == null ? "" : e.getValue().replace( '\n', ' ' ) ).append( '\n' );
		}
		return sb.toString();
	}
}
