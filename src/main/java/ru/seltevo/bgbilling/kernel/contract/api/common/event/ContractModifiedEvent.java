package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение договора (атрибутов, иерархии и т.п.): кеши договора должны быть перечитаны.
 */
@XmlRootElement
public class ContractModifiedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractModifiedEvent.class );

	protected ContractModifiedEvent()
	{
	}

	public ContractModifiedEvent( int userId, int contractId )
	{
		super( 0, contractId, userId );
	}
}
