package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение тарифной опции договора. state: 1 - активирована, 2 - деактивирована,
 * 3 - реактивирована, 4 - удалена.
 */
@XmlRootElement
public class ContractTariffOptionChangedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffOptionChangedEvent.class );

	private int state;

	private ContractTariffOption contractTariffOption;

	public ContractTariffOptionChangedEvent()
	{
	}

	public ContractTariffOptionChangedEvent( int contractId, int userId, int state, ContractTariffOption contractTariffOption )
	{
		super( 0, contractId, userId );
		this.state = state;
		this.contractTariffOption = contractTariffOption;
	}

	public int getState()
	{
		return state;
	}

	public ContractTariffOption getContractTariffOption()
	{
		return contractTariffOption;
	}
}
