package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Задание на деактивацию тарифной опции договора (например, по исчерпании лимита), выполняется
 * обработчиком опций.
 */
@XmlRootElement
public class TariffOptionDeactivateEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffOptionDeactivateEvent.class );

	private int contractTariffOptionId;

	public TariffOptionDeactivateEvent()
	{
	}

	public TariffOptionDeactivateEvent( int contractId, int userId, int contractTariffOptionId )
	{
		super( 0, contractId, userId );
		this.contractTariffOptionId = contractTariffOptionId;
	}

	public int getContractTariffOptionId()
	{
		return contractTariffOptionId;
	}
}
