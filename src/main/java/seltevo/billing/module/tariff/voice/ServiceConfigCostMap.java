package seltevo.billing.module.tariff.voice;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.base.phone.client.CostMapTree;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Вкладка карт цен модуля телефонии: список карт и дерево цен карты берутся у действия CostMap модуля
 * (операции list и tree).
 */
public class ServiceConfigCostMap
	extends ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigCostMap
{
	@Override
	protected List<CostMap> getCostMapList()
	{
		List<CostMap> result = new ArrayList<>();
		Document doc = getDocument( costMapRequest( "list" ) );
		if( ClientUtils.checkStatus( doc ) )
		{
			for( Element item : XMLUtils.selectElements( doc, "//costMap" ) )
			{
				result.add( new CostMap( Utils.parseInt( item.getAttribute( "id" ) ), item.getAttribute( "title" ) ) );
			}
		}
		return result;
	}

	@Override
	protected CostMapTree getCostMapTree()
	{
		return costMapId ->
		{
			Request req = costMapRequest( "tree" );
			req.setAttribute( "costMapId", costMapId );
			Document doc = getDocument( req );
			if( !ClientUtils.checkStatus( doc ) )
			{
				throw new BGException( "Не удалось получить карту цен" );
			}
			return XMLUtils.selectText( doc, "//tree" );
		};
	}
}
