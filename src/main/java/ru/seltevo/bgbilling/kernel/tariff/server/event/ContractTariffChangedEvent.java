package ru.seltevo.bgbilling.kernel.tariff.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменились тарифы договора (общие или персональные).
 */
@XmlRootElement
public class ContractTariffChangedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffChangedEvent.class );

	public ContractTariffChangedEvent()
	{
	}

	public ContractTariffChangedEvent( int contractId )
	{
		super( 0, contractId, 0 );
	}
}
