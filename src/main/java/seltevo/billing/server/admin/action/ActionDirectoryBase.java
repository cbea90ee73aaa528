package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import seltevo.billing.server.ActionBase;

/**
 * Базовый класс действий со справочниками: таблица справочника по режиму (mode) и вывод
 * значений записи адресного справочника.
 */
public abstract class ActionDirectoryBase
	extends ActionBase
{
	/**
	 * Таблица справочника по режиму: 0 и 10 - типы расходов, 1 и 9 - типы платежей,
	 * 8 - кварталы, 11 - значения списков параметров договора, 15 - скрипты, 17 - шаблоны
	 * комментариев, иначе - таблица адресного справочника с этим кодом; null - режим неизвестен.
	 */
	protected String getTable( int mode )
	{
		switch( mode )
		{
			case 0:
			case 10:
				return "contract_charge_types";
			case 1:
			case 9:
				return "contract_payment_types";
			case 8:
				return AddressEntityType.QUARTER.getTableName();
			case 11:
				return "contract_parameter_type_4_directory";
			case 15:
				return "script";
			case 17:
				return "contract_comment_patterns";
			default:
				return AddressEntityType.getAddressEntityTypeByCode( mode ).map( a -> a.getTableName() ).orElse( null );
		}
	}

	/**
	 * Значения полей-кодов (колонки, имя которых оканчивается на "id") записи id таблицы table:
	 * элемент "combo" с атрибутами по колонкам. Без типа адреса ничего не выводится.
	 */
	protected void getComboBoxValue( String addressType, String table, int id, Element parent )
		throws Exception
	{
		if( Utils.isBlankString( addressType ) )
		{
			return;
		}

		Element combo = createElement( parent, "combo" );
		readRow( table, id, ( name, value ) -> {
			if( name.toLowerCase().endsWith( "id" ) && !"id".equalsIgnoreCase( name ) )
			{
				combo.setAttribute( name, value );
			}
		} );
	}

	/**
	 * Все поля записи id таблицы table: таблица "table/data/row" с атрибутами name и value. Без
	 * типа адреса ничего не выводится.
	 */
	protected void getTableValueI( String addressType, String table, int id, Element parent )
		throws Exception
	{
		if( Utils.isBlankString( addressType ) )
		{
			return;
		}

		Element data = createElement( createElement( parent, "table" ), "data" );
		readRow( table, id, ( name, value ) -> {
			Element row = createElement( data, "row" );
			row.setAttribute( "name", name );
			row.setAttribute( "value", value );
		} );
	}

	private interface ColumnConsumer
	{
		void accept( String name, String value );
	}

	private void readRow( String table, int id, ColumnConsumer consumer )
		throws Exception
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					ResultSetMetaData meta = rs.getMetaData();
					for( int i = 1; i <= meta.getColumnCount(); i++ )
					{
						String value = rs.getString( i );
						consumer.accept( meta.getColumnLabel( i ), value != null ? value : "" );
					}
				}
			}
		}
	}
}
