package ru.seltevo.bgbilling.kernel.base.phone.server.action;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.common.Utils;

/**
 * Операции над ценами карты цен модуля (редактор дерева карты цен, CostMapTreeEditor): правка и
 * удаление цены кода, загрузка карты. Операция берётся из параметра "operation".
 */
public class ActionCostMap
	extends AbstractAction
{
	public ActionCostMap()
	{
		super( "base.phone" );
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
		int costMapId = req.getInt( "costMapId", 0 );
		if( costMapId <= 0 )
		{
			throw new BGIllegalArgumentException();
		}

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
}
