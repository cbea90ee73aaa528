package ru.seltevo.bgbilling.kernel.tariff.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;

/**
 * Изменение тарифного плана: старое значение (null - добавление) и новое (null - удаление).
 */
@XmlRootElement
public class TariffPlanModifiedEvent
	extends DirectoryItemModifiedEvent<TariffPlan>
{
	public TariffPlanModifiedEvent()
	{
		super( 0, 0, null, null );
	}

	public TariffPlanModifiedEvent( int moduleId, int userId, TariffPlan oldValue, TariffPlan newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
