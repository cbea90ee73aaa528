package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Выгрузка строк таблицы в XML (DOM): каждая строка - дочерний элемент с именем таблицы,
 * колонки - атрибуты (NULL не выгружается).
 */
public class XMLDatabaseElementSerializer
{
	private final Element whereAdd;

	public XMLDatabaseElementSerializer( Element whereAdd )
	{
		this.whereAdd = whereAdd;
	}

	/**
	 * Выгружает строки таблицы table с keyColumn=keyValue (при dateFilter - только действующие
	 * на сегодня по колонкам периода date1 и date2).
	 *
	 * @return значения колонки retColumn выгруженных строк
	 */
	public List<String> addItemsFromRS( Connection con, String table, String keyColumn, String keyValue, String retColumn,
										boolean dateFilter, String date1, String date2, String joins )
		throws SQLException
	{
		List<String> result = new ArrayList<String>();
		if( !ServerUtils.tableExists( con, table ) )
		{
			return result;
		}
		try( PreparedStatement ps = con.prepareStatement( XMLDatabaseSerializer.buildQuery( table, keyColumn, dateFilter, date1, date2, joins ) ) )
		{
			ps.setString( 1, keyValue );
			try( ResultSet rs = ps.executeQuery() )
			{
				ResultSetMetaData md = rs.getMetaData();
				int columns = md.getColumnCount();
				while( rs.next() )
				{
					Element row = whereAdd.getOwnerDocument().createElement( table );
					for( int i = 1; i <= columns; i++ )
					{
						String name = md.getColumnLabel( i );
						String value = rs.getString( i );
						if( value != null )
						{
							row.setAttribute( name, value );
						}
						if( name.equals( retColumn ) )
						{
							result.add( value );
						}
					}
					whereAdd.appendChild( row );
				}
			}
		}
		return result;
	}
}
