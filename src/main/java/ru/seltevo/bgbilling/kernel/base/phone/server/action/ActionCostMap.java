package ru.seltevo.bgbilling.kernel.base.phone.server.action;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Операции над картами цен модуля (вкладка карт цен ServiceConfigCostMap и редактор дерева карты цен
 * CostMapTreeEditor): список, правка и удаление карт, дерево цен карты, правка и удаление цены кода,
 * загрузка карты. Операция берётся из параметра "operation".
 */
public class ActionCostMap
	extends AbstractAction
{
	public ActionCostMap()
	{
		super( "base.phone" );
	}

	/**
	 * Список карт цен модуля: элементы costMap с id и title.
	 */
	public void list()
		throws Exception
	{
		try( CostMapManager manager = new CostMapManager( con, moduleId ) )
		{
			for( CostMap costMap : manager.list() )
			{
				Element item = XMLUtils.createElement( context.getRootNode(), "costMap" );
				item.setAttribute( "id", String.valueOf( costMap.getId() ) );
				item.setAttribute( "title", costMap.getTitle() );
			}
		}
	}

	/**
	 * Новая (id &lt;= 0) или переименованная карта цен.
	 */
	public void update()
		throws Exception
	{
		String title = req.get( "title", "" ).trim();
		if( title.length() == 0 )
		{
			throw new BGMessageException( "Введите название карты цен" );
		}

		try( CostMapManager manager = new CostMapManager( con, moduleId ) )
		{
			manager.update( new CostMap( req.getInt( "id", -1 ), title ) );
		}
	}

	/**
	 * Удаление карты цен вместе с её ценами.
	 */
	public void delete()
		throws Exception
	{
		int costMapId = costMapId();
		try( CostMapManager manager = new CostMapManager( con, moduleId ) )
		{
			deleteTree( manager, costMapId, manager.getTree( costMapId, false ) );
			manager.delete( costMapId );
		}
	}

	private void deleteTree( CostMapManager manager, int costMapId, CostMapItem item )
		throws Exception
	{
		// у узла без потомков списка нет; корень (пустой код) - не цена
		for( CostMapItem child : children( item ) )
		{
			deleteTree( manager, costMapId, child );
		}
		if( item.getCode().length() > 0 )
		{
			manager.deleteItem( costMapId, item.getCode() );
		}
	}

	/**
	 * Дерево цен карты (с направлениями кодов) в виде JSON, как его читает CostMapTreeEditor,
	 * текстом элемента tree.
	 */
	public void tree()
		throws Exception
	{
		int costMapId = costMapId();
		// коды и направления карты - таблицы зон модуля, их может ещё не быть
		new TableManager( con, moduleId ).createZoneTables();
		try( CostMapManager manager = new CostMapManager( con, moduleId ) )
		{
			XMLUtils.createElement( context.getRootNode(), "tree" ).setTextContent( toJson( manager.getTree( costMapId, true ) ).toString() );
		}
	}

	private static List<CostMapItem> children( CostMapItem item )
	{
		return item.getChildren() != null ? item.getChildren() : Collections.emptyList();
	}

	private static JSONObject toJson( CostMapItem item )
	{
		JSONObject json = new JSONObject();
		json.put( "id", item.getId() );
		json.put( "code", item.getCode() );
		json.put( "title", item.getTitle() != null ? item.getTitle() : "" );
		json.put( "cost", item.getCost() != null ? item.getCost() : BigDecimal.ZERO );
		json.put( "dest", item.getDestination() != null ? item.getDestination() : "" );
		json.put( "destId", item.getDestinationId() );
		JSONArray childs = new JSONArray();
		for( CostMapItem child : children( item ) )
		{
			childs.put( toJson( child ) );
		}
		json.put( "childs", childs );
		return json;
	}

	/**
	 * Цена кода: есть - изменяется, нет - добавляется; цена с запятой или точкой.
	 */
	public void updateItem()
		throws Exception
	{
		int costMapId = req.getInt( "costMapId", 0 );
		String code = req.get( "code", "" ).trim();
		if( costMapId <= 0 || code.length() == 0 )
		{
			throw new BGIllegalArgumentException();
		}

		CostMapItem item = new CostMapItem();
		item.setCode( code );
		item.setCost( Utils.parseBigDecimal( req.get( "cost", "" ).trim().replace( ',', '.' ), null ) );
		try( CostMapManager manager = new CostMapManager( con, moduleId ) )
		{
			manager.updateItem( costMapId, item );
		}
	}

	public void deleteItem()
		throws Exception
	{
		int costMapId = costMapId();
		try( CostMapManager manager = new CostMapManager( con, moduleId ) )
		{
			manager.deleteItem( costMapId, req.get( "code", "" ) );
		}
	}

	/**
	 * Загрузка карты из текста "код\tназвание\tцена\tмаска" (update=1 - дополнить карту, иначе
	 * заменить её), prefix - приставка к каждому коду.
	 */
	public void importMap()
		throws Exception
	{
		int costMapId = req.getInt( "costMapId", 0 );
		String data = req.get( "data", "" );
		if( costMapId <= 0 || Utils.isBlankString( data ) )
		{
			throw new BGIllegalArgumentException();
		}

		try( CostMapManager manager = new CostMapManager( con, moduleId ) )
		{
			manager.importMap( costMapId, data, req.get( "prefix", "" ), req.getInt( "update", 0 ) > 0 );
		}
	}

	/**
	 * Карта из параметра costMapId; без неё операция невозможна.
	 */
	private int costMapId()
		throws BGIllegalArgumentException
	{
		int costMapId = req.getInt( "costMapId", 0 );
		if( costMapId <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		return costMapId;
	}
}
