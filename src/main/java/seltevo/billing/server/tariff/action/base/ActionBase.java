package seltevo.billing.server.tariff.action.base;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.Utils;

/**
 * Базовый класс операций редактора тарифных планов.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/**
	 * Тарифный план в элемент "tariffPlan" (атрибуты плана, tree_id - дерево плана, дочерний
	 * элемент "config" - строки конфигурации). Неизвестный план не добавляет элемент.
	 */
	protected Element getTariffPlan( int tpid )
		throws Exception
	{
		TariffPlan plan;
		int treeId;
		try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con ) )
		{
			plan = tariffPlanDao.get( tpid );
			treeId = plan != null ? tariffPlanDao.getTariffPlanTreeId( tpid ) : 0;
		}

		if( plan == null )
		{
			return null;
		}

		Element element = createElement( rootNode, "tariffPlan" );
		element.setAttribute( "id", String.valueOf( plan.getId() ) );
		element.setAttribute( "title", Utils.maskNull( plan.getTitle() ) );
		element.setAttribute( "titleWeb", Utils.maskNull( plan.getTitleWeb() ) );
		element.setAttribute( "useTitleInWeb", String.valueOf( plan.isUseTitleInWeb() ) );
		element.setAttribute( "used", String.valueOf( plan.isUsed() ) );
		element.setAttribute( "face", String.valueOf( plan.getFilterFace() ) );
		element.setAttribute( "mask", Utils.maskNull( plan.getFilterMask() ) );
		element.setAttribute( "comment", Utils.maskNull( plan.getComment() ) );
		element.setAttribute( "description", Utils.maskNull( plan.getDescription() ) );
		element.setAttribute( "values", Utils.toString( plan.getFilterContractLabelIds() ) );
		element.setAttribute( "tree_id", String.valueOf( treeId ) );

		stringToLines( createElement( element, "config" ), plan.getConfig() );

		return element;
	}
}
