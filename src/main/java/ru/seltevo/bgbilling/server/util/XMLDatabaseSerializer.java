package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import ru.seltevo.common.Utils;

/**
 * Выгрузка строк таблицы в XML (поток StAX): каждая строка - элемент с именем таблицы,
 * колонки - атрибуты (NULL не выгружается). Обратная загрузка - {@link #insertElementToBase(Element, Connection)}.
 */
public class XMLDatabaseSerializer
{
	private static final Pattern NAME = Pattern.compile( "[A-Za-z0-9_]+" );

	private final XMLStreamWriter writer;

	public XMLDatabaseSerializer( XMLStreamWriter writer )
	{
		this.writer = writer;
	}

	/**
	 * Выгружает строки таблицы table с keyColumn=keyValue (при dateFilter - только действующие
	 * на сегодня: колонка date1 не позже сегодня, date2 пуста или не раньше сегодня).
	 *
	 * @return значения колонки retColumn выгруженных строк
	 */
	public List<String> addItemsFromRS( Connection con, String table, String keyColumn, String keyValue, String retColumn,
										boolean dateFilter, String date1, String date2, String joins )
		throws SQLException, XMLStreamException
	{
		List<String> result = new ArrayList<String>();
		if( !ServerUtils.tableExists( con, table ) )
		{
			return result;
		}
		try( PreparedStatement ps = con.prepareStatement( buildQuery( table, keyColumn, dateFilter, date1, date2, joins ) ) )
		{
			ps.setString( 1, keyValue );
			try( ResultSet rs = ps.executeQuery() )
			{
				ResultSetMetaData md = rs.getMetaData();
				int columns = md.getColumnCount();
				while( rs.next() )
				{
					writer.writeStartElement( table );
					for( int i = 1; i <= columns; i++ )
					{
						String name = md.getColumnLabel( i );
						String value = rs.getString( i );
						if( value != null )
						{
							writer.writeAttribute( name, value );
						}
						if( name.equals( retColumn ) )
						{
							result.add( value );
						}
					}
					writer.writeEndElement();
				}
			}
		}
		return result;
	}

	static String buildQuery( String table, String keyColumn, boolean dateFilter, String date1, String date2, String joins )
	{
		StringBuilder query = new StringBuilder( "SELECT " ).append( table ).append( ".* FROM " ).append( table );
		if( Utils.notBlankString( joins ) )
		{
			query.append( ' ' ).append( joins );
		}
		query.append( " WHERE " ).append( table ).append( '.' ).append( keyColumn ).append( "=?" );
		if( dateFilter )
		{
			if( Utils.notBlankString( date1 ) )
			{
				query.append( " AND (" ).append( table ).append( '.' ).append( date1 ).append( " IS NULL OR " )
					.append( table ).append( '.' ).append( date1 ).append( "<=CURDATE())" );
			}
			if( Utils.notBlankString( date2 ) )
			{
				query.append( " AND (" ).append( table ).append( '.' ).append( date2 ).append( " IS NULL OR " )
					.append( table ).append( '.' ).append( date2 ).append( ">=CURDATE())" );
			}
		}
		return query.toString();
	}

	/**
	 * Вставляет строку из элемента (имя элемента - таблица, атрибуты - колонки).
	 *
	 * @return сгенерированный ключ новой строки или 0
	 */
	public static int insertElementToBase( Element element, Connection con )
		throws SQLException
	{
		String table = element.getNodeName();
		if( !NAME.matcher( table ).matches() )
		{
			throw new SQLException( "Incorrect table name: " + table );
		}
		NamedNodeMap attributes = element.getAttributes();
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for( int i = 0; i < attributes.getLength(); i++ )
		{
			Attr attr = (Attr)attributes.item( i );
			if( !NAME.matcher( attr.getName() ).matches() )
			{
				throw new SQLException( "Incorrect column name: " + attr.getName() );
			}
			names.add( attr.getName() );
			values.add( attr.getValue() );
		}
		if( names.isEmpty() )
		{
			return 0;
		}
		StringBuilder query = new StringBuilder( "INSERT INTO " ).append( table ).append( " (" );
		StringBuilder params = new StringBuilder();
		for( int i = 0; i < names.size(); i++ )
		{
			if( i > 0 )
			{
				query.append( ',' );
				params.append( ',' );
			}
			query.append( '`' ).append( names.get( i ) ).append( '`' );
			params.append( '?' );
		}
		query.append( ") VALUES (" ).append( params ).append( ')' );
		try( PreparedStatement ps = con.prepareStatement( query.toString(), Statement.RETURN_GENERATED_KEYS ) )
		{
			for( int i = 0; i < values.size(); i++ )
			{
				ps.setString( i + 1, values.get( i ) );
			}
			ps.executeUpdate();
			try( ResultSet rs = ps.getGeneratedKeys() )
			{
				return rs.next() ? rs.getInt( 1 ) : 0;
			}
		}
	}
}
