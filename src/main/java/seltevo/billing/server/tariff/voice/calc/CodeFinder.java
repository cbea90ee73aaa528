package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Поиск географического кода номера: самый длинный код модуля, являющийся префиксом номера.
 */
public class CodeFinder
{
	private final Map<String, int[]> codes = new HashMap<String, int[]>();
	private int maxLength = 0;

	public CodeFinder( Connection con, int mid )
		throws SQLException
	{
		String table = TableManager.getTable( con, mid, "geographic_code_" );
		try( PreparedStatement ps = con.prepareStatement( "SELECT code, dest_id, start_level, end_level FROM " + table );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				String code = rs.getString( 1 );
				codes.put( code, new int[] { rs.getInt( 2 ), rs.getInt( 3 ), rs.getInt( 4 ) } );
				maxLength = Math.max( maxLength, code.length() );
			}
		}
	}

	/**
	 * Заполняет code, destId, startLevel, endLevel запроса; если код не найден - code = null,
	 * остальное 0.
	 */
	public void find( ZoneDestFindRequest req )
	{
		req.code = null;
		req.destId = 0;
		req.startLevel = 0;
		req.endLevel = 0;

		String number = req.number;
		if( number == null )
		{
			return;
		}

		for( int length = Math.min( maxLength, number.length() ); length > 0; length-- )
		{
			String prefix = number.substring( 0, length );
			int[] value = codes.get( prefix );
			if( value != null )
			{
				req.code = prefix;
				req.destId = value[0];
				req.startLevel = value[1];
				req.endLevel = value[2];
				return;
			}
		}
	}
}
